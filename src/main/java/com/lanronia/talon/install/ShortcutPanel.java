/*
 * Builds an installer panel where the user picks where program shortcuts go: a new Start Menu
 * group, an existing group, another folder, or none, plus desktop and quick launch check boxes.
 * createControls lays out the controls and fills the existing-group list from the common and
 * per-user programs menus. Every radio change, key release and browse result re-checks the input
 * through updateNextButton, which enables or disables the installer's Next button. The choices
 * become installer variables in setTheIAVariables, which runs after display and again when
 * okToContinue passes; initialize seeds a default $USER_SHORTCUTS$ first.
 */
package com.lanronia.talon.install;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ShortcutPanel extends AbstractPanel {

	private static final long serialVersionUID = 13478554223L;

	/**
	 * Set at the start of createControls and used by every updateNextButton call, so no listener
	 * may fire before it is assigned.
	 */
	private GUIAccess gui;
	private ButtonGroup group;
	
	private JRadioButton radioNewStartMenuGroup;
	private JTextField text;
	
	private JRadioButton radionExistingStartMenuGroup;
	private JComboBox<String> combo;
	/**
	 * Maps each name shown in the combo, which may be cut to 29 characters, back to the real
	 * folder name used when building the path.
	 */
	private final Map<String, String> groupFolders = new HashMap<String, String>();
	
	private JRadioButton radioOtherFolder;
	private JTextField textOther;
	private JButton browseButton;
	
	private JRadioButton radioDontCreate;
	
	private JCheckBox chkBoxOnDesktop;
	private JCheckBox chkBoxQLaunch;
	
	@Override
	boolean createControls(CustomCodePanelProxy proxy) {
		// Fetched before any control exists, because the listeners added below call
		// updateNextButton, which dereferences gui.
		gui = (GUIAccess) proxy.getService(GUIAccess.class);
		
		setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add call, so each field keeps its last value
		// until reset; rows and widths are set explicitly before each add.
		GridBagConstraints constraints = new GridBagConstraints();
		//Default Constraints
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		JLabel label = new JLabel(Messages.getString("ShortcutPanel_0")); //$NON-NLS-1$
		label.setFont(getFont().deriveFont(Font.BOLD));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		add(label, constraints);
		// The title spans two columns; resetting to one keeps that width from leaking into the
		// radio and text rows.
		constraints.gridwidth = 1;
		
		// Controls must exist before populateComboData, which adds items to combo.
		createControlObjects(proxy, constraints);
		
		populateComboData(proxy);
		return true;
	}

	private void createControlObjects(
			final CustomCodePanelProxy proxy,
			GridBagConstraints constraints) {
		
		radioNewStartMenuGroup = new JRadioButton(Messages.getString("ShortcutPanel_1")); //$NON-NLS-1$
		radioNewStartMenuGroup.setBackground(getBackground());
		// New group is the initial choice, so combo, textOther and browseButton start disabled
		// below to match.
		radioNewStartMenuGroup.setSelected(true);
		
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1;
		
		add(radioNewStartMenuGroup, constraints);
		// Item events fire on deselect as well as select, so the field is disabled again when
		// another radio takes the group.
		radioNewStartMenuGroup.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateNextButton();
				text.setEnabled(((JRadioButton)(e.getSource())).isSelected());				
			}
		});
		
		// Starts with the same product name that initialize puts into $USER_SHORTCUTS$.
		text  = new JTextField(getDefaultStartMenuString(proxy));
		
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 0;
		
		add(text, constraints);
		// keyReleased is used so getText already includes the typed character when validity is
		// checked.
		text.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				updateNextButton();
			}
		});
		
		radionExistingStartMenuGroup = new JRadioButton(Messages.getString("ShortcutPanel_4")); //$NON-NLS-1$
		radionExistingStartMenuGroup.setBackground(getBackground());
		
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1;
		
		add(radionExistingStartMenuGroup, constraints);
		radionExistingStartMenuGroup.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateNextButton();
				combo.setEnabled(((JRadioButton)(e.getSource())).isSelected());				
			}
		});
		
		combo = new JComboBox<String>();
		combo.setAutoscrolls(true);
		combo.setEditable(false);
		combo.setMaximumRowCount(7);
		combo.setLightWeightPopupEnabled(false);
		
		constraints.gridx = 1;
		constraints.gridy = 2;
		
		constraints.weightx = 0;
		add(combo, constraints);
		combo.setEnabled(false);
		
		// The other-folder row holds its own nested panel and spans both columns of the outer
		// grid.
		constraints.gridwidth = 2;
		JPanel otherPanel = new JPanel(new GridBagLayout());
		otherPanel.setBackground(getBackground());
		GridBagConstraints constraints2 = new GridBagConstraints();
		//Default Constraints
		constraints2.anchor = GridBagConstraints.WEST;
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		constraints2.insets = new Insets(0, 0, 0, 0);
		
		radioOtherFolder = new JRadioButton(Messages.getString("ShortcutPanel_5")); //$NON-NLS-1$
		radioOtherFolder.setBackground(getBackground());
		otherPanel.add(radioOtherFolder, constraints2);
		radioOtherFolder.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateNextButton();
				boolean selected = ((JRadioButton)(e.getSource())).isSelected();
				textOther.setEnabled(selected);
				browseButton.setEnabled(selected);
			}
		});
		
		textOther = new JTextField(35);
		constraints2.gridx = 1;
		constraints2.weightx = 1;
		otherPanel.add(textOther, constraints2);
		textOther.setEnabled(false);
		textOther.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				updateNextButton();				
			}
		});
		
		browseButton = new JButton(Messages.getString("ShortcutPanel_7")); //$NON-NLS-1$
		browseButton.setBackground(getBackground());
		constraints2.weightx = 0;
		constraints2.gridx = 2;
		otherPanel.add(browseButton, constraints2);
		browseButton.setEnabled(false);
		browseButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				String textPath = textOther.getText();
				// A separator is appended so File sees the text as a directory path, e.g.
				// "D:\Tools" becomes "D:\Tools\".
				File cDir = new File(textPath.endsWith(File.separator) ? textPath : (textPath + File.separator));				
				// The typed path is used as the start directory only when it is non-empty, exists
				// and is not a bare backslash; otherwise the per-user programs menu is tried.
				if(textPath.length() > 0 && cDir.exists() && !textPath.equals("\\")) { //$NON-NLS-1$
					chooser.setCurrentDirectory(cDir);
				} else {
					try {
						// If substitution throws or the folder is absent, the chooser keeps its
						// own default directory.
						cDir = new File(proxy.substitute("$WIN_PROGRAMS_MENU$")); //$NON-NLS-1$ 
						if(cDir.exists()) {
							chooser.setCurrentDirectory(cDir);
						}
					} catch(Exception ex) {
					
					}
				}
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setMultiSelectionEnabled(false);
				// The dialog's return code is not read; the text changes only when the chooser
				// holds a selected file.
				chooser.showOpenDialog(ShortcutPanel.this);
				if(chooser.getSelectedFile() != null) {
					textOther.setText(chooser.getSelectedFile().getAbsolutePath());
					updateNextButton();
				}				
			}
		});
		
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.weightx = 0;
		// WEST anchor stays set for all later rows added with the shared constraints.
		constraints.anchor = GridBagConstraints.WEST;
		add(otherPanel, constraints);		
		
		radioDontCreate = new JRadioButton(Messages.getString("ShortcutPanel_6")); //$NON-NLS-1$
		radioDontCreate.setBackground(getBackground());
		
		constraints.gridx = 0;
		constraints.gridy = 5;
		add(radioDontCreate, constraints);
		radioDontCreate.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateNextButton();				
			}
		});
		
		// Grouping makes the four radios mutually exclusive, so getCurrentSelectedOption sees one
		// selected choice.
		group = new ButtonGroup();
		group.add(radioNewStartMenuGroup);
		group.add(radionExistingStartMenuGroup);
		group.add(radioOtherFolder);
		group.add(radioDontCreate);
		
		JPanel emptyPanel1 = new JPanel();
		emptyPanel1.setBackground(getBackground());
		
		constraints.weightx = 0;
		constraints.gridx = 0;
		constraints.gridy = 6;
		// An empty panel three rows tall acts as a spacer between the radios and the check boxes.
		constraints.gridheight = 3;
		add(emptyPanel1, constraints);
	
		constraints.gridheight = 1;
		
		chkBoxQLaunch = new JCheckBox(Messages.getString("ShortcutPanel_3")); //$NON-NLS-1$
		chkBoxQLaunch.setBackground(getBackground());
		chkBoxQLaunch.setSelected(true);
		
		constraints.gridx = 0;
		constraints.gridy = 9;
		add(chkBoxQLaunch, constraints);
		
		chkBoxOnDesktop = new JCheckBox(Messages.getString("ShortcutPanel_2")); //$NON-NLS-1$
		chkBoxOnDesktop.setBackground(getBackground());
		chkBoxOnDesktop.setSelected(true);
		
		constraints.gridx = 0;
		constraints.gridy = 10;
		add(chkBoxOnDesktop, constraints);
	}
	
	/**
	 * Re-evaluates the current choice from scratch each time, so it can be called from any
	 * listener in any order.
	 */
	private void updateNextButton() {

		MenuOptions menuOption = getCurrentSelectedOption();
		// The new-group and other-folder choices need valid text, the existing-group choice a
		// listed group. The do-not-create choice always enables Next.
		if((menuOption == MenuOptions.NEW_PROGRAM_GROUP && !validText(text.getText())) || 
				(menuOption == MenuOptions.EXISTING_PROGRAM_GROUP && combo.getSelectedItem() == null) || 
				(menuOption == MenuOptions.OTHER_FOLDER && !validPath(textOther.getText()))) {
			gui.setNextButtonEnabled(false);
			return;
		}
		
		gui.setNextButtonEnabled(true);
	}
	
	/**
	 * Falls through to DO_NOT_CREATE when none of the first three radios is selected.
	 */
	private MenuOptions getCurrentSelectedOption() {
		if(radioNewStartMenuGroup.isSelected()) return MenuOptions.NEW_PROGRAM_GROUP;
		if(radionExistingStartMenuGroup.isSelected()) return MenuOptions.EXISTING_PROGRAM_GROUP;
		if(radioOtherFolder.isSelected()) return MenuOptions.OTHER_FOLDER;
		
		return MenuOptions.DO_NOT_CREATE;
	}
	@Override
	void doAfterDisplay(CustomCodePanelProxy proxy) {
		// Writing the variables right after display means the defaults reach the installer even if
		// the user changes nothing.
		updateNextButton();
		setTheIAVariables();
	}

	@Override
	void initialize(CustomCodePanelProxy proxy) {
		// Joins the common programs menu and the product name with the platform separator, the
		// same path the new-group choice yields with the untouched default text.
		proxy.setVariable("$USER_SHORTCUTS$", proxy.substitute("$WIN_COMMON_PROGRAMS_MENU$") + //$NON-NLS-1$ //$NON-NLS-2$
				File.separatorChar + getDefaultStartMenuString(proxy));
	}

	private String getDefaultStartMenuString(final CustomCodePanelProxy proxy) {
		return proxy.substitute("$PRODUCT_NAME2$");  //$NON-NLS-1$
	}

	@Override
	public boolean okToContinue() {
		// Variables are written only when the base class allows leaving the panel, so a refused
		// step leaves them unchanged.
		boolean superOK = super.okToContinue();
		if(superOK) {
			setTheIAVariables();
		}
		return superOK;
	}
	
	@Override
	public String getTitle() {
		return Messages.getString("ShortcutPanel_8"); //$NON-NLS-1$
	}
	
	private void setTheIAVariables() {
		// For a new group, if the common menu resolves to P and the field holds Foo,
		// $USER_SHORTCUTS$ becomes P\Foo on Windows and $INSTALL_INSTARTMENU$ becomes true.
		switch (getCurrentSelectedOption()) {
			case NEW_PROGRAM_GROUP: 
				setUpUserShortcutFolder(setupUIProxy.substitute("$WIN_COMMON_PROGRAMS_MENU$") + //$NON-NLS-1$
						File.separatorChar + text.getText());
				break;
			case EXISTING_PROGRAM_GROUP: 
				setUpUserShortcutFolder(setupUIProxy.substitute("$WIN_COMMON_PROGRAMS_MENU$") + //$NON-NLS-1$
						File.separatorChar + groupFolders.get(combo.getSelectedItem()));
				break;
			case OTHER_FOLDER: 
				setUpUserShortcutFolder(textOther.getText());
				break;
			default: 
				// With no Start Menu entry, $USER_SHORTCUTS$ keeps whatever value it last had;
				// only the flag is cleared.
				setupUIProxy.setVariable("$INSTALL_INSTARTMENU$", "false");  //$NON-NLS-1$//$NON-NLS-2$
		}
		// Both flags are always written as the strings "true" or "false", so an earlier value is
		// replaced either way.
		if(chkBoxOnDesktop.isSelected()) {
			setupUIProxy.setVariable("$INSTALL_ONDESCKTOP$", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			setupUIProxy.setVariable("$INSTALL_ONDESCKTOP$", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if(chkBoxQLaunch.isSelected()) {
			setupUIProxy.setVariable("$INSTALL_INQLAUNCH$", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			setupUIProxy.setVariable("$INSTALL_INQLAUNCH$", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}		
	}
	
	private void setUpUserShortcutFolder(String folder) { 
		setupUIProxy.setVariable("$USER_SHORTCUTS$", folder); //$NON-NLS-1$ 
		setupUIProxy.setVariable("$INSTALL_INSTARTMENU$", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void populateComboData(CustomCodePanelProxy proxy) {
		
		// The common menu is scanned first, so when both menus hold a folder with the same shown
		// name, the common one's entry is kept.
		String startMenuCommonProgramsFolder = proxy.substitute("$WIN_COMMON_PROGRAMS_MENU$"); //$NON-NLS-1$
		String startMenuProgramsFolder = proxy.substitute("$WIN_PROGRAMS_MENU$"); //$NON-NLS-1$
		List<String> list = new ArrayList<String>();
		File rootProgramsFolder = new File(startMenuCommonProgramsFolder);
		if(rootProgramsFolder.exists()) {
			for(File file : rootProgramsFolder.listFiles()) {
				if(file.isDirectory()) {
					// Names are cut to 29 characters before the duplicate check. Two folders
					// sharing their first 29 characters therefore show as one entry, the path
					// is that of the first folder.
					String fileName = file.getName().length() > 29 ? file.getName().substring(0, 29) : file.getName();
					if(!list.contains(fileName)) {
						list.add(fileName);
						groupFolders.put(fileName, file.getName());
					}
				}
			}
		}
		
		rootProgramsFolder = new File(startMenuProgramsFolder);
		if(rootProgramsFolder.exists()) {
			for(File file : rootProgramsFolder.listFiles()) {
				if(file.isDirectory()) {
					String fileName = file.getName().length() > 29 ? file.getName().substring(0, 29) : file.getName();
					if(!list.contains(fileName)) {
						list.add(fileName);
						groupFolders.put(fileName, file.getName());
					}
				}
			}
		}		

		// Sorting happens after de-duplication and ignores case, so "alpha" and "Beta" sort as a,
		// B.
		Collections.sort(list, new Comparator<String>() {
			
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		
		// Adding to an empty combo selects the first item, so getSelectedItem is null only when no
		// folder was found.
		for(String folderName : list) {
			combo.addItem(folderName);
		}
	}
	
	/**
	 * Checks a new group name against the unlisted INVALID_PATH_CHARS entries, each taken as a
	 * string.
	 */
	private boolean validText(final String text) {
		if(text == null) return false;
		// An empty group name is not valid. A separator is allowed, so nested group names like
		// "A\\B" pass.
		if(text.length() == 0) return false;
		
		// The platform separator is skipped even if it appears in the list of invalid characters.
		for(String c : INVALID_PATH_CHARS) {
			if(!c.equals(File.separator) && text.contains(c)) return false;
		}		
		return true;
	}
}
