package com.tormevo.sanctuary.lm.ui;

import static com.tormevo.sanctuary.lm.ui.SwingProbe.onEdt;
import static com.tormevo.sanctuary.lm.ui.SwingProbe.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.lm.mgr.Fixtures;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.stub.RegistrationServiceStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the registration dialog as the example's wizard command opens it, through
 * SlipManager.launchWizard, against the registration service stand-in.
 */
class RegistrationDialogTest {

	private static final String SERIAL = "1234-000010-ABCDEF-0002";

	@TempDir
	File dir;

	private HttpServer service;
	private String savedServer;
	private SlipManager mgr;
	private Thread launcher;
	private RegistrationDialog dialog;

	@BeforeEach
	void open() throws Exception {
		service = RegistrationServiceStub.start(0);
		savedServer = System.getProperty("sanctuary.server");
		System.setProperty("sanctuary.server", "127.0.0.1:" + service.getAddress().getPort());
		mgr = Fixtures.open(dir, 1234);
		Fixtures.add(mgr, 1234, 10, "Acme Studio", "1234-000010-ABCDEF-0001", true);
		launcher = new Thread(() -> mgr.launchWizard(1234, -1, null, (Class) null, null));
		launcher.start();
		dialog = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof RegistrationDialog && w.isShowing()) {
					return (RegistrationDialog) w;
				}
			}
			return null;
		});
		assertNotNull(dialog);
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> { dialog.dispose(); return null; });
		launcher.join(5000);
		service.stop(0);
		if (savedServer == null) {
			System.clearProperty("sanctuary.server");
		} else {
			System.setProperty("sanctuary.server", savedServer);
		}
	}

	@Test
	void opensWithCodeAndProductAndChecksTheEntry() throws Exception {
		assertNotNull(onEdt(() -> find(dialog, "Acme Studio License Registration")));
		assertEquals(Integer.toString(mgr.getRegistrationKey()), ((JTextComponent) field("sessionCodeField")).getText());

		type("serialField", "1234-0000");
		assertRefused("Please specify a valid serial number");
		type("serialField", "1234-00001X-ABCDEF-0002");
		assertRefused(Messages.getString("ERROR_INVALID_SERIAL"));
		type("serialField", SERIAL);
		assertRefused("valid Developer Network Account login");
		type("loginField", "jdoe");
		assertRefused("four or more characters");
		type("passwordField", "abc");
		assertRefused("four or more characters");
		type("passwordField", "abcd");
		assertTrue(settled(() -> button().isEnabled()));
		assertEquals("", label().getText());
		assertTrue(dialog.isSaveData());

		Fixtures.add(mgr, 1234, 10, "Acme Studio", "1234-000010-ABCDEF-0003", false);
		type("serialField", "1234-000010-ABCDEF-0003");
		assertRefused(Messages.getString("ERROR_ALREADY_REG"));
	}

	@Test
	void registerShowsTheRefusalOrTheConnectionFailure() throws Exception {
		enterAccount();
		click(button());
		assertNotNull(waitFor(() -> label().getText().contains("refuses serial number " + SERIAL + " for account 'jdoe'") ? "" : null),
				label().getText());
		assertTrue(settled(() -> button().isEnabled() && button().getText().equals("Register")), "Register stays for a retry");

		Vector remote = mgr.registerRemote(SERIAL, null, "jdoe", "abcd", "jdoe@example.com", null, null, null, null, 42);
		assertEquals(11, remote.get(0));
		assertTrue(((String) remote.get(1)).contains(SERIAL), (String) remote.get(1));
		assertEquals("", remote.get(2));

		service.stop(0);
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("sanctuary.server", "127.0.0.1:" + free.getLocalPort());
		}
		click(button());
		assertNotNull(waitFor(() -> label().getText().contains("Cannot connect to the registration server") ? "" : null),
				label().getText());
		assertEquals("Register", button().getText());
	}

	@Test
	void importChecksThePathAndTheLicenceCheckRefusesTheFile() throws Exception {
		click((AbstractButton) field("activationRadio"));
		assertTrue(settled(() -> button().getText().equals("Import")));
		type("pathField", new File(dir, "missing.slip").getPath());
		assertRefused("does not exist");
		File notes = new File(dir, "notes.txt");
		Files.writeString(notes.toPath(), "x");
		type("pathField", notes.getPath());
		assertRefused("must either be .slip or reg*.txt");

		File unsigned = Fixtures.unsignedSlip(new File(dir, "u.slip"),
				"e.pt=10\np0.s.productid=1234\np0.s.productsku=10\np0.s.termtype=0\np0.s.serialno=" + SERIAL + "\n");
		File reg = new File(dir, "reg01.txt");
		Files.writeString(reg.toPath(), "-----BEGIN-----\n" + Files.readString(unsigned.toPath()) + "\n-----END-----\n");
		type("pathField", reg.getPath());
		assertTrue(settled(() -> button().isEnabled()));
		click(button());
		String refusal = Messages.getString("ImportFailed") + new SlipException(7003).getMessage();
		assertNotNull(waitFor(() -> label().getText().contains(refusal) ? "" : null), label().getText());
		assertTrue(settled(() -> button().getText().equals("Import")));
	}

	@Test
	void finishSyncsOnlyAfterSuccessAndCancelCloses() throws Exception {
		File store = storeFile();
		assertNotNull(store, "the store is saved once the registration code is given out");
		assertTrue(store.delete());
		dialog.finishRegistration();
		assertFalse(store.exists(), "nothing to save yet");
		enterAccount();
		dialog.finishRegistration();
		assertTrue(store.exists());

		click((AbstractButton) field("cancelButton"));
		launcher.join(5000);
		assertFalse(launcher.isAlive(), "Cancel ends launchWizard");
		assertFalse(dialog.isDisplayable());
	}

	private void enterAccount() throws Exception {
		type("serialField", SERIAL);
		type("loginField", "jdoe");
		type("passwordField", "abcd");
		assertTrue(settled(() -> button().isEnabled()));
	}

	private File storeFile() {
		File[] files = new File(dir, "info").listFiles((d, name) -> name.startsWith(".cg") && !name.endsWith(".lck"));
		return files.length == 1 ? files[0] : null;
	}

	private void assertRefused(String message) throws Exception {
		assertTrue(settled(() -> !button().isEnabled() && label().getText().contains(message)), label().getText());
	}

	private void type(String name, String text) throws Exception {
		onEdt(() -> { ((JTextComponent) field(name)).setText(text); return null; });
	}

	private void click(AbstractButton button) throws Exception {
		onEdt(() -> { button.doClick(); return null; });
	}

	private AbstractButton button() {
		return (AbstractButton) field("actionButton");
	}

	private JLabel label() {
		return (JLabel) field("errorLabel");
	}

	private <T> T field(String name) {
		try {
			java.lang.reflect.Field f = RegistrationDialog.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until no validation is running, then tests the dialog's state.
	 */
	private static boolean settled(Callable<Boolean> probe) throws Exception {
		for (int i = 0; i < 100; i++) {
			boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TaskRunner"));
			if (!busy && onEdt(probe)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static JLabel find(Component c, String text) {
		if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
			return (JLabel) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JLabel found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
