/*
 * Holds only shared constants and has no methods or instance state: string keys for license
 * envelope entries (dotted names such as "licensed.serialno") and for slip attributes (short
 * lowercase names), plus int codes for signing protocols, term types, platforms, duplicate modes,
 * server, license, pool and deployment types, and two label arrays. The strings and ints are
 * compile-time constants, so Java copies their values into every class that reads them, and
 * changing a value means recompiling those classes too. The two arrays are filled once, when the
 * class is first initialized, by calling Messages.getString for each entry.
 */
package com.tormevo.sanctuary.srs.v8.common;

public class ParamData {

    //Common String
    public final static String ENVELOPE_LICENSEDPERSON = "licensed.person";
    public final static String ENVELOPE_LICENSEDCOMPANY = "licensed.company";
    public final static String ENVELOPE_LICENSEDSERIAL = "licensed.serialno";

    public final static String ENVELOPE_SESSIONLOCK = "nodelock.session";

    public final static String ENVELOPE_NODELOCK = "nodelock.node";

    public final static String ENVELOPE_SILENTIMPORT = "import.silent";
    public final static String ENVELOPE_IMPORTABLE = "import.allowed";
    public final static String ENVELOPE_EXPORTABLE = "export.allowed";

    public final static String ENVELOPE_MAXINSTALLS = "constraint.maxinstalls";
    public final static String ENVELOPE_MAXUSERS = "constraint.users";

    public final static String ENVELOPE_OWNERFIRSTNAME = "e.first";
    public final static String ENVELOPE_OWNERLASTNAME = "e.last";
    public final static String ENVELOPE_LOGIN = "e.login";

    /**
     * The two sign keys are separate entries, so one envelope can carry a value under each of
     * "e.sign" and "e.sign2" at the same time.
     */
    public final static String ENVELOPE_SIGN = "e.sign";
    public final static String ENVELOPE_SIGN2 = "e.sign2";

    // Protocol tells us what kind of signing protocol we are using (if any).
    public final static String ENVELOPE_PROTOCOL = "e.pt";

    /**
     * The protocol codes are sparse (1, 6, 10), so code that branches on them must match these
     * exact values rather than treat them as a contiguous range or as array indexes.
     */
    public final static int SIGN2_EXCLUSIVE_PROTOCOL = 1;
    public final static int SIGN_PROTOCOL = 6;
    public final static int RSA_SIGN_PROTOCOL = 10;

    // Blank sign value used when no signing protocol is given.
    public final static String BLANK_SIGN = "0";

    public final static String ENVELOPE_PACKAGETITLE = "e.pkg";
    public final static String ENVELOPE_OEMTYPE = "oem.type";
    public final static String ENVELOPE_OEMPATH = "oem.path";
    public final static String ENVELOPE_OEMPRODUCT = "oem.product";
    public final static String ENVELOPE_OEMVENDOR = "oem.vendor";
    public final static String ENVELOPE_ROLE_ID = "role.id";
    public final static String ENVELOPE_ROLE_LABEL = "role.lbl";
    public final static String ENVELOPE_PORT = "e.port";
    public final static String ENVELOPE_BASE_VERSION = "e.base";
    public final static String ENVELOPE_BELISE_LOCK = "nodelock.physical";
    public final static String ENVELOPE_BACKUP_LOCK = "backuplock.physical";
    public final static String ENVELOPE_REPORT_ACCESS = "srep.access";
    public final static String ENVELOPE_BACKUP_GRACE_PERIOD = "backup.graceperiod";
    public final static String ENVELOPE_BACKUP_HEARTBEAT = "backup.heartbeat";
    public final static String ENVELOPE_VENDOR_NAME = "vendor.name";

