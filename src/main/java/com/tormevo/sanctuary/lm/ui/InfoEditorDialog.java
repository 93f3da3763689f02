/*
 * Shows the licenses that the license manager reports in a read-only table and lets the user act
 * on the selected row. The constructor builds the widgets, fills the table from the manager,
 * preselects the row whose SKU matches the one given, then sizes the dialog and places it over the
 * parent. The products list and the table model are filled together in loadProducts, so a table
 * row index is also an index into products. Register, enable/disable and import each end by
 * reloading both through refresh, which reselects the product it is given. Button state follows
 * the selection through a list selection listener.
 */
package com.tormevo.sanctuary.lm.ui;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.lm.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog listing the licenses of a product (of all products when the product id is not
 * positive). The style holds the SanctLicenseManager.FEATURE_* flags that switch on its actions:
 * 1 Support, 2 Register..., 4 Enable/Disable of a temporary license, 8 Import add-on...
 */
public class InfoEditorDialog extends JDialog {

	private SanctLicenseManager licenseManager;
	private Frame parentFrame;
	/**
	 * A value of zero or below lists the licenses of every product; it is also the id passed to
	 * registration when no row is selected.
	 */
	private int productId;
	/**
	 * The row with this SKU is selected at start, and the SKU is used for registration when
	 * nothing is selected.
	 */
	private int skuId;
	private int httpPort;
	private int style;
	/**
	 * Kept in the same order as the table rows, so row i of the table shows products.get(i); only
	 * loadProducts fills both.
	 */
	private List<Product> products = new ArrayList<Product>();
	private DefaultTableModel tableModel;
	private JTable table;
	private JLabel statusLabel;
	private JButton registerButton;
	private JButton enableButton;
	private JButton addOnButton;
	private JButton supportButton;
	private JButton closeButton;

