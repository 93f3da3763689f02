/*
 * Runs a modal Swing dialog that licenses a product in one of two ways: online registration with a
 * serial number and an account login and password, or import of a local activation file. Every
 * edit to the serial, login, password or path field, and every radio switch, runs ValidationTask
 * on the spot; it sets the status label, state.saveData and whether the action button is enabled.
 * The action button's caption decides what a click does: "Register" hands a RegistrationTask to a
 * TaskRunner, "Import" hands it an ImportTask, and "Finish" synchs the licence manager and closes.
 * The tasks, the listeners and the link handling share the SanctuaryState, selectedFile, the
 * linkTargets map and the widgets held in fields.
 */
package com.tormevo.sanctuary.lm.ui;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.Registrant;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.logging.RegistrationLog;
import com.tormevo.sanctuary.lm.mgr.Serial;
import com.tormevo.sanctuary.lm.sui.pt.BaseDialog;
import com.tormevo.sanctuary.lm.util.BrowserLauncher;
import com.tormevo.sanctuary.lm.util.LengthLimitedDocument;
import com.tormevo.sanctuary.lm.util.TaskRunner;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * The dialog owns a single SanctuaryState, built in the constructor, and feeds it from the form.
 * The action button's text drives a small state machine: Register or Import until a task reports
 * success, and then Finish.
 */
public class RegistrationDialog extends BaseDialog
{

    /**
     * Checks the active form. validateInput creates a fresh instance for every check, so valid and
     * errorMessage always start as false and null. Its result reaches the user only through
     * onFinish.
     */
    private class ValidationTask
        implements BackgroundTask
    {

        /**
         * Outcome of the current check. onFinish copies it into state.saveData and into the action
         * button's enabled flag.
         */
        private boolean valid;
        /**
         * Message shown in red when the check fails. A null value leaves the status label empty.
         */
        private String errorMessage;

        /**
         * Takes the online branch or the activation branch depending on which radio is selected.
         * If neither radio is selected, both fields keep their defaults, so onFinish clears the
         * label and disables the button.
         */
        public void doInBackground()
        {
            if(onlineRadio.isSelected())
            {
                String serial = serialField.getText();
                // The serial must have exactly SERIAL_LENGTH (23) characters. A 22-character entry
                // takes the else branch below. The serial field's document is built with the same
                // limit.
                valid = serial.length() == SERIAL_LENGTH;
                if(valid)
                {
                    // Only an existing-product registration needs the serial to belong to the
                    // calling product; for a new registration a mismatch does not change valid.
                    boolean productMatch = state.isSerialForProduct(serial);
                    if(!newRegistration && !productMatch)
                        valid = false;
                    // The serial status code held by state picks the message. Code 0 clears the
                    // message and sets valid to true, and every code not listed falls back to the
                    // InternalError text.
                    if(errorMessage == null)
                        switch(state.getSerialStatus(serial))
                        {
                        case 0:
                            errorMessage = null;
                            valid = true;
                            break;

                        case 5:
                            errorMessage = Messages.getString("ERROR_INVALID_SERIAL");
                            break;

                        case 7:
                            errorMessage = Messages.getString("ERROR_ALREADY_REG");
                            break;

                        case 8:
                            errorMessage = Messages.getString("ERROR_MISSING_DATA");
                            break;

                        default:
                            errorMessage = Messages.getString("InternalError");
                            break;
                        }
                    if(valid)
                    {
                        // Once the serial passes, the trial-days text and the web-registration
                        // link target are refreshed from the current serial before the account
                        // fields are checked.
                        updateTrialMessage();
                        updateWebRegistrationUrl();
                        // Trimming means a login made only of spaces counts as empty.
                        valid = !"".equals(loginField.getText().trim());
                        if(!valid)
                            errorMessage = "Please specify a valid Developer Network Account login name or email.";
                        else
                        {
                            // Counts the characters of the password: "abc" (3) fails and "abcd"
                            // (4) passes. The field's document caps it at MAX_FIELD_LENGTH.
                            valid = passwordField.getPassword().length >= 4;
                            if(!valid)
                                errorMessage = "Please specify your Developer Network (DN) password.DN Passwords consist of four or more characters.";
                        }
                    }
                } else
                {
                    errorMessage = "Please specify a valid serial number to register your Acme product";
                }
            } else
            if(activationRadio.isSelected())
            {
                // The activation branch checks only that the path is not blank, that the file
                // exists and that its name has an accepted form; it does not read the contents.
                String path = pathField.getText();
                valid = !"".equals(path.trim());
                if(valid)
                {
                    File file = new File(path);
                    if(file.exists())
                    {
                        // A name is accepted when it ends in ".slip", or when it starts with "reg"
                        // and ends in ".txt". The test is case-sensitive: "reg01.txt" and "a.slip"
                        // pass, but "REG01.TXT" and "license.txt" fail.
                        if(!file.getName().endsWith(SLIP_EXTENSION) && (!file.getName().startsWith(REG_PREFIX) || !file.getName().endsWith(TXT_EXTENSION)))
                        {
                            errorMessage = "Invalid activation file: activation files must either be .slip or reg*.txt files.";
                            selectedFile = null;
                            valid = false;
                        } else
                        {
                            // ImportTask imports selectedFile, so the file that last passed this
                            // check is the one that gets imported.
                            selectedFile = file;
                            valid = true;
                        }
                    } else
                    {
                        errorMessage = "The file specified does not exist or cannot be located on the file-system.";
                        selectedFile = null;
                        valid = false;
                    }
                } else
                {
                    errorMessage = "Please specify a valid activation file (*.slip or reg*.txt).";
                }
            }
        }

        public void onStart()
        {
        }

        /**
         * The label turns red and shows the message only when the check failed and a message
         * exists; in every other case it is cleared. The action button is enabled exactly when
         * valid is true, so Register or Import can only run on input that passed.
         */
        public void onFinish()
        {
            if(errorMessage != null && !valid)
            {
                errorLabel.setForeground(Color.RED);
                errorLabel.setText(HTML_OPEN + errorMessage + HTML_CLOSE);
            } else
            {
                errorLabel.setText("");
            }
            state.saveData = valid;
            actionButton.setEnabled(valid);
        }
    }

