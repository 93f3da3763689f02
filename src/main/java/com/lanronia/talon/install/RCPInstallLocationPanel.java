/*
 * Builds the default install-location page: a path field seeded from $USER_INSTALL_DIR$, a Browse
 * button, and a button that restores the vendor-folder default. Each way of changing the path
 * stores it in $USER_INSTALL_DIR$, sets the Next button state and calls updateWarnings.
 * updateWarnings shows a red warning with an icon when EclipseTester reports an existing product
 * in that directory, and clears it otherwise. initialize writes the default path into the
 * variable, so a field created after it starts with that default. doAfterDisplay brings the
 * variable, the button and the warning back in line with the field.
 */
package com.lanronia.talon.install;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RCPInstallLocationPanel extends AbstractPanel {
	
	private static final long serialVersionUID = 13478554222L;
	/**
	 * gui and text are assigned in createControls and used by every listener and by
	 * doAfterDisplay, so that method must run first.
	 */
	private GUIAccess gui;
	private JTextField text;

	private JTextArea messageLabel;
	private JLabel messageIcon;

	/**
	 * The first "Lanronia" is removed from the product name so it is not repeated after the
	 * vendor folder. For example, "Lanronia Foo" becomes <programs>\Lanronia\Foo.
	 */
	protected String getDefaultPath(CustomCodePanelProxy proxy) {
		// replaceFirst treats its first argument as a regular expression, which here matches the
		// plain word, and trim drops the space left behind. A product name of just Lanronia leaves
		// an empty string, giving <programs>\Lanronia\ with a trailing separator.
		String productName = proxy.substitute("$PRODUCT_NAME$");
		productName = productName.replaceFirst("Lanronia", "").trim();
		
		return proxy.substitute("$PROGRAMS_DIR$") + File.separator + "Lanronia" + File.separator + productName; //$NON-NLS-1$  
	}

	@Override
	public boolean createControls(final CustomCodePanelProxy proxy) {

		this.gui = (GUIAccess) proxy.getService(GUIAccess.class);

		FlowLayout containerLayout = new FlowLayout(FlowLayout.LEFT);
		this.setLayout(containerLayout);

		JPanel panel = new JPanel();
		// Fixed at 370x280 in all size properties, 30 pixels taller than the plugin page, which
		// leaves room for the default-location row.
		Dimension d = new Dimension(370,280);
		panel.setSize(d);
		panel.setPreferredSize(d);
		panel.setMaximumSize(d);
		panel.setMinimumSize(d);
		panel.setBackground(this.getBackground());

		GridBagLayout grid = new GridBagLayout();
		panel.setLayout(grid);
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;

		this.add(panel);

		Container topContainer = new Container();
		GridBagLayout gridbag = new GridBagLayout();
		topContainer.setLayout(gridbag);
		c = new GridBagConstraints();
		final JLabel label = new JLabel(Messages.getString("RCPInstallLocationPanel_0")); //$NON-NLS-1$
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0.7;
		c.anchor = GridBagConstraints.NORTHEAST;
		topContainer.add(label,c);

		// An empty label fills the rest of row 0 beside the heading, keeping the two-column grid
		// aligned.
		c.gridx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		topContainer.add(new JLabel(),c);

		// The field is seeded from the installer variable rather than left empty, so a value set
		// by initialize or by an earlier visit reappears.
		text = new JTextField(proxy.substitute("$USER_INSTALL_DIR$"));
		text.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				// The path is stored on every key release, valid or not; validPath only decides
				// whether Next is enabled.
				proxy.setVariable("$USER_INSTALL_DIR$", text.getText()); //$NON-NLS-1$
				if (validPath(text.getText())) {
					gui.setNextButtonEnabled(true);
				} else {
					gui.setNextButtonEnabled(false);
				}
				updateWarnings(text.getText());
			}
			public void keyPressed(KeyEvent e) {
			}
		});

		c.insets = new Insets(6,0,0,0);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0.4;
		c.anchor = GridBagConstraints.NORTHWEST;
		topContainer.add(text,c);

		final JButton browseButton = new JButton(Messages.getString("RCPInstallLocationPanel_2")); //$NON-NLS-1$

		c.insets = new Insets(5,5,5,0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0.2;
		c.anchor = GridBagConstraints.NORTHEAST;
		topContainer.add(browseButton,c);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFileChooser chooser = new JFileChooser();
				String textPath = text.getText();
				// A trailing separator is added before the existence check; an empty path, a
				// missing directory or a bare backslash falls back to $PROGRAMS_DIR$.
				File cDir = new File((textPath.endsWith(File.separator))?textPath:textPath+File.separator); 
				if (textPath.length()>0 && cDir.exists() && !textPath.equals("\\")) { //$NON-NLS-1$
					chooser.setCurrentDirectory(cDir);
				} else {
					try{
						cDir = new File(proxy.substitute("$PROGRAMS_DIR$")); //$NON-NLS-1$
						if(cDir.exists()) {
							chooser.setCurrentDirectory(cDir);
						}
					}catch(Exception ex){}
				}

				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setMultiSelectionEnabled(false);

				chooser.showOpenDialog(RCPInstallLocationPanel.this);

				// The dialog result is ignored. A non-null selection becomes both the field text
				// and the variable, and Next is enabled without calling validPath.
				if (chooser.getSelectedFile() != null) {
					text.setText(chooser.getSelectedFile().getAbsolutePath());
					proxy.setVariable("$USER_INSTALL_DIR$",  //$NON-NLS-1$
							chooser.getSelectedFile().getAbsolutePath());
					updateWarnings(chooser.getSelectedFile().getAbsolutePath());
					gui.setNextButtonEnabled(true);
				}
			}
		});

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// An empty filler label occupies column 0 of row 2, so the Default button lines up under
		// Browse in column 1.
		topContainer.add(new JLabel(),c);

		final JButton defaultButton = new JButton(Messages.getString("RCPInstallLocationPanel_4")); //$NON-NLS-1$

		c.insets = new Insets(0,5,0,0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;
		// weighty 4 gives row 2 most of the spare height, which pushes the first two rows upward.
		c.weighty = 4;
		c.anchor = GridBagConstraints.NORTHEAST;
		topContainer.add(defaultButton,c);
		defaultButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String defaultLoc = getDefaultPath(proxy);
				text.setText(defaultLoc);
				proxy.setVariable("$USER_INSTALL_DIR$",  defaultLoc); //$NON-NLS-1$
				updateWarnings(defaultLoc);
				// Next is enabled straight away, without running validPath on the default path.
				gui.setNextButtonEnabled(true);
			}
		});


		c = new GridBagConstraints();
		c.insets = new Insets(50,0,0,0);
		panel.add(topContainer,c);

		Container container = new Container();

		GridBagLayout gridbag2 = new GridBagLayout();
		container.setLayout(gridbag2);

		//Create warning labels
		messageIcon = new JLabel(new ImageIcon(this.getClass().getResource("img/warning.gif"))); //$NON-NLS-1$
		c.insets = new Insets(0, 0, 0, 5);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		// The warning icon is created hidden; updateWarnings shows it only when a product is
		// found.
		messageIcon.setVisible(false);
		container.add(messageIcon,c);

		// The message starts empty and red, and updateWarnings fills it only when there is a
		// warning.
		messageLabel = new JTextArea(""); //$NON-NLS-1$
		messageLabel.setFocusable(false);
		messageLabel.setForeground(java.awt.Color.RED);
		messageLabel.setLineWrap(true);
		messageLabel.setWrapStyleWord(true);
		messageLabel.setFont(label.getFont());

		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		container.add(messageLabel,c);


		c.insets = new Insets(0,0,20,0);
		c.gridx = 0;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 1.9;
		c.anchor = GridBagConstraints.SOUTHWEST;
		panel.add(container,c);

		setVisible(true);
		// This call runs after the widgets exist, so the seeded path gets its warning at once. Any
		// earlier call would be skipped by the null check in updateWarnings.
		updateWarnings(text.getText());  	

		return true;
	}
	
	@Override
	public void initialize(CustomCodePanelProxy proxy) {
		// The default is computed before any controls exist, and createControls later reads this
		// variable back into the field.
		proxy.setVariable("$USER_INSTALL_DIR$", getDefaultPath(proxy));
	}

	/**
	 * Does nothing for a null path or before createControls has built messageLabel. The warning
	 * stays only while testDBOProductExists returns true for the current path; any other path
	 * clears both the text and the icon.
	 */
	private void updateWarnings(String dirPath) {
		if (dirPath != null && messageLabel != null) {
			File cDir = new File(dirPath);
			if (EclipseTester.testDBOProductExists(cDir)) {
				messageLabel.setText(Messages.getString("RCPInstallLocationPanel_5"));
				messageIcon.setVisible(true);
			} else {
				messageIcon.setVisible(false);
				messageLabel.setText(""); //$NON-NLS-1$
			}
		}
	}

	public String getTitle() {
		return Messages.getString("RCPInstallLocationPanel_12"); //$NON-NLS-1$
	}

	/**
	 * Repeats the key-release logic, so the variable, the Next button and the warning match the
	 * field each time the page is shown.
	 */
	@Override
	void doAfterDisplay(CustomCodePanelProxy proxy) {
		proxy.setVariable("$USER_INSTALL_DIR$", text.getText());
		if (validPath(text.getText())) {
			gui.setNextButtonEnabled(true);
		} else {
			gui.setNextButtonEnabled(false);
		}
		updateWarnings(text.getText());
	}

}