    // eSlip specific attributes.
    public final static String ATTR_TERMTYPE = "termtype";
    /**
     * Equals ATTR_TERMTYPE plus ATTR_LABELPOSTFIX: "termtype" + "_label" gives "termtype_label",
     * so renaming either piece alone breaks that equality.
     */
    public final static String ATTR_TERMTYPE_LABEL = "termtype_label";
    public final static String ATTR_EXP_DATE = "xpdate";
    public final static String ATTR_EXP_DAYS = "xpdays";
    public final static String ATTR_NONCOMMERCIAL = "noncommercial";
    /**
     * Suffix for building a label key from an attribute key, as in "termtype" + "_label".
     */
    public final static String ATTR_LABELPOSTFIX = "_label";
    public final static String ATTR_SERIALNO = "serialno";
    public final static String ATTR_KEY = "key";
    public final static String ATTR_TEMPORARY = "templicense";
    public final static String ATTR_TRIAL = "trial";
    public final static String ATTR_NAGGY = "naggy";
    public final static String ATTR_EXPORTABLE = "exportable";
    public final static String ATTR_UPGRADE = "upgrade";

    // Update Attributes
    public final static String ATTR_UPDATE_CHECK = "updatestart";
    public final static String ATTR_UPDATE_NAG_INT = "updatenagint";
    public final static String ATTR_UPDATE_TYPE_ID = "utid";
    public final static String ATTR_UPDATE_LAST = "lastupdate";
    public final static String ATTR_UPDATE_LEVEL = "updatelevel";
    /**
     * Same text as RegData.PARAM_MAINTENANCE_EXPIRATION ("med"), so both constants name one key,
     * while ATTR_UPDATE_LEVEL ("updatelevel") and RegData.PARAM_UPDATE_LEVEL ("ulvl") do not
     * match.
     */
    public final static String ATTR_MAINTANANCE_EXP = "med";

    // internal use only slip ?
    public final static String ATTR_INTERNALUSE = "internaluse";

    // beta slip ?
    public final static String ATTR_ISBETA = "beta";

    // expired ? or not
    public final static String ATTR_EXPIRED = "xprd";
    public final static String ATTR_ENABLED = "nbld";

    // slip used to not extend an existing subscription ?
    public final static String ATTR_TRANSIENT = "tnst";
    public final static String ATTR_DATE_CREATED = "crd";
    /**
     * Unlike the lowercase keys around it, this key keeps capital letters, so any case-sensitive
     * lookup has to use it exactly as written.
     */
    public final static String ATTR_FIRST_REGISTERED = "FirstRegistered";
    public final static String ATTR_PRODUCTID = "productid";
    public final static String ATTR_PRODUCTSKU = "productsku";
    public final static String ATTR_PLATFORM = "platform";
    public final static String ATTR_HOSTPRODUCTID = "hostpid";
    public final static String ATTR_HOSTSKUID = "hostskuid";
    // if 1 then the slip is for a suite configuration
    public final static String ATTR_IS_SUITE_CONFIG = "mastersuite";

    public final static String ATTR_LICENSE_EXCLUDE = "license.exclude";
    public final static String ATTR_TITLE = "title";
    public final static String ATTR_PRODUCT = "product";
    public final static String ATTR_VERSION = "version";
    public final static String ATTR_SKU = "sku";

    // customization attribute
    public final static String ATTR_ALT_PRODUCT_LABEL = "altlabel";
    public final static String ATTR_ALT_SKU_LABEL = "altskulabel";
    public final static String ATTR_CUSTOM_SUITE_ID = "csid"; // alternate sku that is part of this suite's definition.
    public final static String ATTR_CUSTOM_PKG_TITLE = "pkgtitle";
    public final static String ATTR_ADD_ON = "addon";

    // special parms for dealing with other slip servers
    public final static String ATTR_RANDOM_KEY = "rndkey";
    public final static String ATTR_CONTACT_ID = "contactid";
    public final static String ATTR_UPDATE_KEY = "updateKey";
    public final static String ATTR_HTBT_STATUS = "hbtv";

    // general use
    public final static String ATTR_ACTIVE = "active";

