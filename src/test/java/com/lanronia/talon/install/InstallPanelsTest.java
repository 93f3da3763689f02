/*
 * Drives the installer panels against a CustomCodePanelProxy. Each test seeds installer variables,
 * builds a panel with setupUI and finds its Swing controls by type. It then changes them and calls
 * panelIsDisplayed or okToContinue. Finally it checks the variables the panel wrote back, the
 * message it shows and whether it allowed going on. Folder checks use fake Eclipse installs built
 * under a temporary directory.
 */
package com.lanronia.talon.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class InstallPanelsTest {

	@TempDir
	Path tmp;
	/**
	 * The last value the proxy's callback received, read here as whether the panel lets the user
	 * go on; it is null until a panel reports one.
	 */
	private Boolean next;
	private final CustomCodePanelProxy proxy = new CustomCodePanelProxy(enabled -> next = enabled);

	private String var(String name) {
		// Reads an installer variable by substituting its $NAME$ form.
		return proxy.substitute("$" + name + "$");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Fakes an install folder: an .eclipseproduct file with the given id and version, plus one
	 * empty folder per feature under features. A name containing / creates nested folders.
	 */
	private Path eclipse(String name, String id, String version, String... features) throws IOException {
		Path dir = Files.createDirectories(tmp.resolve(name));
		Files.writeString(dir.resolve(".eclipseproduct"), "id=" + id + "\nversion=" + version + "\n");
		for (String feature : features)
			Files.createDirectories(dir.resolve("features").resolve(feature));
		return dir;
	}

	@Test
	void rcpLocationDefaultsWarnsOfExistingProductAndChecksPath() throws IOException {
		proxy.setVariable("PRODUCT_NAME", "Lanronia Optimizer");
		proxy.setVariable("PROGRAMS_DIR", tmp.toString());
		RCPInstallLocationPanel panel = new RCPInstallLocationPanel();
		assertTrue(panel.setupUI(proxy));
		// The product name splits at its space into two nested folders: "Lanronia Optimizer" under
		// PROGRAMS_DIR gives PROGRAMS_DIR/Lanronia/Optimizer.
		String home = tmp + File.separator + "Lanronia" + File.separator + "Optimizer";
		JTextField text = all(panel, JTextField.class).get(0);
		JTextArea message = all(panel, JTextArea.class).get(0);
		assertEquals(home, var("USER_INSTALL_DIR"));
		assertEquals(home, text.getText());
		assertEquals("", message.getText());

		// Turning the default folder into this product's own install shows a warning but still
		// lets the user go on.
		Path existing = eclipse("Lanronia/Optimizer", "com.lanronia.dboptimizer.product", "1.0");
		assertEquals(home, existing.toString());
		panel.panelIsDisplayed();
		assertTrue(next);
		assertEquals(Messages.getString("RCPInstallLocationPanel_5"), message.getText());

		// A relative path blocks going on, yet the panel still copies the text into
		// USER_INSTALL_DIR and clears the warning.
		text.setText("relative" + File.separator + "folder");
		panel.panelIsDisplayed();
		assertFalse(next);
		assertEquals(text.getText(), var("USER_INSTALL_DIR"));
		assertEquals("", message.getText());
	}

	@Test
	void pluginLocationUsesDropinsOfNewEclipseAndRejectsOldOne() throws IOException {
		assertEquals(EclipseTester.ECLIPSE_V36_PLUS, EclipseTester.test(eclipse("bare", "org.eclipse.platform", "4.2").toFile()));
		PluginInstallLocationPanel panel = new PluginInstallLocationPanel();
		assertTrue(panel.setupUI(proxy));
		JTextField text = all(panel, JTextField.class).get(0);
		JTextArea message = all(panel, JTextArea.class).get(0);

		// Has the EMF ecore.ui feature but not ecore itself, so EMF is to be installed and the
		// status stays unidentified.
		Path partial = eclipse("partial", "org.eclipse.platform", "4.2", "org.eclipse.emf.common_2.6.0",
				"org.eclipse.emf.common.ui_2.6.0", "org.eclipse.emf.ecore.ui_2.6.0");
		text.setText(partial.toString());
		panel.panelIsDisplayed();
		assertEquals("true", var("INSTALL_EMF"));
		assertEquals(RequiredPluginsInstalationStatus.UNIDENTIFIED, EclipseTester.getEmfInstalationStatus());

		// A 3.6.2 platform with common, common.ui and ecore present needs no EMF install, and the
		// plugin goes to dropins/dboptimizer under the chosen root.
		Path eclipse = eclipse("eclipse", "org.eclipse.platform", "3.6.2", "org.eclipse.emf.common_2.6.0",
				"org.eclipse.emf.common.ui_2.6.0", "org.eclipse.emf.ecore_2.6.1");
		text.setText(eclipse.toString());
		panel.panelIsDisplayed();
		assertTrue(next);
		assertEquals(eclipse.resolve("dropins").resolve("dboptimizer").toString(), var("USER_INSTALL_DIR"));
		assertEquals(eclipse.toString(), var("USER_MAGIC_FOLDER_1"));
		assertEquals("false", var("INSTALL_EMF"));
		assertEquals(Messages.getString("PluginInstallLocationPanel_9"), message.getText());

		// a folder without EMF, chosen after one with it
		text.setText(partial.toString());
		// Going back to the partial folder sets INSTALL_EMF to true again, so nothing from the
		// previous folder is kept.
		panel.panelIsDisplayed();
		assertEquals("true", var("INSTALL_EMF"));

		// For a 3.5.2 platform the plugin goes into the chosen folder itself rather than dropins,
		// EMF is to be installed and message 5 is shown.
		Path old = eclipse("old", "org.eclipse.platform", "3.5.2");
		text.setText(old.toString());
		panel.panelIsDisplayed();
		assertEquals(old.toString(), var("USER_INSTALL_DIR"));
		assertEquals("true", var("INSTALL_EMF"));
		assertEquals(Messages.getString("PluginInstallLocationPanel_5"), message.getText());
	}

	@Test
	void pluginLocationMessagesFollowTheFolder() throws IOException {
		PluginInstallLocationPanel panel = new PluginInstallLocationPanel();
		panel.setupUI(proxy);
		JTextField text = all(panel, JTextField.class).get(0);
		JTextArea message = all(panel, JTextArea.class).get(0);
		// A non-Eclipse product id, an Eclipse that already has this plugin's feature, a relative
		// path and empty text each give their own message.
		String[][] cases = {
				{ eclipse("other", "org.example.ide", "4.2").toString(), "PluginInstallLocationPanel_7" },
				{ eclipse("installed", "org.eclipse.platform", "4.2", "com.lanronia.dboptimizer-feature_1.0").toString(),
						"PluginInstallLocationPanel_13" },
				{ "relative", "PluginInstallLocationPanel_12" }, { "", "PluginInstallLocationPanel_11" } };
		for (String[] c : cases) {
			text.setText(c[0]);
			panel.panelIsDisplayed();
			assertEquals(Messages.getString(c[1]), message.getText(), c[0]);
			// Going on is expected only for inputs that start with the file separator, which the
			// relative and empty inputs never do; each assertion names its input.
			assertEquals(c[0].startsWith(File.separator), next, c[0]);
		}
	}

	@Test
	@DisabledOnOs(OS.WINDOWS)
	void validPathNeedsAnAbsolutePathWithoutReservedCharacters() {
		AbstractPanel panel = new RCPInstallLocationPanel();
		// Null, empty and relative paths fail, as do absolute ones holding : * ? | or <. Spaces
		// are accepted.
		for (String bad : new String[] { null, "", "relative", "/a:b", "/a*b", "/a?b", "/a|b", "/a<b" })
			assertFalse(panel.validPath(bad), bad);
		assertTrue(panel.validPath(File.separator + "Program Files" + File.separator + "App"));
	}

	@Test
	void shortcutChoicesWriteTheVariables() throws IOException {
		Path common = tmp.resolve("common");
		Files.createDirectories(common.resolve("Zeta"));
		String group = "alpha group of the database tools";
		Files.createDirectories(tmp.resolve("user").resolve(group));
		Files.createDirectories(tmp.resolve("user").resolve("Zeta"));
		proxy.setVariable("WIN_COMMON_PROGRAMS_MENU", common.toString());
		proxy.setVariable("WIN_PROGRAMS_MENU", tmp.resolve("user").toString());
		proxy.setVariable("PRODUCT_NAME2", "Optimizer");
		ShortcutPanel panel = new ShortcutPanel();
		assertTrue(panel.setupUI(proxy));
		List<JRadioButton> radios = all(panel, JRadioButton.class);
		List<JCheckBox> boxes = all(panel, JCheckBox.class);
		JTextField other = all(panel, JTextField.class).get(1);
		String menu = common + File.separator;

		// By default the shortcuts go to a product folder under the common menu, and all three
		// places are chosen.
		panel.panelIsDisplayed();
		assertEquals(menu + "Optimizer", var("USER_SHORTCUTS"));
		assertEquals("true/true/true", var("INSTALL_INSTARTMENU") + "/" + var("INSTALL_ONDESCKTOP") + "/" + var("INSTALL_INQLAUNCH"));

		// In the second choice, the expected path joins the common menu with the group folder that
		// exists only under the user menu.
		radios.get(1).setSelected(true);
		assertTrue(panel.okToContinue());
		assertEquals(menu + group, var("USER_SHORTCUTS"));

		radios.get(2).setSelected(true);
		other.setText("relative");
		panel.panelIsDisplayed();
		assertFalse(next);
		other.setText(tmp.toString());
		panel.panelIsDisplayed();
		assertTrue(next);
		assertEquals(tmp.toString(), var("USER_SHORTCUTS"));

		// Only two boxes are cleared, yet all three flags read false, so the fourth choice itself
		// turns at least one off. USER_SHORTCUTS keeps the last folder.
		radios.get(3).setSelected(true);
		boxes.get(0).setSelected(false);
		boxes.get(1).setSelected(false);
		assertTrue(panel.okToContinue());
		assertEquals(tmp.toString(), var("USER_SHORTCUTS"));
		assertEquals("false/false/false", var("INSTALL_INSTARTMENU") + "/" + var("INSTALL_ONDESCKTOP") + "/" + var("INSTALL_INQLAUNCH"));
	}

	@Test
	void installCompleteWritesRestartAndStartChoices() {
		proxy.setVariable("RESTART_NEEDED", "YES_RECOMMENDED");
		proxy.setVariable("CHOSEN_INSTALL_FEATURE_1", "RCP");
		InstallCompletePanel panel = new InstallCompletePanel();
		assertTrue(panel.setupUI(proxy));
		List<JCheckBox> boxes = all(panel, JCheckBox.class);
		assertEquals("YES/false", var("USER_REQUESTED_RESTART") + "/" + var("START_APP"));

		// The variables follow each box as it changes, without okToContinue: clearing restart
		// makes START_APP true, and clearing the second box turns it off again.
		boxes.get(0).setSelected(false);
		assertEquals("NO/true", var("USER_REQUESTED_RESTART") + "/" + var("START_APP"));
		boxes.get(1).setSelected(false);
		assertEquals("NO/false", var("USER_REQUESTED_RESTART") + "/" + var("START_APP"));
	}
}
