package com.lanronia.talon.install.example;

import com.lanronia.talon.install.CheckLicenseInfoCustomCode;
import com.lanronia.talon.install.InstallCompletePanel;
import com.lanronia.talon.install.PluginInstallLocationPanel;
import com.lanronia.talon.install.RCPInstallLocationPanel;
import com.lanronia.talon.install.ShortcutPanel;
import com.tormevo.sanctuary.locator.service.DirectoryLocatorService;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.InstallerProxy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The host's part of an installation: sets the installer variables, runs the license check action
 * and shows the four panels in turn with Back and Next, then prints the installer variables.
 * <pre>
 * InstallerExample [NAME=value ...]
 * </pre>
 * Each argument sets the installer variable NAME; the folders default to ones under
 * java.io.tmpdir/installer-example. The license check acts only when os.name contains "windows";
 * without a display (java.awt.headless=true) the example ends after it, as a silent install does.
 */
public class InstallerExample {

	/**
	 * The callback reads next only when it is called, so it must not fire before show has created
	 * the button.
	 */
	private final InstallerProxy proxy = new InstallerProxy(enabled -> this.next.setEnabled(enabled));
	private JFrame frame;
	private JLabel title;
	private JButton back;
	private JButton next;
	private CustomCodePanel[] panels;
	/**
	 * -1 means no panel is shown yet, so the first go(1) starts at index 0.
	 */
	private int current = -1;

	public static void main(String[] args) throws Exception {
		File work = new File(System.getProperty("java.io.tmpdir"), "installer-example");
		InstallerExample example = new InstallerExample();
		InstallerProxy proxy = example.proxy;
		proxy.setVariable("PRODUCT_ID", "1");
		proxy.setVariable("PRODUCT_NAME", "Lanronia Optimizer");
		proxy.setVariable("PRODUCT_NAME2", "Optimizer");
		proxy.setVariable("PROGRAMS_DIR", new File(work, "programs").getPath());
		proxy.setVariable("WIN_COMMON_PROGRAMS_MENU", new File(work, "menu/common").getPath());
		proxy.setVariable("WIN_PROGRAMS_MENU", new File(work, "menu/user").getPath());
		proxy.setVariable("CHOSEN_INSTALL_FEATURE_1", "RCP");
		proxy.setVariable("RESTART_NEEDED", "NO");
		// Arguments are applied after the defaults and override them. Each must contain '=', since
		// indexOf gives -1 otherwise and substring throws. Only the first '=' splits, so A=b=c
		// sets A to "b=c".
		for (String arg : args) {
			int eq = arg.indexOf('=');
			proxy.setVariable(arg.substring(0, eq), arg.substring(eq + 1));
		}
		// The folders are made after the arguments, so folders named on the command line are
		// created too.
		for (String name : new String[] { "PROGRAMS_DIR", "WIN_COMMON_PROGRAMS_MENU", "WIN_PROGRAMS_MENU" }) {
			new File(proxy.substitute("$" + name + "$")).mkdirs();
		}
		// The native library that names the common application data folder is not here: the
		// license store goes under the work folder instead (the first default given is kept).
		DirectoryLocatorService.getDirectoryLocatorService(null)
				.getCommonApplicationsDirectory(new File(work, "appdata").getPath());

		// The license check runs before any panel, as in an install where the action precedes the
		// panels.
		new CheckLicenseInfoCustomCode().install(proxy);
		// with no display, as in a silent install, no panel is shown
		if (GraphicsEnvironment.isHeadless())
			example.end();
		// end calls System.exit, so this line is only reached with a display.
		SwingUtilities.invokeLater(example::show);
	}

	private void show() {
		frame = new JFrame();
		title = new JLabel();
		back = new JButton("< Back");
		next = new JButton("Next >");
		panels = new CustomCodePanel[] { new RCPInstallLocationPanel(), new PluginInstallLocationPanel(),
				new ShortcutPanel(), new InstallCompletePanel() };
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize() + 4f));
		title.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		back.addActionListener(e -> go(-1));
		next.addActionListener(e -> {
			// Next moves on only when the shown panel agrees.
			if (panels[current].okToContinue())
				go(1);
		});
		// Closing the window goes through end, so the variables are still printed.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				end();
			}
		});
		frame.add(title, BorderLayout.NORTH);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.setSize(720, 480);
		// The first panel is put in place before the frame becomes visible.
		go(1);
		frame.setVisible(true);
	}

	/**
	 * Moves by step to the next panel whose setupUI agrees to be shown; past the last one the
	 * installation ends.
	 */
	private void go(int step) {
		// Panels whose setupUI refuses are skipped in the direction of the step. For example, from
		// panel 0 with panel 1 refusing, Next shows panel 2. Every skipped panel's setupUI is
		// called again on each pass.
		int i = current + step;
		while (i >= 0 && i < panels.length && !panels[i].setupUI(proxy))
			i += step;
		if (i >= panels.length) {
			end();
			return;
		}
		// Stepping back past the first panel leaves the current panel shown.
		if (i < 0)
			return;
		// On the first call there is no panel to remove.
		if (current >= 0)
			frame.remove(panels[current]);
		current = i;
		CustomCodePanel panel = panels[current];
		frame.add(panel, BorderLayout.CENTER);
		frame.setTitle("Install " + proxy.substitute("$PRODUCT_NAME$"));
		title.setText(panel.getTitle());
		back.setEnabled(current > 0);
		next.setText(current == panels.length - 1 ? "Done" : "Next >");
		// A panel may have disabled Next through the proxy, so each move enables it again.
		next.setEnabled(true);
		// This is called once the panel is in the frame, before it is laid out again.
		panel.panelIsDisplayed();
		frame.revalidate();
		frame.repaint();
	}

	/**
	 * end prints every installer variable and then exits with status 0, whether from the last
	 * panel, the window or a headless run.
	 */
	private void end() {
		if (frame != null)
			frame.dispose();
		for (Map.Entry<String, Object> v : proxy.getVariables().entrySet())
			System.out.println("$" + v.getKey() + "$ = " + v.getValue());
		System.exit(0);
	}
}