    // eSLIP unlock attributes
    public final static String ATTR_SILENT_ACTIVATION = "silent_activation";
    public final static String ATTR_ESLIP_RENEWAL_INTERVAL = "eSlipRenewalInterval";
    public final static String ATTR_ESLIP_RENEWAL_DAYS = "eSlipRenewalDays";
    public final static String ATTR_SLIP_FILENAME = "slipFileName";

    public final static String ATTR_SKOVR = "skovr";
    /**
     * Two-value code stored under the "skovr" attribute name above: 0 for no, 1 for yes.
     */
    public final static int SKOVR_NO = 0;
    public final static int SKOVR_YES = 1;

    public final static int LICENSE_MANAGER_PID = -5120302;
    public final static int LICENSE_MANAGER_SKU = -234302;

    // end eSlip specific attributes
    public final static String Yes = "Yes";
    /**
     * These capitalized strings differ from RegData.ALLOW_YES and ALLOW_NO ("yes" and "no"), so
     * String.equals between the two sets returns false.
     */
    public final static String No = "No";

    // Term Types and their associated labels.
    public final static int TERM_TYPE_INFINITE = 0;
    /**
     * Term type values double as indexes into termTypeLabel: TERM_TYPE_DAYSFROMREGISTER = 3 picks
     * Messages.getString("DaysFromReg"), so inserting or renumbering a type shifts every label
     * after it.
     */
    public final static int TERM_TYPE_EXACTDATE = 1;
    public final static int TERM_TYPE_DAYSFROMINSTALL = 2;
    public final static int TERM_TYPE_DAYSFROMREGISTER = 3;
    public final static int TERM_TYPE_THREE_MONTHS = 4;
    public final static int TERM_TYPE_SIX_MONTHS = 5;
    public final static int TERM_TYPE_12_MONTHS = 6;
    // floating slip
    public final static int TERM_TYPE_ENTERPRISE = 7;
    public final static int TERM_TYPE_INFINITE_UNLOCKED = 8;
    public final static int TERM_TYPE_ONE_MONTH = 9;

    //Term Type Labels
    //Make sure that Label are set in the correct order as the term types above
    public final static String[] termTypeLabel =
    {
        Messages.getString("Unlimited"),
        Messages.getString("ExactDate"),
        Messages.getString("DaysFromInstall"),
        Messages.getString("DaysFromReg"),
        Messages.getString("3Months"),
        Messages.getString("6Months"),
        Messages.getString("12Months"),
        Messages.getString("FloatingLicense"),
    };

    // Non Commercial attribute
    public final static int NONCOMM_NO = 0;
    /**
     * These values index commercialLabel: NONCOMM_NO = 0 selects Messages.getString("No"), and
     * NONCOMM_YES = 1 selects Messages.getString("Yes").
     */
    public final static int NONCOMM_YES = 1;

    /**
     * final fixes only the array reference, so any caller can still overwrite an element. Both
     * arrays are built during class initialization, so Messages must be able to answer at that
     * point.
     */
    public final static String[] commercialLabel =
    {
        Messages.getString("No"), Messages.getString("Yes")
    };

    /**
     * PLATFORM_ALL is 0, and the values then run 1 to 6 before jumping to 15, so no constant here
     * uses 7 through 14.
     */
    public final static int PLATFORM_ALL = 0;
    public final static int PLATFORM_WIN32 = 1;
    public final static int PLATFORM_SOLARIS = 2;
    public final static int PLATFORM_LINUX = 3;
    public final static int PLATFORM_MAC = 4;
    public final static int PLATFORM_HPUX = 5;
    public final static int PLATFORM_AIX = 6;
    public final static int PLATFORM_DELPHI = 15;