    /**
     * Imports the file chosen in the activation panel into state. The message it builds becomes
     * the status text, and on success the action button becomes Finish.
     */
    private class ImportTask
        implements BackgroundTask
    {

        private String message;
        private boolean imported;

        /**
         * Imports selectedFile first. A new registration then also imports all add-ons. An
         * existing-product registration then checks that the host product became registered and,
         * if it did not, reports a mismatch.
         */
        public void doInBackground()
        {
            try
            {
                state.importSlip(selectedFile);
                if(newRegistration)
                    licenseManager.importAllAddOns();
                if(!newRegistration && !state.isHostProductRegistered())
                {
                    String product = state.getHostProductName();
                    // If there is no host product name, the generic ThisProduct text fills the {0}
                    // slot of ImportMismatchMessage instead.
                    if(product == null || product.equals(""))
                        product = Messages.getString("ThisProduct");
                    message = MessageFormat.format(Messages.getString("ImportMismatchMessage"), new Object[] {
                        product
                    });
                    RegistrationLog.warn("Activation file import failed: " + message);
                }
            }
            catch(SanctException e1)
            {
                message = Messages.getString("ImportFailed");
                // Appends the exception's own text to the ImportFailed prefix. When that text is
                // null, the corrupted-licence message is appended instead.
                message = message + (e1.getMessage() != null ? e1.getMessage() : Messages.getString("ImportFailedCorruptedLicenseKey"));
                RegistrationLog.error("Activation file import failed: " + message);
            }
            // A message that is still null means neither the mismatch check nor an exception set
            // one, which counts as success. Setting saveData lets finishRegistration synch the
            // licence manager later.
            if(message == null)
            {
                RegistrationLog.info("Successfully imported license file.");
                message = "Successfully imported license file.";
                state.saveData = true;
                imported = true;
            }
        }

        /**
         * Shows an indeterminate progress bar and disables every child of both panels, radios
         * included, plus the action button. Neither the method nor the input can change while the
         * import runs.
         */
        public void onStart()
        {
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
            setChildrenEnabled(onlinePanel, null, false);
            setChildrenEnabled(activationPanel, null, false);
            actionButton.setEnabled(false);
        }

        /**
         * The panels are re-enabled as a radio switch leaves them, and the action button is
         * enabled again whether or not the import worked.
         */
        public void onFinish()
        {
            progressBar.setIndeterminate(false);
            progressBar.setVisible(false);
            setChildrenEnabled(onlinePanel, null, true);
            setChildrenEnabled(activationPanel, null, true);
            disableInactivePanel();
            actionButton.setEnabled(true);
            // Only a successful import turns the text black and the button into Finish. A failure
            // keeps the caption, so the user can retry, and the label keeps whatever colour it had
            // last.
            if(imported)
            {
                errorLabel.setForeground(Color.BLACK);
                actionButton.setText(FINISH_LABEL);
            }
            // Wrapping in html tags lets the JLabel render the message as HTML, so long text can
            // wrap.
            errorLabel.setText(HTML_OPEN + message + HTML_CLOSE);
        }
    }

    /**
     * Sends the online form to state.doRegister and turns the result into the status text.
     */
    private class RegistrationTask
        implements BackgroundTask
    {

        private String resultMessage;

        public void doInBackground()
        {
            try
            {
                // Waits 1.5 seconds before registering. An interrupt only cuts the wait short, and
                // registration still goes ahead.
                Thread.sleep(1500L);
            }
            catch(InterruptedException interruptedexception) { }
            // Fetches the registrant, writes the login into both the "uid" and "em" keys and the
            // password into "pw" as a String, then stores the registrant back into state before
            // registering.
            Registrant user = state.getUserInfo();
            user.setValue("uid", loginField.getText());
            user.setValue("em", loginField.getText());
            user.setValue("pw", new String(passwordField.getPassword()));
            state.setUserInfo(user);
            state.setExistingMember(true);
            // Records METHOD_ONLINE (1) and the serial typed in the field, so that doRegister
            // works from the current form values.
            state.setRegistrationMethod(METHOD_ONLINE);
            state.setUnregisteredSerial(serialField.getText());
            resultMessage = "";
            boolean lastOperationSucceeded = state.doRegister();
            if(lastOperationSucceeded)
            {
                resultMessage = SUCCESS_MESSAGE;
                // On success, each entry of importedSlips is appended after SUCCESS_MESSAGE,
                // followed by a newline. For example, entries "a" and "b" give SUCCESS_MESSAGE +
                // "a\nb\n".
                for(int i = 0; i < state.importedSlips.size(); i++)
                    resultMessage = resultMessage + (String)state.importedSlips.elementAt(i) + '\n';

            } else
            {
                // On failure, state's last error text becomes the message and state.registered is
                // reset to false.
                resultMessage = state.getLastError();
                state.registered = false;
            }
        }

        public void onStart()
        {
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
            setChildrenEnabled(onlinePanel, null, false);
            setChildrenEnabled(activationPanel, null, false);
            actionButton.setEnabled(false);
        }

        /**
         * Undoes onStart and then disables the inactive panel again. It decides success from
         * state.getLastErrorCode() being 0, not from the boolean that doRegister returned.
         */
        public void onFinish()
        {
            progressBar.setIndeterminate(false);
            progressBar.setVisible(false);
            setChildrenEnabled(onlinePanel, null, true);
            setChildrenEnabled(activationPanel, null, true);
            disableInactivePanel();
            actionButton.setEnabled(true);
            if(state.getLastErrorCode() == 0)
            {
                errorLabel.setForeground(Color.BLACK);
                actionButton.setText(FINISH_LABEL);
            }
            errorLabel.setText(HTML_OPEN + resultMessage + HTML_CLOSE);
        }
    }