	public InfoEditorDialog(Frame parent, SanctLicenseManager mgr, int productId, int skuId,
			int httpPort, boolean modal, Image icon, int style) {
		super(parent, Messages.getString("InfoEditor.Title"), modal);
		this.parentFrame = parent;
		this.licenseManager = mgr;
		this.productId = productId;
		this.skuId = skuId;
		this.httpPort = httpPort;
		this.style = style;
		if (icon != null) {
			setIconImage(icon);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initComponents();
		loadProducts();
		selectSku();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Same rule as the registration dialog: null or empty selects the system look and feel.
	 */
	public static void applyLookAndFeel(String lnf) {
		RegistrationDialog.applyLookAndFeel(lnf);
	}

	private void initComponents() {
		getContentPane().setLayout(new BorderLayout(0, 6));
		tableModel = new DefaultTableModel(new Object[] {
				Messages.getString("InfoEditor.ColumnTitle"),
				Messages.getString("InfoEditor.ColumnSerial"),
				Messages.getString("InfoEditor.ColumnTerm"),
				Messages.getString("InfoEditor.ColumnDaysLeft"),
				Messages.getString("InfoEditor.ColumnActive") }, 0) {
			// Every cell is read-only, since the table only displays the products list.
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(tableModel);
		table.setName("licenses");
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each change of selection re-evaluates the enable button's state and label.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});
		// Preferred widths in pixels for the five columns, in header order; the array may not be
		// longer than the column count.
		int[] widths = { 220, 190, 110, 70, 60 };
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		JScrollPane scroller = new JScrollPane(table);
		scroller.setPreferredSize(new Dimension(680, 200));
		getContentPane().add(scroller, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		statusLabel = new JLabel(" ");
		statusLabel.setName("status");
		statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		south.add(statusLabel, BorderLayout.NORTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// One listener serves all buttons and dispatches on the event source, which works because
		// every button field is assigned before the dialog is shown.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == registerButton) {
					register();
				} else if (src == enableButton) {
					toggleEnabled();
				} else if (src == addOnButton) {
					importAddOn();
				} else if (src == supportButton) {
					openSupport();
				} else if (src == closeButton) {
					dispose();
				}
			}
		};
		// Each button is shown only when its flag is set in style; the close button passes 0 so it
		// is always visible.
		registerButton = addButton(buttons, "register", Messages.getString("InfoEditor.Register"),
				SanctLicenseManager.PERM_ENABLEMENT, listener);
		enableButton = addButton(buttons, "enable", Messages.getString("InfoEditor.Disable"),
				SanctLicenseManager.TEMP_ENABLEMENT, listener);
		addOnButton = addButton(buttons, "importAddOn", Messages.getString("InfoEditor.ImportAddOn"),
				SanctLicenseManager.ADDON_ENABLEMENT, listener);
		supportButton = addButton(buttons, "support", Messages.getString("InfoEditor.Support"),
				SanctLicenseManager.FEATURE_SPRT_POPUP, listener);
		closeButton = addButton(buttons, "close", Messages.getString("InfoEditor.Close"), 0, listener);
		// Pressing Enter in the dialog triggers Close.
		getRootPane().setDefaultButton(closeButton);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(south, BorderLayout.SOUTH);
	}

	/**
	 * A button whose feature flag is not in the style is not shown; flag 0 is always shown.
	 */
	private JButton addButton(JPanel panel, String name, String text, int feature, ActionListener listener) {
		JButton button = new JButton(text);
		button.setName(name);
		button.addActionListener(listener);
		// Hidden buttons are still created and added, so the listener and updateButtons can use
		// every button field without null checks; for example, a style holding only the Support
		// flag hides the other three action buttons.
		button.setVisible(feature == 0 || (style & feature) != 0);
		panel.add(button);
		return button;
	}

	private void loadProducts() {
		// Both are emptied first so that rows and products stay aligned by index.
		products.clear();
		tableModel.setRowCount(0);
		Product[] all = licenseManager.getProductInfoSet();
		// A null array from the manager leaves the table empty.
		for (int i = 0; all != null && i < all.length; i++) {
			if (productId <= 0 || all[i].getProductId() == productId) {
				products.add(all[i]);
				tableModel.addRow(rowOf(all[i]));
			}
		}
		updateButtons();
	}

	private Object[] rowOf(Product p) {
		String term = p.getTermTypeLabel();
		// When the product gives no term label, one is chosen by the first matching kind:
		// temporary, then trial, then permanent, otherwise limited.
		if (term == null || term.trim().length() == 0) {
			if (p.isTemporary()) {
				term = Messages.getString("InfoEditor.TermTemporary");
			} else if (p.isTrial()) {
				term = Messages.getString("InfoEditor.TermTrial");
			} else if (p.isPermanent()) {
				term = Messages.getString("InfoEditor.TermPermanent");
			} else {
				term = Messages.getString("InfoEditor.TermLimited");
			}
		}
		// A disabled temporary license shows its term wrapped in the Disabled message.
		if (p.isTemporary() && !p.isEnabled()) {
			term = MessageFormat.format(Messages.getString("InfoEditor.Disabled"), new Object[] { term });
		}
		int days = p.getDaysLeft();
		// Integer.MAX_VALUE marks a license without an end and is shown as Unlimited; any other
		// count, such as 12, is shown as its digits.
		String daysLeft = days == Integer.MAX_VALUE ? Messages.getString("InfoEditor.Unlimited") : Integer.toString(days);
		String active = Messages.getString(licenseManager.isActive(p) ? "InfoEditor.Yes" : "InfoEditor.No");
		return new Object[] { p.getTitle(), p.getSerialNo(), term, daysLeft, active };
	}

	private void selectSku() {
		// Only the first product with the requested SKU is selected; with no match nothing is
		// selected.
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i).getSkuId() == skuId) {
				table.setRowSelectionInterval(i, i);
				return;
			}
		}
	}

	private Product getSelectedProduct() {
		int row = table.getSelectedRow();
		// Null when no row is selected or the row lies outside the products list.
		return row < 0 || row >= products.size() ? null : products.get(row);
	}

	private void updateButtons() {
		Product p = getSelectedProduct();
		// Enable/Disable acts only on temporary licenses, so the button is greyed out for any
		// other selection or for none.
		boolean temporary = p != null && p.isTemporary();
		enableButton.setEnabled(temporary);
		// The label reads Enable when the selected temporary license is disabled, otherwise
		// Disable.
		enableButton.setText(Messages.getString(temporary && !p.isEnabled() ? "InfoEditor.Enable" : "InfoEditor.Disable"));
	}

	private void refresh(Product keep) {
		loadProducts();
		// indexOf relies on Product.equals; when the kept product is null or no longer listed, no
		// row is reselected after the reload.
		int row = products.indexOf(keep);
		if (row >= 0) {
			table.setRowSelectionInterval(row, row);
		}
	}

	private void register() {
		Product p = getSelectedProduct();
		// Without a selection, the dialog's own product id and SKU are registered.
		int id = p != null ? p.getProductId() : productId;
		int sku = p != null ? p.getSkuId() : skuId;
		RegistrationDialog reg = new RegistrationDialog(licenseManager, parentFrame, id, sku, httpPort, false);
		reg.setVisible(true);
		// The list is reloaded right after setVisible returns, with the previously selected
		// product reselected.
		refresh(p);
	}

	private void toggleEnabled() {
		Product p = getSelectedProduct();
		if (p == null || !p.isTemporary()) {
			return;
		}
		// The flag is flipped on the product first and synch then writes it through the manager;
		// if synch fails its message is shown, and the table is reloaded either way.
		p.setEnabled(!p.isEnabled());
		try {
			licenseManager.synch();
			statusLabel.setText(Messages.getString(p.isEnabled() ? "InfoEditor.EnabledMessage" : "InfoEditor.DisabledMessage"));
		} catch (SanctException e) {
			statusLabel.setText(e.getMessage());
		}
		refresh(p);
	}

	private void importAddOn() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Messages.getString("InfoEditor.ImportAddOnTitle"));
		// Directories stay listed so the user can navigate; files are offered by extension only,
		// compared in lower case.
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				return f.isDirectory() || name.endsWith(".slip") || name.endsWith(".txt") || name.endsWith(".eml");
			}

			public String getDescription() {
				return Messages.getString("InfoEditor.AddOnFileTypes");
			}
		});
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			// A false result means the file held no add-on and is reported by file name, while an
			// exception reports the manager's message.
			if (licenseManager.importAddOn(file)) {
				statusLabel.setText(Messages.getString("InfoEditor.AddOnImported"));
			} else {
				statusLabel.setText(MessageFormat.format(Messages.getString("InfoEditor.NoAddOn"), new Object[] { file.getName() }));
			}
		} catch (SanctException e) {
			statusLabel.setText(MessageFormat.format(Messages.getString("InfoEditor.AddOnFailed"), new Object[] { e.getMessage() }));
		}
		// Reselects whichever product was selected before the import.
		refresh(getSelectedProduct());
	}

	private void openSupport() {
		try {
			// A failure to start the browser is shown in the status line instead of being thrown.
			BrowserLauncher.openURL(RegistrationDialog.SUPPORT_URL);
		} catch (IOException e) {
			statusLabel.setText(Messages.getString("InfoEditor.BrowserFailed"));
		}
	}
}
