package com.lanronia.talon.install;

import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel
 * <ul>
 * <li>displays title</li>
 * <li>displays location of installed</li>
 * <li>provides UI to set flags necessary for the conditionals</li>
 * </ul>
 * <p>
 * Flags are
 * <ul>
 * <li>USER_REQUESTED_RESTART<BR>
 * manually derived from dialog</li>
 * <li>START_APP<BR>
 * manually derived from dialog</li>
 * <li>RELEASE_NOTES<BR>
 * always set to false</li>
 * </ul>
 * <p>
 * RESTART_NEEDED is read to decide whether a restart is offered.
 */
public class InstallCompletePanel extends AbstractPanel {

	private static final long serialVersionUID = 134785542223L;

	/* private vars ********************************************************* */
	/** Ask if one must restart if required */
	private JCheckBox restartCheck;
	/** Ask if one must immediately start the application */
	// If the user has selected to immediately restart the computer, this option is disabled.
	private JCheckBox startCheck;
	/**
	 * Set by initialize, which runs before createControls, so it is valid when the controls are
	 * built.
	 */
	private boolean restart;
	private String restartText;

	boolean createControls(final CustomCodePanelProxy setupUIProxy1) {
		setLayout(new FlowLayout(FlowLayout.LEFT));

		JPanel p = new JPanel();
		p.setBackground(getBackground());
		p.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;

		add(p);

		JLabel lbl = new JLabel(Messages.getString("InstallCompletePanel_0"));
		lbl.setFocusable(false);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, lbl.getFont().getSize() + 2));

		c.insets = new Insets(0, 0, 15, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = .1;
		c.weightx = 1.0;
		p.add(lbl, c);

		JLabel install_location_label = new JLabel(MessageFormat.format(Messages.getString("InstallCompletePanel_2"), new Object[] {setupUIProxy1.substitute("$PRODUCT_NAME2$")}));
		c.insets = new Insets(0, 0, 5, 0);
		p.add(install_location_label, c);

		JLabel install_location = new JLabel(setupUIProxy1.substitute("$USER_INSTALL_DIR$"));
		c.insets = new Insets(0, 15, 0, 0);
		p.add(install_location, c);

		// The info line shows for the RCP feature or whenever a restart is recommended or
		// required.
		if (setupUIProxy1.substitute("$CHOSEN_INSTALL_FEATURE_1$").equals("RCP") || restart) {
			JLabel info_label = new JLabel(Messages.getString("InstallCompletePanel_4"));
			c.insets = new Insets(15, 0, 10, 0);
			p.add(info_label, c);
		}

		c.insets = new Insets(0, 10, 0, 0);
		if (restart) {
			JLabel restart_label = new JLabel(restartText);

			p.add(restart_label, c);

			restartCheck = new JCheckBox(Messages.getString("InstallCompletePanel_5"), true);
			// use the background of the local panel
			restartCheck.setBackground(p.getBackground());
			restartCheck.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					update(setupUIProxy1);
				}
			});
			p.add(restartCheck, c);
		}

		// The last row takes the remaining height; with RCP the start checkbox is that row and
		// sets it itself.
		if (!setupUIProxy1.substitute("$CHOSEN_INSTALL_FEATURE_1$").equals("RCP"))
			c.gridheight = GridBagConstraints.REMAINDER;

		if (setupUIProxy1.substitute("$CHOSEN_INSTALL_FEATURE_1$").equals("RCP")) {
			startCheck = new JCheckBox(MessageFormat.format(Messages.getString("InstallCompletePanel_11"), new Object[] { setupUIProxy1
					.substitute("$PRODUCT_NAME2$") }), true);
			// use the background of the local panel
			startCheck.setBackground(p.getBackground());
			// Starting the app is disabled while a restart is pending; update keeps this in step
			// with the restart box.
			startCheck.setEnabled(!restart);
			startCheck.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					update(setupUIProxy1);
				}
			});
			c.gridheight = GridBagConstraints.REMAINDER;
			p.add(startCheck, c);
		}

		c.fill = GridBagConstraints.BOTH;
		// An empty filler label takes up spare space so the rows stay packed at the top.
		p.add(new JLabel(), c);

		// Publishes the installer variables even if the user never touches a checkbox.
		update(setupUIProxy1); // Set the initial state
		setVisible(true);

		return true; // indicate that we wish to be visible for this installation
	}

	void initialize(CustomCodePanelProxy setupUIProxy1) {
		// We must restart?
		if (setupUIProxy1.substitute("$RESTART_NEEDED$").equals("YES_RECOMMENDED")) {
			restart = true;
			restartText = Messages.getString("InstallCompletePanel_14");
		} else if (setupUIProxy1.substitute("$RESTART_NEEDED$").equals("YES_REQUIRED")) {
			restart = true;
			restartText = Messages.getString("InstallCompletePanel_17");
		} else {
			restart = false;
		}

		// Remove an existing user shortcut/program group folder
		try {
			File f = new File(setupUIProxy1.substitute("$USER_SHORTCUTS$"));
			String path = f.getAbsolutePath();
			if (f.exists() && f.isDirectory()) {
				File parentFolder = f.getParentFile();

				// remove existing folder
				f.delete();

				// remove Lanronia parent folder if it's empty
				if (parentFolder.exists() && parentFolder.getName().equalsIgnoreCase("Lanronia")
						&& parentFolder.list().length == 0) {
					parentFolder.delete();
				}
			}
		} catch (Exception e) {
			// Just in case
		}
	}

	public String getTitle() {
		return Messages.getString("InstallCompletePanel_18");
	}

	/**
	 * Derives all completion flags from the checkbox state; a missing box counts as unchecked.
	 */
	private void update(CustomCodePanelProxy proxy) {
		if (startCheck != null)
			startCheck.setEnabled((restartCheck == null) || !restartCheck.isSelected());

		proxy.setVariable("$USER_REQUESTED_RESTART$", (restartCheck != null) && restartCheck.isSelected() ? "YES" : "NO");

		proxy.setVariable("$RELEASE_NOTES$", Boolean.FALSE);

		// START_APP needs the box both enabled and selected, so choosing a restart turns it off.
		proxy.setVariable("$START_APP$", new Boolean((startCheck != null) && startCheck.isEnabled()
				&& startCheck.isSelected()).toString());

	}
	/* (non-Javadoc)
	 * @see com.lanronia.talon.install.AbstractPanel#doAfterDisplay(com.zerog.ia.api.pub.CustomCodePanelProxy)
	 */
	@Override
	void doAfterDisplay(CustomCodePanelProxy setupUIProxy) {
	}
}