    /**
     * Holds the path typed in, or filled in by browseForFile, for the activation file. It has no
     * length cap.
     */
    private JTextField pathField;
    private JPasswordField passwordField;
    private JTextField loginField;
    /**
     * Read-only field showing state's session code; updateSessionCode fills it.
     */
    private JTextField sessionCodeField;
    private JTextField serialField;
    private JProgressBar progressBar;
    private JLabel webRegistrationLink;
    private JPanel activationPanel;
    private JPanel onlinePanel;
    private JButton cancelButton;
    private JButton actionButton;
    private JRadioButton onlineRadio;
    private JRadioButton activationRadio;
    private JButton browseButton;
    /**
     * Shows the trial-days text that updateTrialMessage writes.
     */
    private JLabel daysLabel;
    /**
     * The one status line in the header, shared by validation, import and registration results.
     * Its colour marks errors in red and successes in black.
     */
    private JLabel errorLabel;
    private JLabel createAccountLink;
    private JLabel forgotPasswordLink;
    private JLabel supportLink;
    private JLabel privacyLink;
    private ActionListener actionListener;
    private DocumentListener documentListener;
    private MouseListener mouseListener;
    /**
     * Stays null when the constructor gets a null manager; updateSessionCode and buildHeader check
     * for that.
     */
    private SanctuaryState state;
    private SanctLicenseManager licenseManager;
    /**
     * True when the dialog serves a new registration. It selects the SanctuaryState constructor,
     * the add-on import and whether trial text is shown.
     */
    private boolean newRegistration;
    /**
     * Set by browseForFile and by validation. It is null after a failed activation check, and
     * ImportTask reads it.
     */
    private File selectedFile;
    private String selectedPath;
    /**
     * Set from the "os.name" property in initComponents; it decides the order of the two buttons.
     */
    private boolean isMac;
    private static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    private static final Cursor textCursor = new Cursor(Cursor.TEXT_CURSOR);
    private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    /**
     * Length cap for the login and password documents.
     */
    private static final int MAX_FIELD_LENGTH = 40;
    private static final int SERIAL_LENGTH = 23;
    /**
     * The three captions act as states. The action listener compares the button text with them to
     * pick Register, Import or Finish, so the text must match these constants exactly.
     */
    private static final String REGISTER_LABEL = "Register";
    private static final String IMPORT_LABEL = "Import";
    private static final String FINISH_LABEL = "Finish";
    /**
     * Passed to state.setRegistrationMethod by RegistrationTask.
     */
    public static final int METHOD_ONLINE = 1;
    public static final int METHOD_ACTIVATION = 2;
    public static final String NEW_ACCOUNT_URL = "https://members.initech.example/newuser.aspx?returnurl=/Default.aspx";
    public static final String MEMBERS_URL = "https://members.initech.example";
    public static final String VERIFY_EMAIL_URL = "https://reg.initech.example/srs6/verify_email.jsp";
    public static final String ACTIVATION_URL = "https://reg.initech.example/srs6/activation.do?x=1&key=";
    public static final String SUPPORT_URL = "http://support.initech.example";
    public static final String PRIVACY_URL = "http://www.initech.example/about/privacy";
    /**
     * Used with SERIAL_PARAM when updateWebRegistrationUrl builds the query string.
     */
    public static final String QUERY_SEPARATOR = "?";
    public static final String SERIAL_PARAM = "serial=";
    public static final String CREATE_ACCOUNT_TEXT = "I need to create a Developer Network (DN) Account";
    public static final String FORGOT_PASSWORD_TEXT = "I have a Developer Network (DN) account, but I've lost my password";
    public static final String WEB_REGISTRATION_TEXT = "Trouble Connecting? Try Web Registration";
    public static final String PRIVACY_TEXT = "Privacy";
    public static final String SUPPORT_TEXT = "Support";
    /**
     * Label text is wrapped in these tags so Swing renders it as HTML. The wrapped text is also
     * the key in linkTargets.
     */
    public static final String HTML_OPEN = "<html>";
    public static final String HTML_CLOSE = "</html>";
    public static final String UNDERLINE_OPEN = "<u>";
    public static final String UNDERLINE_CLOSE = "</u>";
    /**
     * Maps a link label's full text, tags included, to the URL it opens. mouseClicked looks labels
     * up by getText, so changing a label's text after mapLinkTargets breaks its link.
     */
    private final HashMap<String, String> linkTargets = new HashMap<String, String>();
    /**
     * Assigned in the static block at the end of the class, from the message bundle.
     */
    private static final String SUCCESS_MESSAGE;
    /**
     * Filled with the number of days as {0}. For example, 12 gives "...You have 12 days to
     * continue...".
     */
    private static final MessageFormat DAYS_REMAINING_FORMAT = new MessageFormat("Register at a later time by clicking Cancel. You have {0} days to continue using the product without completing registration.");
    private static final MessageFormat TITLE_FORMAT = new MessageFormat("{0} License Registration");
    public static final String SLIP_EXTENSION = ".slip";
    public static final String REG_PREFIX = "reg";
    public static final String TXT_EXTENSION = ".txt";
    /**
     * The dialog's size (450 by 625). setSize runs before the panels are built, so the getWidth
     * calls made while building return 450.
     */
    private static final Dimension FRAME_SIZE = new Dimension(450, 625);
    private static final Dimension PANEL_SIZE = new Dimension(400, 450);



    /**
     * Delegates with no serials, so the serial field starts empty.
     */
    public RegistrationDialog(SanctLicenseManager mgr, Frame parentFrame, int parentId, int parentSkuId, int httpPort, boolean forNewRegistration)
    {
        this(mgr, parentFrame, parentId, parentSkuId, httpPort, forNewRegistration, null);
    }

    /**
     * serials may be null or empty. When present, the first serial prefills the serial field.
     */
    public RegistrationDialog(SanctLicenseManager mgr, Frame parentFrame, int parentId, int parentSkuId, int httpPort, boolean forNewRegistration, SerialNumber serials[])
    {
        // The true argument makes the dialog modal.
        super(parentFrame, "Acme Product Registration", true, false);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // With a null manager, licenseManager and state stay null. The widgets are still built,
        // but the session code and title are left blank.
        if(mgr != null)
        {
            licenseManager = mgr;
            if(forNewRegistration)
                state = new SanctuaryState(mgr, serials);
            else
                state = new SanctuaryState(mgr, parentId, parentSkuId, serials);
        }
        // Must be set before initComponents, because updateTrialMessage reads it during
        // construction.
        newRegistration = forNewRegistration;
        initComponents();
        // Setting the text fires the serial field's document listener, so a supplied serial is
        // validated at once and can enable the action button.
        if(serials != null && serials.length > 0)
            serialField.setText(serials[0].getSerial());
    }