    // Parameters of the Belise blocks on the
    // registration slip response.
    public final static String gracePeriod = "rmtm";
    /**
     * These short keys are field names only, so they read like variables (lowercase camel case)
     * even though they are constants.
     */
    public final static String serverIp = "sip";
    public final static String serverPort = "sprt";
    public final static String backupIp = "bsip";
    public final static String backupPort = "bsprt";
    public final static String heartBeat = "hbeat";
    public final static String serverType = "styp";
    public final static String licenseType = "ltyp";
    public final static String poolVersion = "pver";
    public final static String borrowStoreName = "bsn";
    public final static String deploymentType = "dploy";
    public final static String rx1 = "rx1";
    public final static String rx2 = "rx2";
    public final static String rx3 = "rx3";
    public final static String rx4 = "rx4";
    public final static String rx5 = "rx5";
    /**
     * Declared as a char, not a String, so it suits char-based calls such as indexOf(char) or
     * split with String.valueOf.
     */
    public final static char RESERVED_DELIMITER = ':';
    public final static String numNamed = "nnmd";
    public final static String numFloating = "nflt";
    public final static String dupNamed = "dupnmd";
    public final static String dupFloating = "dupflt";
    public final static String entryGracePeriod = "lftm";
    public final static String maxDays = "maxd";
    public final static String guid = "crtd";
    public final static String combine = "cmbn";
    public final static String fqdn = "fqdn";
    public final static String cert = "cert";
    public final static String onlineLimit = "olmt";
    /**
     * 1 << 27 is 134217728, a single bit far above DUP_USER (1) and DUP_HOST (2), so it cannot
     * collide with any combination of those two, nor with DUP_SITE (0).
     */
    public final static int DUP_NONE = (1 << 27);
    public final static int DUP_SITE = 0;
    public final static int DUP_USER = 1;
    public final static int DUP_HOST = 2;
    /**
     * DUP_USER and DUP_HOST are separate bits, so their sum 1 + 2 = 3 equals their bitwise OR, and
     * either flag can be tested with a mask.
     */
    public final static int DUP_UH = (DUP_USER + DUP_HOST);
    public final static int ADD_ON_SET = 1;
    public final static int ADD_ON_NONE = 0;
    /**
     * Here "none" is -1, which keeps it apart from SERVER_BELISE, which already uses 0;
     * LICTYPE_NONE follows the same pattern below.
     */
    public final static int SERVER_NONE = -1;
    public final static int SERVER_BELISE = 0;
    public final static int SERVER_FLEXLM = 1;
    public final static int LICTYPE_NONE = -1;
    public final static int LICTYPE_FLOATING = 0;
    public final static int LICTYPE_NAMED = 1;
    public final static int LICTYPE_ANY = 2;
    /**
     * Unlike SERVER_NONE and LICTYPE_NONE, the "none" values for pools and deployment types are 0,
     * so a default int of 0 reads as POOL_NONE or DTYPE_NONE.
     */
    public final static int POOL_NONE = 0;
    public final static int POOL_1 = 1;
    public final static int POOL_2 = 2;
    /**
     * Three states: -1 ignore, 0 off, 1 on. A test such as value != 0 therefore treats FQDN_IGNORE
     * the same as FQDN_ON.
     */
    public final static int FQDN_IGNORE = -1;
    public final static int FQDN_OFF = 0;
    public final static int FQDN_ON = 1;
    public final static int DTYPE_NONE = 0;
    public final static int DTYPE_V1 = 1;

    public final static String ATTR_LOCK_NAME = "locflag"; //attribute that controls internal use (dormant) / locked state for serial number.
    public final static String ATTR_AA_LEVEL = "aalevel";
    public final static String ATTR_AA_SUBSCRIPTION_EXP_DATE = "aasubexpdate";
    public final static String ATTR_AA_INSTANTON = "aainstanton";
    /**
     * This key has no ATTR_ prefix, but it sits next to ATTR_AA_SUBSCRIPTION_EXP_DATE and is a
     * separate key ("eslipsubexpdate" versus "aasubexpdate").
     */
    public final static String ESLIP_SUBSCRIPTION_EXP_DATE = "eslipsubexpdate";
}
