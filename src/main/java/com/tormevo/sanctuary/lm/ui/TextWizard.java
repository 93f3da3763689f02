package com.tormevo.sanctuary.lm.ui;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Text-mode registration on System.in and System.out, for machines without a display.
 */
public class TextWizard {

	private static final int LINE_WIDTH = 80;

	/**
	 * The stream the reader wraps is remembered, so that a replaced System.in gets a new reader.
	 */
	private static InputStream source;
	private static BufferedReader reader;

	/**
	 * Asks for activation files until one is imported (true), or until an empty answer or the
	 * end of input (false); the caller then shows the instructions.
	 */
	public static boolean launch(SanctLicenseManager mgr, int productId, int skuId, int httpPort) {
		PrintStream out = System.out;
		while (true) {
			out.println();
			out.print(Messages.getString("TextWizard.AskFile"));
			out.flush();
			String path = readLine();
			// Both the end of input (null) and a blank answer end the wizard.
			if (path == null || path.trim().length() == 0) {
				out.println();
				return false;
			}
			File file = new File(path.trim());
			try {
				// synch follows the import so that the license store is written. A failure in
				// either shows the message, and the question is asked again.
				mgr.importSlip(file, false);
				mgr.synch();
				out.println(Messages.getString("TextWizard.Imported"));
				return true;
			} catch (SanctException e) {
				out.println(formatInstructions(MessageFormat.format(Messages.getString("TextWizard.ImportFailed"),
						new Object[] { e.getMessage() }), LINE_WIDTH));
			}
		}
	}

	/**
	 * The registration code and the ways to register with it.
	 */
	public static String buildInstructions(SanctLicenseManager mgr) {
		// Only the session code of this state is used, so no calling product is needed.
		int key = new SanctuaryState(mgr, null).getSessionCode();
		return MessageFormat.format(Messages.getString("TextWizard.Instructions"), new Object[] {
				Integer.toString(key), RegistrationDialog.ACTIVATION_URL + key, RegistrationDialog.SUPPORT_URL });
	}

	/**
	 * Wraps each line of the text at word boundaries so that no line is longer than width; a
	 * word longer than width stands alone on its line. A width below 1 leaves the text as it is.
	 */
	public static String formatInstructions(String text, int width) {
		if (text == null || width < 1) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		// The limit of -1 keeps trailing empty strings, so blank lines survive; "a\n\nb" gives
		// three lines.
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				result.append('\n');
			}
			// A blank line splits to [""], which the length check below skips, so it stays an
			// empty line.
			String[] words = lines[i].trim().split("\\s+");
			int lineLength = 0;
			for (int j = 0; j < words.length; j++) {
				if (words[j].length() == 0) {
					continue;
				}
				// With width 10, "aaaa bbbb cc" keeps "aaaa bbbb" (9) together, then 9 + 1 + 2 =
				// 12 > 10 puts "cc" on a new line.
				if (lineLength > 0 && lineLength + 1 + words[j].length() > width) {
					result.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					result.append(' ');
					lineLength++;
				}
				result.append(words[j]);
				lineLength += words[j].length();
			}
		}
		return result.toString();
	}

	/**
	 * A yes/no question. An empty answer takes the default, except for a required question,
	 * which is asked again, as is an answer that is neither yes nor no. At the end of input the
	 * default is taken.
	 */
	public static boolean ask(String question, String defaultVal, String groupName, Boolean isRequired) {
		boolean required = isRequired != null && isRequired.booleanValue();
		boolean hasDefault = defaultVal != null && defaultVal.trim().length() > 0;
		PrintStream out = System.out;
		if (groupName != null && groupName.length() > 0) {
			out.println(groupName);
		}
		while (true) {
			out.print(question);
			out.print(hasDefault
					? MessageFormat.format(Messages.getString("TextWizard.YesNoDefault"), new Object[] { defaultVal.trim() })
					: Messages.getString("TextWizard.YesNo"));
			out.flush();
			String answer = readLine();
			// At the end of input even a required question takes the default, so the loop cannot
			// spin forever.
			if (answer == null) {
				out.println();
				// isYes(null) is false, so with no default the answer is no.
				return isYes(defaultVal);
			}
			answer = answer.trim();
			if (answer.length() == 0) {
				if (!required) {
					return isYes(defaultVal);
				}
			} else if (isYes(answer)) {
				return true;
			} else if (isNo(answer)) {
				return false;
			}
			// Reached for a blank answer to a required question and for an answer that is neither
			// yes nor no.
			out.println(Messages.getString("TextWizard.AnswerYesNo"));
		}
	}

	private static boolean isYes(String answer) {
		return answer != null && (answer.trim().equalsIgnoreCase(Messages.getString("TextWizard.Yes"))
				|| answer.trim().equalsIgnoreCase(Messages.getString("TextWizard.Y")));
	}

	private static boolean isNo(String answer) {
		// The answer must be non-null and already trimmed; ask only passes it in that form.
		return answer.equalsIgnoreCase(Messages.getString("TextWizard.No"))
				|| answer.equalsIgnoreCase(Messages.getString("TextWizard.N"));
	}

	/**
	 * One reader for as long as System.in stays the same stream, so that no typed-ahead line is
	 * lost between questions.
	 */
	private static synchronized String readLine() {
		if (reader == null || source != System.in) {
			source = System.in;
			reader = new BufferedReader(new InputStreamReader(source));
		}
		try {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