    /**
     * A null or empty name falls back to the platform's system look and feel. Any failure to apply
     * it is ignored, and the current look and feel stays.
     */
    public static void applyLookAndFeel(String lnf)
    {
        if(lnf == null || lnf.equals(""))
            lnf = UIManager.getSystemLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(lnf);
        }
        catch(Exception exception) { }
    }

    /**
     * The window is closed only through dispose below.
     */
    public void closeDialog()
    {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // canClose always returns true here, so dispose runs on every call.
        if(canClose())
            dispose();
    }

    /**
     * Reflects the last validation or import outcome. Callers use it to learn whether licence data
     * should be kept.
     */
    public boolean isSaveData()
    {
        return state.saveData;
    }

    /**
     * Synchs only when a manager exists and saveData is set. Any exception from the synch is
     * swallowed, so the log is still flushed.
     */
    public void finishRegistration()
    {
        try
        {
            if(licenseManager != null && state.saveData)
                licenseManager.synch();
        }
        catch(Exception exception) { }
        flushLog();
    }

    /**
     * The listeners must be created before the build methods, because those methods attach the
     * listener fields; created later, the fields would still be null and nothing would be
     * attached. mapLinkTargets must follow the builders, because it reads the link labels' text.
     */
    private void initComponents()
    {
        // Lower-casing the name makes the "mac os" match case-insensitive.
        isMac = System.getProperty("os.name").toLowerCase().indexOf("mac os") > -1;
        initializeLogging();
        setSize(FRAME_SIZE);
        getContentPane().setLayout(new GridBagLayout());
        createActionListener();
        createDocumentListener();
        createMouseListener();
        buildHeader();
        GridBagLayout layout = new GridBagLayout();
        JPanel propertiesPanel = new JPanel();
        propertiesPanel.setPreferredSize(PANEL_SIZE);
        JScrollPane propertiesScroller = new JScrollPane(propertiesPanel);
        propertiesPanel.setLayout(layout);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints4.weightx = 0.5D;
        gridBagConstraints4.weighty = 0.5D;
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        getContentPane().add(propertiesScroller, gridBagConstraints4);
        JLabel registerLabel = new JLabel();
        registerLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        registerLabel.setText("Select one of the following:");
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.ipady = 5;
        gridBagConstraints6.insets = new Insets(1, 10, 0, 30);
        propertiesPanel.add(registerLabel, gridBagConstraints6);
        ButtonGroup radioGroup = new ButtonGroup();
        buildOnlinePanel(propertiesPanel, radioGroup);
        buildActivationPanel(propertiesPanel, radioGroup);
        buildFooter(propertiesPanel);
        buildButtons();
        mapLinkTargets();
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt)
            {
                RegistrationDialog.this.closeDialog();
            }

        });
        // Starts with the online panel active and the activation panel disabled, except for its
        // radio, which stays usable.
        switchPanels(onlinePanel, activationPanel, activationRadio);
        updateSessionCode();
        updateTrialMessage();
    }

    /**
     * Fills the default targets. updateWebRegistrationUrl later replaces the web-registration
     * entry with a serial-specific URL.
     */
    private void mapLinkTargets()
    {
        linkTargets.put(createAccountLink.getText(), NEW_ACCOUNT_URL);
        linkTargets.put(forgotPasswordLink.getText(), MEMBERS_URL);
        linkTargets.put(webRegistrationLink.getText(), ACTIVATION_URL);
        linkTargets.put(supportLink.getText(), SUPPORT_URL);
        linkTargets.put(privacyLink.getText(), PRIVACY_URL);
    }

    /**
     * Lays out the online form in grid rows inside propertiesPanel: radio, serial, session code,
     * trial text, separator and heading, login, password, then the three links. The online radio
     * starts selected.
     */
    private void buildOnlinePanel(JPanel propertiesPanel, ButtonGroup radioGroup)
    {
        onlinePanel = new JPanel();
        onlinePanel.setAutoscrolls(true);
        onlinePanel.setLayout(new GridBagLayout());
        onlinePanel.setBorder(new LineBorder(Color.GRAY, 1, true));
        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints26.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 3;
        gridBagConstraints26.insets = new Insets(6, 10, 0, 10);
        propertiesPanel.add(onlinePanel, gridBagConstraints26);
        onlineRadio = new JRadioButton();
        onlineRadio.setMnemonic('o');
        onlineRadio.setFont(new Font("Arial", Font.PLAIN, 11));
        onlineRadio.setText("Register using online registration.");
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints27.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints27.gridx = 0;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.gridwidth = 3;
        gridBagConstraints27.ipadx = 240;
        gridBagConstraints27.ipady = 2;
        gridBagConstraints27.insets = new Insets(8, 10, 0, 7);
        onlinePanel.add(onlineRadio, gridBagConstraints27);
        radioGroup.add(onlineRadio);
        onlineRadio.setSelected(true);
        onlineRadio.addActionListener(actionListener);
        JLabel serialLabel = new JLabel();
        serialLabel.setFont(new Font("", Font.PLAIN, 11));
        serialLabel.setText("Serial Number:");
        GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
        gridBagConstraints28.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints28.weightx = 0.0D;
        gridBagConstraints28.gridx = 0;
        gridBagConstraints28.gridy = 1;
        gridBagConstraints28.gridwidth = 2;
        gridBagConstraints28.ipadx = 44;
        gridBagConstraints28.ipady = 1;
        gridBagConstraints28.insets = new Insets(10, 20, 0, 0);
        onlinePanel.add(serialLabel, gridBagConstraints28);
        serialField = new JTextField();
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints30.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints30.weightx = 0.5D;
        gridBagConstraints30.gridx = 2;
        gridBagConstraints30.gridy = 1;
        gridBagConstraints30.ipadx = 300;
        gridBagConstraints30.insets = new Insets(5, 0, 0, 10);
        onlinePanel.add(serialField, gridBagConstraints30);
        // Limits the serial to SERIAL_LENGTH characters, the same length ValidationTask requires.
        serialField.setDocument(new LengthLimitedDocument(SERIAL_LENGTH));
        // Each edit to the serial revalidates the form.
        serialField.getDocument().addDocumentListener(documentListener);
        serialField.addMouseListener(mouseListener);
        JLabel sessionCodeLabel = new JLabel();
        sessionCodeLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        sessionCodeLabel.setText("Registration Code:");
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints36.gridx = 0;
        gridBagConstraints36.gridy = 2;
        gridBagConstraints36.gridwidth = 2;
        gridBagConstraints36.ipadx = 26;
        gridBagConstraints36.ipady = 2;
        gridBagConstraints36.insets = new Insets(5, 20, 1, 0);
        onlinePanel.add(sessionCodeLabel, gridBagConstraints36);
        sessionCodeField = new JTextField();
        // Read-only: the value comes from state, not from the user.
        sessionCodeField.setEditable(false);
        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints37.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints37.weightx = 0.5D;
        gridBagConstraints37.gridx = 2;
        gridBagConstraints37.gridy = 2;
        gridBagConstraints37.ipadx = 300;
        gridBagConstraints37.insets = new Insets(5, 0, 0, 10);
        onlinePanel.add(sessionCodeField, gridBagConstraints37);
        sessionCodeField.addMouseListener(mouseListener);
        daysLabel = new JLabel();
        daysLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
        gridBagConstraints41.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints41.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints41.weightx = 0.5D;
        gridBagConstraints41.gridx = 0;
        gridBagConstraints41.gridy = 3;
        gridBagConstraints41.gridwidth = 3;
        gridBagConstraints41.ipadx = 413;
        gridBagConstraints41.ipady = 14;
        gridBagConstraints41.insets = new Insets(5, 19, 0, 7);
        onlinePanel.add(daysLabel, gridBagConstraints41);
        JSeparator separatorLeft = new JSeparator();
        GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
        gridBagConstraints42.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints42.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints42.weightx = 0.5D;
        gridBagConstraints42.gridx = 0;
        gridBagConstraints42.gridy = 4;
        gridBagConstraints42.gridwidth = 3;
        gridBagConstraints42.ipadx = 426;
        gridBagConstraints42.ipady = 18;
        gridBagConstraints42.insets = new Insets(6, 8, 8, 8);
        onlinePanel.add(separatorLeft, gridBagConstraints42);
        JLabel detailsLabel = new JLabel();
        GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
        gridBagConstraints44.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints44.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints44.weightx = 0.5D;
        gridBagConstraints44.gridx = 0;
        gridBagConstraints44.gridy = 4;
        gridBagConstraints44.gridwidth = 3;
        gridBagConstraints44.ipadx = 188;
        gridBagConstraints44.ipady = 2;
        gridBagConstraints44.insets = new Insets(18, 10, 0, 17);
        onlinePanel.add(detailsLabel, gridBagConstraints44);
        detailsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        detailsLabel.setText("Acme Developer Network Account Details:");
        JLabel accountLabel = new JLabel();
        accountLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        accountLabel.setText("Login or Email:");
        GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
        gridBagConstraints46.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints46.gridx = 0;
        gridBagConstraints46.gridy = 5;
        gridBagConstraints46.ipadx = 35;
        gridBagConstraints46.ipady = 2;
        gridBagConstraints46.insets = new Insets(5, 20, 0, 0);
        onlinePanel.add(accountLabel, gridBagConstraints46);
        loginField = new JTextField();
        GridBagConstraints gridBagConstraints48 = new GridBagConstraints();
        gridBagConstraints48.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints48.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints48.weightx = 0.5D;
        gridBagConstraints48.gridx = 1;
        gridBagConstraints48.gridy = 5;
        gridBagConstraints48.gridwidth = 2;
        gridBagConstraints48.ipadx = 300;
        gridBagConstraints48.insets = new Insets(5, 0, 0, 10);
        onlinePanel.add(loginField, gridBagConstraints48);
        // The same cap applies to the password field.
        loginField.setDocument(new LengthLimitedDocument(MAX_FIELD_LENGTH));
        loginField.getDocument().addDocumentListener(documentListener);
        loginField.addMouseListener(mouseListener);
        JLabel passwordLabel = new JLabel();
        passwordLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        passwordLabel.setText("Password:");
        GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
        gridBagConstraints50.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints50.gridx = 0;
        gridBagConstraints50.gridy = 6;
        gridBagConstraints50.ipadx = 51;
        gridBagConstraints50.ipady = 2;
        gridBagConstraints50.insets = new Insets(5, 20, 0, 0);
        onlinePanel.add(passwordLabel, gridBagConstraints50);
        passwordField = new JPasswordField();
        GridBagConstraints gridBagConstraints52 = new GridBagConstraints();
        gridBagConstraints52.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints52.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints52.weightx = 0.5D;
        gridBagConstraints52.gridx = 1;
        gridBagConstraints52.gridy = 6;
        gridBagConstraints52.gridwidth = 2;
        gridBagConstraints52.ipadx = 300;
        gridBagConstraints52.insets = new Insets(5, 0, 0, 10);
        onlinePanel.add(passwordField, gridBagConstraints52);
        passwordField.setDocument(new LengthLimitedDocument(MAX_FIELD_LENGTH));
        passwordField.getDocument().addDocumentListener(documentListener);
        passwordField.addMouseListener(mouseListener);
        createAccountLink = new JLabel();
        createAccountLink.setForeground(Color.BLUE);
        createAccountLink.setFont(new Font("Arial", Font.PLAIN, 11));
        createAccountLink.setHorizontalAlignment(JLabel.RIGHT);
        createAccountLink.setText(HTML_OPEN + UNDERLINE_OPEN + CREATE_ACCOUNT_TEXT + UNDERLINE_CLOSE + HTML_CLOSE);
        GridBagConstraints gridBagConstraints54 = new GridBagConstraints();
        gridBagConstraints54.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints54.gridx = 1;
        gridBagConstraints54.gridy = 7;
        gridBagConstraints54.gridwidth = 3;
        // getWidth returns the 450 pixels set in initComponents, so this link gets 450 pixels of
        // internal padding.
        gridBagConstraints54.ipadx = getWidth();
        gridBagConstraints54.ipady = 2;
        gridBagConstraints54.insets = new Insets(16, 0, 0, 5);
        onlinePanel.add(createAccountLink, gridBagConstraints54);
        createAccountLink.addMouseListener(mouseListener);
        forgotPasswordLink = new JLabel();
        forgotPasswordLink.setForeground(Color.BLUE);
        forgotPasswordLink.setFont(new Font("Arial", Font.PLAIN, 11));
        forgotPasswordLink.setHorizontalAlignment(JLabel.RIGHT);
        forgotPasswordLink.setText(HTML_OPEN + UNDERLINE_OPEN + FORGOT_PASSWORD_TEXT + UNDERLINE_CLOSE + HTML_CLOSE);
        GridBagConstraints gridBagConstraints56 = new GridBagConstraints();
        gridBagConstraints56.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints56.gridx = 1;
        gridBagConstraints56.gridy = 8;
        gridBagConstraints56.gridwidth = 3;
        gridBagConstraints56.ipadx = getWidth();
        gridBagConstraints56.ipady = 2;
        gridBagConstraints56.insets = new Insets(6, 0, 0, 5);
        onlinePanel.add(forgotPasswordLink, gridBagConstraints56);
        forgotPasswordLink.addMouseListener(mouseListener);
        webRegistrationLink = new JLabel();
        webRegistrationLink.setForeground(Color.BLUE);
        webRegistrationLink.setHorizontalAlignment(JLabel.RIGHT);
        webRegistrationLink.setFont(new Font("Arial", Font.PLAIN, 11));
        webRegistrationLink.setText(HTML_OPEN + UNDERLINE_OPEN + WEB_REGISTRATION_TEXT + UNDERLINE_CLOSE + HTML_CLOSE);
        GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
        gridBagConstraints58.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints58.gridx = 1;
        gridBagConstraints58.gridy = 9;
        gridBagConstraints58.gridwidth = 3;
        gridBagConstraints58.ipadx = getWidth();
        gridBagConstraints58.ipady = 2;
        gridBagConstraints58.insets = new Insets(9, 0, 19, 5);
        onlinePanel.add(webRegistrationLink, gridBagConstraints58);
        webRegistrationLink.addMouseListener(mouseListener);
    }

    /**
     * Lays out the activation form: its radio (not selected), an instruction, the path field and
     * the Browse button.
     */
    private void buildActivationPanel(JPanel propertiesPanel, ButtonGroup radioGroup)
    {
        activationPanel = new JPanel();
        activationPanel.setLayout(new GridBagLayout());
        activationPanel.setBorder(new LineBorder(Color.GRAY, 1, true));
        GridBagConstraints gridBagConstraints69 = new GridBagConstraints();
        gridBagConstraints69.weightx = 0.5D;
        gridBagConstraints69.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints69.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints69.gridx = 0;
        gridBagConstraints69.gridy = 4;
        gridBagConstraints69.insets = new Insets(6, 10, 0, 10);
        propertiesPanel.add(activationPanel, gridBagConstraints69);
        activationRadio = new JRadioButton();
        activationRadio.setMnemonic('I');
        activationRadio.setFont(new Font("Arial", Font.PLAIN, 11));
        activationRadio.setText("I have received an activation file (*.slip or reg*.txt)");
        GridBagConstraints gridBagConstraints70 = new GridBagConstraints();
        gridBagConstraints70.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints70.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints70.weightx = 0.5D;
        gridBagConstraints70.gridx = 0;
        gridBagConstraints70.gridy = 0;
        gridBagConstraints70.gridwidth = 2;
        gridBagConstraints70.ipadx = 160;
        gridBagConstraints70.ipady = 2;
        gridBagConstraints70.insets = new Insets(8, 10, 2, 10);
        activationPanel.add(activationRadio, gridBagConstraints70);
        radioGroup.add(activationRadio);
        activationRadio.addActionListener(actionListener);
        JLabel specifyPathLabel = new JLabel();
        specifyPathLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        specifyPathLabel.setText("Specify the path to the license activation file, or use the Browse button to locate it.");
        GridBagConstraints gridBagConstraints75 = new GridBagConstraints();
        gridBagConstraints75.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints75.gridx = 0;
        gridBagConstraints75.gridy = 1;
        gridBagConstraints75.gridwidth = 2;
        gridBagConstraints75.ipadx = 7;
        gridBagConstraints75.ipady = 2;
        gridBagConstraints75.insets = new Insets(0, 30, 0, 8);
        activationPanel.add(specifyPathLabel, gridBagConstraints75);
        pathField = new JTextField();
        GridBagConstraints gridBagConstraints76 = new GridBagConstraints();
        gridBagConstraints76.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints76.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints76.weightx = 0.5D;
        gridBagConstraints76.gridx = 0;
        gridBagConstraints76.gridy = 2;
        gridBagConstraints76.ipadx = 309;
        gridBagConstraints76.insets = new Insets(6, 30, 15, 0);
        activationPanel.add(pathField, gridBagConstraints76);
        // The path field has no length cap, but every edit still runs validation.
        pathField.getDocument().addDocumentListener(documentListener);
        pathField.addMouseListener(mouseListener);
        browseButton = new JButton();
        browseButton.setMnemonic('B');
        browseButton.setFont(new Font("Arial", Font.PLAIN, 11));
        browseButton.setText("Browse...");
        GridBagConstraints gridBagConstraints87 = new GridBagConstraints();
        gridBagConstraints87.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints87.gridx = 1;
        gridBagConstraints87.gridy = 2;
        gridBagConstraints87.ipadx = 3;
        gridBagConstraints87.ipady = 0;
        gridBagConstraints87.insets = new Insets(6, 7, 15, 7);
        activationPanel.add(browseButton, gridBagConstraints87);
        browseButton.addActionListener(actionListener);
    }

    /**
     * The footer holds the progress bar on top, and below it a blank filler label, the Support
     * link, a vertical separator and the Privacy link.
     */
    private void buildFooter(JPanel propertiesPanel)
    {
        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints82 = new GridBagConstraints();
        gridBagConstraints82.weightx = 0.5D;
        gridBagConstraints82.weighty = 0.5D;
        gridBagConstraints82.fill = GridBagConstraints.BOTH;
        gridBagConstraints82.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints82.ipadx = 435;
        gridBagConstraints82.insets = new Insets(0, 0, 0, 0);
        gridBagConstraints82.gridy = 5;
        gridBagConstraints82.gridx = 0;
        propertiesPanel.add(footerPanel, gridBagConstraints82);
        progressBar = new JProgressBar();
        GridBagConstraints gridBagConstraints84 = new GridBagConstraints();
        gridBagConstraints84.weightx = 0.5D;
        gridBagConstraints84.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints84.gridx = 0;
        gridBagConstraints84.gridy = 0;
        gridBagConstraints84.gridwidth = 4;
        gridBagConstraints84.ipadx = 290;
        footerPanel.add(progressBar, gridBagConstraints84);
        // Hidden until onStart of a task shows it.
        progressBar.setVisible(false);
        JLabel errorFiller = new JLabel();
        errorFiller.setForeground(Color.BLUE);
        errorFiller.setFont(new Font("Arial", Font.PLAIN, 11));
        GridBagConstraints gridBagConstraints86 = new GridBagConstraints();
        gridBagConstraints86.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints86.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints86.weightx = 0.5D;
        gridBagConstraints86.gridx = 0;
        gridBagConstraints86.gridy = 1;
        gridBagConstraints86.ipadx = 290;
        gridBagConstraints86.ipady = 2;
        gridBagConstraints86.insets = new Insets(6, 0, 0, 0);
        footerPanel.add(errorFiller, gridBagConstraints86);
        supportLink = new JLabel();
        supportLink.setForeground(Color.BLUE);
        supportLink.setFont(new Font("Arial", Font.PLAIN, 11));
        supportLink.setText(HTML_OPEN + UNDERLINE_OPEN + SUPPORT_TEXT + UNDERLINE_CLOSE + HTML_CLOSE);
        GridBagConstraints gridBagConstraints88 = new GridBagConstraints();
        gridBagConstraints88.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints88.gridx = 1;
        gridBagConstraints88.gridy = 1;
        gridBagConstraints88.ipadx = 10;
        gridBagConstraints88.ipady = 2;
        gridBagConstraints88.insets = new Insets(6, 0, 0, 0);
        footerPanel.add(supportLink, gridBagConstraints88);
        supportLink.addMouseListener(mouseListener);
        JSeparator footerSeparator = new JSeparator();
        footerSeparator.setOrientation(JSeparator.VERTICAL);
        GridBagConstraints gridBagConstraints85 = new GridBagConstraints();
        gridBagConstraints85.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints85.gridx = 2;
        gridBagConstraints85.gridy = 1;
        gridBagConstraints85.ipadx = 0;
        gridBagConstraints85.ipady = 16;
        gridBagConstraints85.insets = new Insets(6, 6, 0, 0);
        footerPanel.add(footerSeparator, gridBagConstraints85);
        privacyLink = new JLabel();
        privacyLink.setForeground(Color.BLUE);
        privacyLink.setFont(new Font("Arial", Font.PLAIN, 11));
        privacyLink.setText(HTML_OPEN + UNDERLINE_OPEN + PRIVACY_TEXT + UNDERLINE_CLOSE + HTML_CLOSE);
        GridBagConstraints gridBagConstraints87 = new GridBagConstraints();
        gridBagConstraints87.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints87.gridx = 3;
        gridBagConstraints87.gridy = 1;
        gridBagConstraints87.ipadx = 36;
        gridBagConstraints87.ipady = 2;
        gridBagConstraints87.insets = new Insets(6, 10, 0, 0);
        footerPanel.add(privacyLink, gridBagConstraints87);
        privacyLink.addMouseListener(mouseListener);
    }

    /**
     * Does nothing when state is null, which leaves the field empty.
     */
    private void updateSessionCode()
    {
        if(state != null)
            sessionCodeField.setText(Integer.toString(state.getSessionCode()));
    }

    /**
     * Builds the top panel with a bold title and errorLabel. The title is filled only when state
     * exists, for example "X License Registration" for package name X.
     */
    private void buildHeader()
    {
        JPanel trialPanel = new JPanel();
        trialPanel.setLayout(new GridBagLayout());
        trialPanel.setBorder(new EtchedBorder());
        trialPanel.setBackground(UIManager.getColor("List.background"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0.5D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.PAGE_START;
        // Minimum size: the current dialog width (450) by 60 pixels.
        trialPanel.setMinimumSize(new Dimension(getWidth(), 60));
        getContentPane().add(trialPanel, constraints);
        JLabel titleLabel = new JLabel();
        titleLabel.setFont(new Font("", Font.BOLD, 12));
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        trialPanel.add(titleLabel, constraints1);
        errorLabel = new JLabel();
        errorLabel.setForeground(Color.RED);
        errorLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.anchor = GridBagConstraints.LINE_START;
        constraints2.weightx = 0.5D;
        constraints2.gridx = 0;
        constraints2.gridy = 1;
        trialPanel.add(errorLabel, constraints2);
        if(state != null)
            titleLabel.setText(TITLE_FORMAT.format(new Object[] {
                state.getPackageName()
            }));
        errorLabel.setText("");
    }

    /**
     * Places Cancel and the action button on the right. On macOS the order is Cancel, then action;
     * on other systems it is action, then Cancel. The action button starts disabled until a
     * validation passes.
     */
    private void buildButtons()
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setPreferredSize(PANEL_SIZE);
        GridBagLayout layout = new GridBagLayout();
        buttonPanel.setBorder(new EtchedBorder());
        layout.columnWidths = (new int[] {
            7, 7
        });
        buttonPanel.setLayout(layout);
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints30.weightx = 0.5D;
        gridBagConstraints30.fill = GridBagConstraints.BOTH;
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 2;
        getContentPane().add(buttonPanel, gridBagConstraints30);
        JLabel leftSpace = new JLabel();
        leftSpace.setForeground(Color.BLUE);
        leftSpace.setFont(new Font("Arial", Font.PLAIN, 11));
        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints32.weightx = 0.5D;
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 0;
        gridBagConstraints32.gridwidth = 2;
        buttonPanel.add(leftSpace, gridBagConstraints32);
        if(isMac)
        {
            cancelButton = new JButton();
            cancelButton.setFont(new Font("Arial", Font.PLAIN, 11));
            cancelButton.setMnemonic('C');
            cancelButton.setText("Cancel");
            GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
            gridBagConstraints34.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints34.gridx = 2;
            gridBagConstraints34.gridy = 0;
            gridBagConstraints34.insets = new Insets(10, 0, 10, 10);
            buttonPanel.add(cancelButton, gridBagConstraints34);
            actionButton = new JButton();
            actionButton.setFont(new Font("Arial", Font.PLAIN, 11));
            actionButton.setMnemonic('R');
            actionButton.setText(REGISTER_LABEL);
            GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
            gridBagConstraints35.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints35.gridx = 3;
            gridBagConstraints35.gridy = 0;
            gridBagConstraints35.insets = new Insets(10, 0, 10, 10);
            buttonPanel.add(actionButton, gridBagConstraints35);
            actionButton.setEnabled(false);
        } else
        {
            actionButton = new JButton();
            actionButton.setFont(new Font("Arial", Font.PLAIN, 11));
            actionButton.setMnemonic('R');
            actionButton.setText(REGISTER_LABEL);
            GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
            gridBagConstraints34.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints34.gridx = 2;
            gridBagConstraints34.gridy = 0;
            gridBagConstraints34.insets = new Insets(10, 0, 10, 10);
            buttonPanel.add(actionButton, gridBagConstraints34);
            actionButton.setEnabled(false);
            cancelButton = new JButton();
            cancelButton.setFont(new Font("Arial", Font.PLAIN, 11));
            cancelButton.setMnemonic('C');
            cancelButton.setText("Cancel");
            GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
            gridBagConstraints35.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints35.gridx = 3;
            gridBagConstraints35.gridy = 0;
            gridBagConstraints35.insets = new Insets(10, 0, 10, 10);
            buttonPanel.add(cancelButton, gridBagConstraints35);
        }
        cancelButton.addActionListener(actionListener);
        actionButton.addActionListener(actionListener);
    }

    /**
     * Runs first in initComponents, so the registration log is started before any task can write
     * to it.
     */
    private void initializeLogging()
    {
        RegistrationLog.initialize();
        RegistrationLog.begin();
    }

    private void flushLog()
    {
        RegistrationLog.flush();
    }

    /**
     * Always allows closing.
     */
    private boolean canClose()
    {
        return true;
    }

    /**
     * A single listener serves both radios, Browse, Cancel and the action button, and tells them
     * apart by comparing the event source with each field.
     */
    private void createActionListener()
    {
        actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent evt)
            {
                if(evt.getSource() == cancelButton)
                    closeDialog();
                else
                if(evt.getSource() == browseButton)
                    browseForFile();
                else
                if(evt.getSource() == actionButton)
                {
                    // The button caption, not a separate flag, picks the task. Each click creates
                    // a new task, so no result fields carry over from an earlier run.
                    if(actionButton.getText().equals(REGISTER_LABEL))
                        (new TaskRunner(createOnlineRegistrationTask())).start();
                    else
                    if(actionButton.getText().equals(IMPORT_LABEL))
                        (new TaskRunner(createImportTask())).start();
                    else
                    if(actionButton.getText().equals(FINISH_LABEL))
                    {
                        // Synchs before closing, so saved licence data is written before dispose.
                        finishRegistration();
                        closeDialog();
                    }
                } else
                if(evt.getSource() == activationRadio)
                {
                    // Radio buttons fire on every click, even when already selected, so the
                    // isSelected test guards the switch.
                    if(activationRadio.isSelected())
                    {
                        // Enables the activation panel and disables the online one except its
                        // radio, so the user can switch back.
                        switchPanels(activationPanel, onlinePanel, onlineRadio);
                        actionButton.setText(IMPORT_LABEL);
                        actionButton.setMnemonic('I');
                        // Revalidates because the two methods have different rules. The button's
                        // enabled state must match the newly shown form.
                        validateInput();
                    }
                } else
                if(evt.getSource() == onlineRadio && onlineRadio.isSelected())
                {
                    switchPanels(onlinePanel, activationPanel, activationRadio);
                    actionButton.setText(REGISTER_LABEL);
                    actionButton.setMnemonic('R');
                    validateInput();
                }
            }

        };
    }

    /**
     * Every kind of document change revalidates. The same listener is attached to the serial,
     * login, password and path documents.
     */
    private void createDocumentListener()
    {
        documentListener = new DocumentListener() {

            public void changedUpdate(DocumentEvent e)
            {
                validateInput();
            }

            public void insertUpdate(DocumentEvent e)
            {
                validateInput();
            }

            public void removeUpdate(DocumentEvent e)
            {
                validateInput();
            }

        };
    }

    /**
     * Sets the dialog's cursor (hand over labels, text cursor over fields) and opens link targets
     * on click.
     */
    private void createMouseListener()
    {
        mouseListener = new MouseListener() {

            public void mouseReleased(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
                // On leaving a label or a field, the cursor goes back to the default arrow.
                boolean isLabelOrField = e.getSource() instanceof JLabel || e.getSource() instanceof JTextField;
                if(isLabelOrField)
                    setCursor(RegistrationDialog.defaultCursor);
            }

            public void mouseEntered(MouseEvent e)
            {
                Object src = e.getSource();
                if(src instanceof JLabel)
                    setCursor(RegistrationDialog.handCursor);
                else
                if(src instanceof JTextField)
                    setCursor(RegistrationDialog.textCursor);
            }

            public void mouseClicked(MouseEvent e)
            {
                Object source = e.getSource();
                if(source instanceof JLabel)
                {
                    JLabel link = (JLabel)source;
                    // Final, so the Runnable below can use it. A label with no map entry, such as
                    // the title, does nothing when clicked.
                    final String target = linkTargets.get(link.getText());
                    if(target != null)
                    {
                        boolean launch = true;
                        // Only the web-registration link asks for confirmation first.
                        if(link.getText().indexOf(WEB_REGISTRATION_TEXT) > -1)
                        {
                            // The confirmation shows the target URL. Only a Yes answer launches
                            // the browser.
                            UrlConfirmDialog dialog = new UrlConfirmDialog(target, "Launch Acme Web Registration?", "Url", true);
                            int option = JOptionPane.showConfirmDialog(RegistrationDialog.this, dialog, "Acme Product Registration", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            launch = option == JOptionPane.YES_OPTION;
                        }
                        if(launch == true)
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run()
                                {
                                    try
                                    {
                                        BrowserLauncher.openURL(target);
                                    }
                                    catch(IOException e)
                                    {
                                        // A browser failure is reported in an error dialog instead
                                        // of being rethrown.
                                        JOptionPane.showMessageDialog(RegistrationDialog.this, "Error launching default browser.", "Acme License Registration", JOptionPane.ERROR_MESSAGE);
                                    }
                                }

                            });
                    }
                }
            }

        };
    }

    /**
     * Runs the check on the Swing thread, so each edit's check ends before the next one starts.
     */
    private void validateInput()
    {
        // Calls the three task steps in order.
        BackgroundTask task = createValidationTask();
        task.onStart();
        task.doInBackground();
        task.onFinish();
    }

    /**
     * Disables the inactive method's panel again, all but its radio.
     */
    private void disableInactivePanel()
    {
        // Keeps whichever panel's radio is selected enabled.
        if(onlineRadio.isSelected())
            switchPanels(onlinePanel, activationPanel, activationRadio);
        else
            switchPanels(activationPanel, onlinePanel, onlineRadio);
    }

    /**
     * Disables the old panel first, then enables the new one. The old panel's radio is skipped so
     * it stays clickable.
     */
    private void switchPanels(JPanel newEnabled, JPanel newDisabled, Component radio)
    {
        setChildrenEnabled(newDisabled, radio, false);
        setChildrenEnabled(newEnabled, null, true);
    }

    /**
     * Affects only direct children, not nested components. skip is compared by identity, and a
     * null skip affects every child.
     */
    private void setChildrenEnabled(JPanel parent, Component skip, boolean on)
    {
        Component childComps[] = parent.getComponents();
        for(int i = 0; i < childComps.length; i++)
        {
            Component comp = childComps[i];
            if(comp != skip)
                comp.setEnabled(on);
        }

    }

    /**
     * The filter shows ".slip", ".txt" and ".eml" files in any case, plus directories. Validation
     * accepts only ".slip" and "reg*.txt" names, so a listed file such as "notes.eml" is still
     * rejected after it is picked.
     */
    private void browseForFile()
    {
        JFileChooser chooser = new JFileChooser();
        // The filter still lists directories so the user can navigate into them.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileFilter() {

            public boolean accept(File f)
            {
                if(f != null)
                    return f.getName().toLowerCase().endsWith(".slip") || f.getName().toLowerCase().endsWith(".txt") || f.getName().toLowerCase().endsWith(".eml") || f.isDirectory();
                else
                    return false;
            }

            public String getDescription()
            {
                return "Initech" + Messages.getString("SlipFileTypes");
            }

        });
        chooser.setDialogTitle(Messages.getString("ImportLicenseDialogTitle"));
        // The dialog's result code is not checked; the selected file alone decides what happens
        // next.
        chooser.showDialog(this, Messages.getString("ImportLicenseDialogOK"));
        // When nothing is selected, the path becomes "". Setting the field fires validation, which
        // then reports the blank path and resets selectedFile from the field.
        selectedFile = chooser.getSelectedFile();
        selectedPath = selectedFile != null ? selectedFile.getAbsolutePath() : "";
        pathField.setText(selectedPath);
    }

    /**
     * Each factory returns a fresh task, because tasks keep per-run result fields.
     */
    private BackgroundTask createOnlineRegistrationTask()
    {
        return new RegistrationTask();
    }

    private BackgroundTask createImportTask()
    {
        return new ImportTask();
    }

    private BackgroundTask createValidationTask()
    {
        return new ValidationTask();
    }

    /**
     * Called from validation once the serial passes. It points the web-registration link at a URL
     * built from the serial and licenseManager.getSessionId(), replacing the default entry set in
     * mapLinkTargets.
     */
    private synchronized void updateWebRegistrationUrl()
    {
        // Example: serial "S" and session id 42 give "...verify_email.jsp?serial=S+1+42".
        StringBuilder urlBuffer = new StringBuilder(VERIFY_EMAIL_URL).append(QUERY_SEPARATOR).append(SERIAL_PARAM).append(serialField.getText()).append('+').append(1).append('+').append(licenseManager.getSessionId());
        // The key is the link label's full text, the same key mapLinkTargets used, so the new URL
        // replaces the old entry instead of adding one.
        linkTargets.put(webRegistrationLink.getText(), urlBuffer.toString());
    }

    /**
     * The text depends on the case: it is empty for a new registration, shows the caller's days
     * when the caller product is temporary, and otherwise uses the typed serial.
     */
    private void updateTrialMessage()
    {
        if(newRegistration)
        {
            daysLabel.setText("");
            return;
        }
        if(isCallerTemporary())
        {
            int days = getTrialDaysLeft(state.getCallerId(), state.getCallerSku());
            daysLabel.setText(HTML_OPEN + DAYS_REMAINING_FORMAT.format(new Object[] {
                new Integer(days)
            }) + HTML_CLOSE);
            daysLabel.setVisible(true);
        } else
        {
            // -1 means the serial could not be parsed
            int days = getTrialDaysForSerial(serialField.getText());
            // Text is shown only for a serial that parsed and is not empty; a -1 result or an
            // empty field clears the label.
            if(days >= 0 && !serialField.getText().equals(""))
            {
                // A positive count fills DAYS_REMAINING_FORMAT, for example 5 gives "...You have 5
                // days...". A count of 0 shows the must-register text instead.
                if(days > 0)
                {
                    daysLabel.setText(HTML_OPEN + DAYS_REMAINING_FORMAT.format(new Object[] {
                        new Integer(days)
                    }) + HTML_CLOSE);
                    daysLabel.setVisible(true);
                } else
                {
                    daysLabel.setText("<html>You must register in order to activate your product.</html>");
                    daysLabel.setVisible(true);
                }
            } else
            {
                daysLabel.setText("");
            }
        }
    }

    /**
     * Returns 0 unless productId is positive, skuId is at least 0 and the product is found,
     * temporary and active. For example, productId 0 always gives 0.
     */
    public int getTrialDaysLeft(int productId, int skuId)
    {
        int days = 0;
        if(productId > 0 && skuId > -1)
        {
            Product product = licenseManager.getProductInfo(productId, skuId);
            if(product != null && product.isTemporary() && licenseManager.isActive(product))
                days = product.getDaysLeft();
        }
        return days;
    }

    /**
     * Returns 0 for a null or empty serial and -1 when the Serial constructor throws. Only a
     * parsed serial that is not a trial looks up its host product's remaining days.
     */
    private int getTrialDaysForSerial(String serialString)
    {
        int days = 0;
        SerialNumber serial = null;
        if(serialString != null && !serialString.equals(""))
            try
            {
                serial = new Serial(serialString);
            }
            catch(Exception exception)
            {
                return -1;
            }
        if(serial != null && !serial.isTrial())
            days = getTrialDaysLeft(serial.getHostProductId(), serial.getHostSkuId());
        return days;
    }

    /**
     * True only when a licence manager exists and the caller's product, looked up by id and SKU
     * from state, is found, temporary and active.
     */
    public boolean isCallerTemporary()
    {
        int parentId = state.getCallerId();
        int parentSkuId = state.getCallerSku();
        if(licenseManager == null)
        {
            return false;
        } else
        {
            Product product = licenseManager.getProductInfo(parentId, parentSkuId);
            return product != null && product.isTemporary() && licenseManager.isActive(product);
        }
    }

    /**
     * Loads SUCCESS_MESSAGE once, when the class is first initialised.
     */
    static 
    {
        SUCCESS_MESSAGE = Messages.getString("RegistrationSuccessfulMessage");
    }
}
