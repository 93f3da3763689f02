package com.tormevo.sanctuary.lm.ui;

import static com.tormevo.sanctuary.lm.ui.SwingProbe.onEdt;
import static com.tormevo.sanctuary.lm.ui.SwingProbe.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.lm.mgr.Fixtures;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfoEditorDialogTest {

	@TempDir
	File dir;

	private Thread launcher;

	@Test
	void editorListsTogglesTemporaryRefusesUnsignedAddOnAndCloses() throws Exception {
		SlipManager mgr = Fixtures.open(dir, 1234);
		InfoEditorDialog dialog = open(() -> mgr.launchInfoEditor(1234, -1, null, (Class) null, null));
		assertEquals(0, find(dialog, JTable.class, "licenses").getRowCount());
		close(dialog);

		Fixtures.add(mgr, 1234, 10, "Acme Studio", "1234-000010-ABCDEF-0001", false);
		Product temp = Fixtures.add(mgr, 1234, 20, "Acme Studio Temporary", "1234-000020-ABCDEF-0002", true);
		Fixtures.add(mgr, 999, 1, "Other", "0999-000001-ABCDEF-0003", false);
		// the Image overload must select the row of its skuId too
		InfoEditorDialog editor = open(() -> mgr.launchInfoEditor(1234, 20, null, (Image) null, null,
				SanctLicenseManager.FEATURE_ALL));
		JTable table = find(editor, JTable.class, "licenses");
		assertEquals(2, table.getRowCount());
		assertEquals("1234-000020-ABCDEF-0002", onEdt(() -> table.getValueAt(table.getSelectedRow(), 1)));

		JButton enable = find(editor, JButton.class, "enable");
		onEdt(() -> { enable.doClick(); return null; });
		assertFalse(temp.isEnabled());
		assertEquals(Messages.getString("InfoEditor.Enable"), enable.getText());
		File[] store = new File(dir, "info").listFiles((d, name) -> name.startsWith(".cg") && !name.endsWith(".lck"));
		assertEquals(1, store.length, "synch saved the license store");
		onEdt(() -> { enable.doClick(); return null; });
		assertTrue(temp.isEnabled());

		File addOn = Fixtures.unsignedSlip(new File(dir, "addon.slip"), "e.pt=10\np0.s.productid=1234\n"
				+ "p0.s.productsku=30\np0.s.termtype=0\np0.s.serialno=1234-000030-ABCDEF-0004\np0.c.addon=1\n");
		SwingUtilities.invokeLater(() -> find(editor, JButton.class, "importAddOn").doClick());
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (c != null) {
					return c;
				}
			}
			return null;
		});
		onEdt(() -> { chooser.setSelectedFile(addOn); chooser.approveSelection(); return null; });
		String refusal = new SlipException(7003).getMessage();
		JLabel status = find(editor, JLabel.class, "status");
		assertNotNull(waitFor(() -> status.getText().contains(refusal) ? status : null), status.getText());
		close(editor);
	}

	private InfoEditorDialog open(Runnable launch) throws Exception {
		launcher = new Thread(launch);
		launcher.start();
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof InfoEditorDialog && w.isShowing()) {
					return (InfoEditorDialog) w;
				}
			}
			return null;
		});
	}

	private void close(InfoEditorDialog dialog) throws Exception {
		onEdt(() -> { find(dialog, JButton.class, "close").doClick(); return null; });
		launcher.join(5000);
		assertFalse(launcher.isAlive(), "Close ends launchInfoEditor");
		assertFalse(dialog.isDisplayable());
	}

	private static <T extends Component> T find(Component c, Class<T> type, String name) {
		if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
