package com.tormevo.sanctuary.lm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.lm.mgr.Fixtures;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextWizardTest {

	@TempDir
	File dir;

	@Test
	void textWizardShowsCodeReportsRefusalAndPrintsInstructionsAtEndOfInput() throws Exception {
		SlipManager mgr = Fixtures.open(dir, 1234);
		File slip = Fixtures.unsignedSlip(new File(dir, "license.slip"), "e.pt=10\np0.s.productid=1234\n"
				+ "p0.s.productsku=10\np0.s.termtype=0\np0.s.serialno=1234-000010-ABCDEF-0001\n");
		String out = run(slip.getPath() + "\n", () -> mgr.launchTextWizard(1234, -1));

		String instructions = mgr.getTextWizardInstructions(80);
		assertTrue(instructions.contains(Integer.toString(mgr.getRegistrationKey())), instructions);
		for (String line : instructions.split("\n")) {
			assertTrue(line.length() <= 80 || line.indexOf(' ') < 0, line);
		}
		String flat = out.replaceAll("\\s+", " ");
		String once = instructions.replaceAll("\\s+", " ");
		int refusal = flat.indexOf(new SlipException(7003).getMessage());
		assertTrue(refusal >= 0, out);
		assertTrue(flat.indexOf(once) > refusal, out);
		assertEquals(flat.indexOf(once), flat.lastIndexOf(once), out);
		assertTrue(mgr.getProductInfoSet().length == 0);
	}

	@Test
	void askTakesDefaultOnEmptyAnswerAndAsksRequiredQuestionAgain() {
		SlipManager mgr = new SlipManager();
		boolean[] answer = new boolean[1];
		run("\n", () -> answer[0] = mgr.askTextWizardQuestion("Send usage data?", "yes", "Privacy", Boolean.FALSE));
		assertTrue(answer[0]);
		String out = run("\n\nno\n", () -> answer[0] = mgr.askTextWizardQuestion("Accept?", "yes", "Terms", Boolean.TRUE));
		assertFalse(answer[0]);
		assertEquals(3, out.split("Accept\\?", -1).length - 1, out);
	}

	private static String run(String input, Runnable call) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buffer, true));
			call.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString();
	}
}
