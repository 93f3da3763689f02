package com.tormevo.sanctuary.lm.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The message part of a confirmation that asks before a URL is opened: the question, then the URL
 * after its label. When copyable, the URL stands in a read-only field so that it can be copied.
 */
public class UrlConfirmDialog extends JPanel {

	public UrlConfirmDialog(String url, String question, String urlLabel, boolean copyable) {
		super(new BorderLayout(5, 5));
		add(new JLabel(question), BorderLayout.NORTH);
		add(new JLabel(urlLabel + ':'), BorderLayout.WEST);
		if (copyable) {
			JTextField field = new JTextField(url);
			field.setEditable(false);
			// Width is capped at 40 columns: a 100-character URL gets a 40-column field, a shorter
			// one fits exactly.
			field.setColumns(Math.min(url.length(), 40));
			// The caret at 0 shows the start of the URL, not its end.
			field.setCaretPosition(0);
			add(field, BorderLayout.CENTER);
		} else {
			add(new JLabel(url), BorderLayout.CENTER);
		}
	}
}
