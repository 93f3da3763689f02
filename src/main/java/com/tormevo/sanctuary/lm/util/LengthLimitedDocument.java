package com.tormevo.sanctuary.lm.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most a given number of characters: input past the limit is cut
 * off.
 */
public class LengthLimitedDocument extends PlainDocument {

	private final int maxLength;

	public LengthLimitedDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) {
			return;
		}
		// Room is counted on the whole document. With a maximum of 10 and 8 characters held,
		// pasting "abcde" inserts "ab".
		int room = maxLength - getLength();
		// This also rejects every insert when maxLength is 0 or less.
		if (room <= 0) {
			return;
		}
		super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attr);
	}
}
