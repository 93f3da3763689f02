/*
 * Builds an install-location page that asks for an Eclipse directory and turns the chosen path
 * into installer variables. Typing in the field and picking a folder with Browse both lead to the
 * same steps: setUserInstallDir writes $USER_INSTALL_DIR$ and $USER_MAGIC_FOLDER_1$, then
 * updateWarningMessage sets the icon, the message and $INSTALL_EMF$. When typing, that second step
 * runs only if validPath accepts the text. doAfterDisplay repeats these steps for whatever the
 * field holds when the page is shown. The class overrides the parent's createControls and
 * doAfterDisplay and keeps its own private widget and GUIAccess fields, so the parent's copies of
 * those fields are not set by this code.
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

public class PluginInstallLocationPanel extends RCPInstallLocationPanel {
	
	private static final long serialVersionUID = 13478554221L;
	
	private JLabel messageIcon;
	private JTextArea messageLabel;
	private GUIAccess gui;
	private JTextField text;

	@Override
	public boolean createControls(final CustomCodePanelProxy proxy) {
		
		// GUIAccess is fetched once here and reused by both listeners and by doAfterDisplay to
		// toggle the Next button, so createControls must run before any of them.
		this.gui = (GUIAccess) proxy.getService(GUIAccess.class);
		
		FlowLayout containerLayout = new FlowLayout(FlowLayout.LEFT);
		this.setLayout(containerLayout);
		
		JPanel panel = new JPanel();
		// All four size properties get the same 370x250 value, so the FlowLayout host keeps the
		// inner panel at that fixed size.
		Dimension d = new Dimension(370,250);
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
		
		final JLabel label = new JLabel(Messages.getString("PluginInstallLocationPanel_0")); //$NON-NLS-1$
		// REMAINDER makes the heading take the whole of row 0, above the field and the Browse
		// button.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0.7;
		c.anchor = GridBagConstraints.NORTHEAST;
		topContainer.add(label,c);

		text = new JTextField();
		text.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			// keyReleased is used because the field already holds the new character by then. The
			// variables are written before validation, so even a rejected path ends up in
			// $USER_INSTALL_DIR$.
			public void keyReleased(KeyEvent e) {
				setUserInstallDir(proxy, text.getText());
				
				if (validPath(text.getText())) {
					gui.setNextButtonEnabled(true);
					File cDir = new File(text.getText());
					updateWarningMessage(cDir,proxy);
				} else {
					gui.setNextButtonEnabled(false);
					// getClass() here returns the anonymous listener class, which is in the same
					// package, so img/error.gif resolves next to the panel's other images.
					messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/error.gif"))); //$NON-NLS-1$
					messageLabel.setText(Messages.getString("PluginInstallLocationPanel_12")); //$NON-NLS-1$
					messageLabel.setForeground(java.awt.Color.RED);
				}
			}
			public void keyPressed(KeyEvent e) {
			}
		});

		c.insets = new Insets(6,0,0,0);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		// weightx 1 lets the text field take all spare width, while the Browse button in column 1
		// keeps its natural size.
		c.weightx = 1;
		c.weighty = 0.4;
		c.anchor = GridBagConstraints.NORTHWEST;
		topContainer.add(text,c);
		
		final JButton browseButton = new JButton(Messages.getString("PluginInstallLocationPanel_2")); //$NON-NLS-1$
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
				// A trailing separator is added before the existence check, e.g. C:\tools becomes
				// C:\tools\, while a path that already ends in one is used as it is.
				File cDir = new File((textPath.endsWith(File.separator))?textPath:textPath+File.separator); 
				// Empty text, a directory that does not exist, or a bare backslash fall back to
				// $PROGRAMS_DIR$. Any exception there is swallowed, and the chooser then keeps its
				// own default directory.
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

				chooser.showOpenDialog(PluginInstallLocationPanel.this);

				// The dialog's return code is not checked. A non-null selection is copied into the
				// field and goes through the same variable and warning updates as typing, and Next
				// is enabled without calling validPath.
				if (chooser.getSelectedFile() != null) {
					text.setText(chooser.getSelectedFile().getAbsolutePath()); //$NON-NLS-1$
					setUserInstallDir(proxy, text.getText());
					updateWarningMessage(chooser.getSelectedFile(),proxy);
					gui.setNextButtonEnabled(true);
				}
			}
		});


		// A fresh constraints object gives the top block a 50-pixel top inset. The same object is
		// then edited and reused for the message row and for placing that row in the panel, so
		// values set earlier, such as weightx 1, carry over.
		c = new GridBagConstraints();
		c.insets = new Insets(50,0,0,0);
		panel.add(topContainer,c);

		Container container = new Container();

		GridBagLayout gridbag2 = new GridBagLayout();
		container.setLayout(gridbag2);

		//Create warning labels
		messageIcon = new JLabel(new ImageIcon(this.getClass().getResource("img/info.gif"))); //$NON-NLS-1$

		c.insets = new Insets(0, 0, 0, 5);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		container.add(messageIcon,c);

		// The text area starts with the blue info message. It is made unfocusable and
		// word-wrapped, with the icon label's font, so it behaves like a multi-line label.
		messageLabel = new JTextArea(Messages.getString("PluginInstallLocationPanel_11")); //$NON-NLS-1$
		messageLabel.setFocusable(false);
		messageLabel.setForeground(java.awt.Color.BLUE);
		messageLabel.setLineWrap(true);
		messageLabel.setWrapStyleWord(true);
		messageLabel.setFont(messageIcon.getFont());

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

		return true;
	}
	
	/**
	 * $INSTALL_EMF$ is reset to true on every call. It becomes false only when
	 * getEmfInstalationStatus reports EMF_INSTALLED_OK, and only in the feature-found branch or
	 * the 3.6+ branch. The feature check takes precedence over the version result: when it is true
	 * the warning is shown and the method returns early. For a status that matches none of the
	 * three constants, the icon and text keep whatever the previous call set.
	 */
	private void updateWarningMessage(File cDir,CustomCodePanelProxy proxy) {
		proxy.setVariable("$INSTALL_EMF$","true");
		// test(cDir) runs first even when its result is not used below, so getEmfInstalationStatus
		// is read only after it.
		EclipseTester testStatus = EclipseTester.test(cDir);
		if(EclipseTester.testDBOfeatureExists(cDir)){
			messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/warning.gif"))); //$NON-NLS-1$
			messageLabel.setText(Messages.getString("PluginInstallLocationPanel_13")); //$NON-NLS-1$
			messageLabel.setForeground(java.awt.Color.RED);
			if(EclipseTester.getEmfInstalationStatus()==RequiredPluginsInstalationStatus.EMF_INSTALLED_OK){
				proxy.setVariable("$INSTALL_EMF$","false");
			}
			return;
		}
		
		if(testStatus.equals(EclipseTester.OLD_ECLIPSE)) {
			messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/error.gif")));	 //$NON-NLS-1$
			messageLabel.setText(Messages.getString("PluginInstallLocationPanel_5")); //$NON-NLS-1$
			messageLabel.setForeground(java.awt.Color.RED);
		}else if(testStatus.equals(EclipseTester.UNIDENTIFIED)) {
			messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/warning.gif"))); //$NON-NLS-1$
			messageLabel.setText(Messages.getString("PluginInstallLocationPanel_7")); //$NON-NLS-1$
			messageLabel.setForeground(java.awt.Color.BLUE);
		}else if(testStatus.equals(EclipseTester.ECLIPSE_V36_PLUS)){
			messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/info.gif")));  //$NON-NLS-1$
			messageLabel.setText(Messages.getString("PluginInstallLocationPanel_9")); //$NON-NLS-1$
			messageLabel.setForeground(java.awt.Color.BLUE);
			if(EclipseTester.getEmfInstalationStatus()==RequiredPluginsInstalationStatus.EMF_INSTALLED_OK){
				proxy.setVariable("$INSTALL_EMF$","false");
			}
		}
	}

	@Override
	void doAfterDisplay(CustomCodePanelProxy proxy) {
		// The variables are refreshed first, so even a rejected path is stored before the Next
		// button is disabled.
		setUserInstallDir(proxy, text.getText());
		if (validPath(text.getText())) {
			gui.setNextButtonEnabled(true);
			File cDir = new File(text.getText());
			setUserInstallDir(proxy, text.getText());
			updateWarningMessage(cDir,proxy);
		} else {
			gui.setNextButtonEnabled(false);
			// A rejected non-empty path shows the red error. An empty field restores the blue info
			// message that a freshly built page shows.
			if (text.getText().length() > 0) { 
				messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/error.gif")));  //$NON-NLS-1$
				messageLabel.setText(Messages.getString("PluginInstallLocationPanel_12")); //$NON-NLS-1$
				messageLabel.setForeground(java.awt.Color.RED);
			} else {
				messageIcon.setIcon(new ImageIcon(this.getClass().getResource("img/info.gif"))); //$NON-NLS-1$
				messageLabel.setText(Messages.getString("PluginInstallLocationPanel_11")); //$NON-NLS-1$
				messageLabel.setForeground(java.awt.Color.BLUE);
			}
		}
	}
	
	/**
	 * Sets the USER_INSTALL_DIR and USER_MAGIC_FOLDER_1 variables.
	 * 
	 * @param proxy
	 * @param path
	 */
	private void setUserInstallDir(CustomCodePanelProxy proxy, String path) {
		EclipseTester eclipseTestStatus = EclipseTester.test(new File(path));
		// A 3.6+ result installs into a dropins/dboptimizer subfolder, e.g. C:\eclipse gives
		// C:\eclipse\dropins\dboptimizer with Windows separators. Any other result installs
		// straight into the path, while $USER_MAGIC_FOLDER_1$ always receives the raw path.
		if (eclipseTestStatus == EclipseTester.ECLIPSE_V36_PLUS) {
			proxy.setVariable("$USER_INSTALL_DIR$", path + File.separator + "dropins" + File.separator + "dboptimizer");
		} else {
			proxy.setVariable("$USER_INSTALL_DIR$", path);
		}
		proxy.setVariable("$USER_MAGIC_FOLDER_1$", path);
	}
}
