package com.tormevo.sanctuary.lm.sui.pt;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The common base of the license manager's dialogs.
 */
public class BaseDialog extends JDialog {

	public BaseDialog(Frame owner, String title, boolean modal, boolean resizable) {
		// A null owner gives a dialog with Swing's hidden shared owner frame.
		super(owner, title, modal);
		setResizable(resizable);
	}
}
