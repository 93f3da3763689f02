package com.tormevo.sanctuary.srs.v8.common;

/**
 * Holds the parameter names, codes and error numbers for registration and update requests. All are
 * compile-time constants, so callers hold copies of the values and must be recompiled after any
 * change.
 */
public class RegData {

    /**
     * The block version is kept as the string "370", not an int, and is sent under
     * PARM_BLOCK_VERSION.
     */
    public final static String BLOCK_VERSION = "370";
    public static final String PARM_BLOCK_VERSION = "version";
    // Format version of a slip.
    public static final String PARM_FORMAT_VER = "formatver";
    public static final String PARM_FORMAT_VER_VALUE = "Durango";
    public static final String PARM_CALLER_PRODUCT = "callerprod";
    public static final String PARM_SECURE = "sec5";
    // Registration/Update Types
    public final static int REG_TYPE_REGISTER = 1;
    public final static int REG_TYPE_UPDATE = 2;
    // We use this value to distinguish between customers who are activating E-Slips, and
    // those filling out "real" registration data.
    public final static int REG_TYPE_ACTIVATE_ESLIP = 4;
    // Member parms
    public static final String PARM_MEMBER_USERNAME = "username";
    public static final String PARM_MEMBER_EMAIL = "email";
    public static final String PARM_MEMBER_PASSWORD = "password";
    // request parms
    public static final String PARM_ESLIP_ACTIVATION = "eslipactivation";
    public static final String PARM_HOSTNAME = "hostname";
    public static final String PARM_OS_USERNAME = "osusername";
    public static final String PARM_TEMP_ESLIP = "tempeslip";
    // Returned parms
    public static final String PARM_SERIAL_NUMBER = "serialnumber";
    public static final String PARM_AUTH_KEY = "serialkey";
    public static final String PARM_ACTION = "action";
    public static final String PARM_ERROR = "error";
    public static final String PARM_ERROR_IDX = "erridx";
    public static final String PARM_RESULT = "result";
    public static final String PARM_SUCCESS = "success";
    public static final String PARM_MESSAGE = "message";
    public static final String PARM_CODE = "code";
    // Additional values for PARM_ACTION
    public static final String ACTION_REGISTER_EXISTING = "registerexisting";
    public static final String ACTION_REGISTER_NEW = "registernew";
    public static final String ACTION_REGISTER_UNKNOWN = "registerunknown";
    // Additional Info from PARM_ERROR
    public static final String PARM_ADDITIONAL_INFO_MAX_INSTALLS = "maxinstalls";
    public static final String PARM_ADDITIONAL_INFO_PRODUCT_EXPIRED = "productexpired";
    // Additional Info Parms
    public static final String PARM_REG_METHOD = "regmethod";
    public static final String PARM_USED_PROXY = "usedproxy";
    // Optional Contact parms
    public static final String PARM_CONTACT_COMPANY = "company";
    public static final String PARM_CONTACT_PHONE = "phone";
    public static final String PARM_CONTACT_FAX = "fax";
    public static final String PARM_CONTACT_FIRSTNAME = "firstname";
    public static final String PARM_CONTACT_LASTNAME = "lastname";
    public static final String PARM_CONTACT_ALLOWBYEMAIL = "contactbyemail";
    public static final String PARM_CONTACT_ALLOWBYPHONE = "contactbyphone";
    public static final String PARM_CONTACT_ALLOWBYFAX = "contactbyfax";
    public static final String PARM_CONTACT_ALLOWBYPOSTAL = "contactbypostal";
    public static final String PARM_CONTACT_ALLOWCOMMUNITYNEWS = "subscribenews";
    /**
     * Allow values are lowercase "yes" and "no", unlike ParamData.Yes and No. String equals is
     * case-sensitive, so the two sets do not match each other.
     */
    public static final String ALLOW_YES = "yes";
    public static final String ALLOW_NO = "no";
    public static final String PARM_CONTACT_PASSPHRASE = "passphrase";
    // Rest of the optional contact parameters
    public static final String PARM_CONTACT_NICKNAME = "nickname";
    public static final String PARM_CONTACT_TITLE = "title";
    public static final String PARM_CONTACT_SALUTATION = "salutation";
    public static final String PARM_CONTACT_ADDRESS1 = "address1";
    public static final String PARM_CONTACT_ADDRESS2 = "address2";
    public static final String PARM_CONTACT_CITY = "city";
    public static final String PARM_CONTACT_STATE = "state";
    public static final String PARM_CONTACT_OTHERLOCATION = "otherlocation";
    public static final String PARM_CONTACT_POSTALCODE = "postalcode";
    public static final String PARM_CONTACT_COUNTRY = "country";
    public static final String PARM_CONTACT_LOCALE = "locale";
    public static final String PARM_CONTACT_ANONYMOUS = "anonymous";
    // Other parms
    public static final String PARM_OTHER_PLATFORM_RAW_NAME = "platformraw";
    public static final String PARM_OTHER_PLATFORM_BASE = "platformbase";
    public static final String PARM_OTHER_PLATFORM_MAJOR = "platformmajor";
    public static final String PARM_OTHER_PLATFORM_MINOR = "platformminor";
    public static final String PARM_OTHER_PLATFORM_BUILD = "platformbuild";
    public static final String PARM_OTHER_LANGUAGE = "localization";
    public static final String PARM_OTHER_REGION = "region";
    public static final String PARM_OTHER_ENCODING = "encoding";
    public static final String PARM_OTHER_CLIENT_ID = "clientid";
    public static final String PARM_OTHER_CLIENT_VERSION = "clientversion";
    public static final String PARM_OTHER_CLIENT_BUILD = "clientbuild";
    public static final String PARM_OTHER_CLIENT_SKU = "clientsku";
    public static final String PARM_OTHER_ISTRIAL = "istrial";
    // Other Outgoing Parms
    public static final String PARM_ROUTING_IP = "routeip";
    public static final String PARM_ROUTING_HOST = "routehost";
    // Serial and slip parms
    public static final String PARM_SERIAL_COUNT = "serialcount";
    public static final String PARM_SLIP_COUNT = "slipcount";
    public static final String PARM_SLIP_NUM = "slip";
    public static final String PARM_SLIP_NAME_NUM = "slipname";
    public static final String PARM_SESSION_LOCK = "sessionlock";
    public static final String PARM_NODE_LOCK = "nodelock";
    // Control Parms
    public static final String PARM_LICENSE_TYPE = "ltype";
    // Error codes
    public final static int ERROR_NONE = 0;
    public final static int ERROR_UNKNOWN = 1;
    public final static int ERROR_DEBUG = 2;
    public final static int ERROR_REQUIRED_DATA_MISSING = 3;
    public final static int ERROR_CANT_CONNECT = 4;
    public final static int ERROR_STREAMING_ERROR = 5;
    public final static int ERROR_NO_INTERNET = 6;
    public final static int ERROR_CANT_FIND_SERVER = 7;
    public final static int ERROR_CONNECTION_DROPPED = 8;
    /**
     * From 10 upward these codes describe member and registration failures. Note that 18 to 26 are
     * reused below for update errors, so a code's meaning depends on whether the reply came from a
     * registration or an update.
     */
    public final static int ERROR_COMMUNITY_SITE_DOWN = 9;
    // Returning different error codes for different member registration failures.
    public final static int ERROR_INVALID_COMMUNITY_MEMBER = 10;
    // The request keypair had invalid data.
    public final static int ERROR_INVALID_REQUEST_KEYPAIR = 11;
    // The request keypair was used previously by this user, and thus can't be used
    // again
    public final static int ERROR_REQUEST_KEYPAIR_USAGE_EXCEEDED = 12;
    // The request keypair is being used by a different session, and thus can't
    // be used by this session
    public final static int ERROR_REQUEST_KEYPAIR_IN_USE_BY_OTHER = 13;
    // The submitted community member name is already in use, and thus can't be
    // used again
    public final static int ERROR_NEWMEMBER_USERNAME_IN_USE = 14;
    
    // The submitted community member e-mail is already in use, and thus can't be
    // used again
    public final static int ERROR_NEWMEMBER_EMAIL_IN_USE = 15;
    // The submitted community member data is missing a required field(s).
    public final static int ERROR_NEWMEMBER_DATA_MISSING = 16;
    // The community member was unable to upgrade to the professional config, thus the
    // registration attempt failed.
    public final static int ERROR_UPGRADE_FAILED = 17;
    // The custom config selections don't match any custom config rows for this
    // product
    public final static int ERROR_INVALID_CUSTOM_CONFIG_SELECTION = 18;
    // The trial passcode cannot be used for this session.
    public final static int ERROR_REQUEST_PASSCODE_USAGE_EXCEEDED = 20;
    // The product is not valid for the serial number.
    public final static int ERROR_PRODUCT_NOT_VALID_FOR_SERIAL = 21;
    // This ERROR code is used when the sale country is not valid for the current
    // Existing user (hasSalesRegions = 1)
    public final static int ERROR_INVALID_COUNTRY_EXISTING_USER_ACCOUNT = 22;
    // This ERROR code is used when the country of a registered user
    // (PARM_CONTACT_COUNTRY)
    // member is not a valid sales region
    public final static int ERROR_INVALID_COUNTRY_NEW_USER_ACCOUNT = 23;
    // The eSlip seat has been deactivated.
    public final static int ERROR_DEACTIVATED_SEAT_FOR_E_SLIP = 26;
    // The eSlip seat count has been exceeded.
    public final static int ERROR_EXCEEDED_SEAT_COUNT_E_SLIP = 27;
    
    // This ERROR code is used when attempt to register an eDownload.
    public final static int ERROR_E_SLIP_NO_DIRECT_REGISTRATION = 28;
    
    // This ERROR code is used when the billing address country is blocked
    public final static int ERROR_MEMBER_COUNTRY_BLOCKED = 29;
    
    /**
     * Username and email are both in use. This is a separate code, not 14 and 15 added together.
     */
    public final static int ERROR_NEWMEMBER_USERNAME_AND_EMAIL_IN_USE = 30;
    
    public final static int ERROR_MAX_INSTALL_COUNT_ONE = 31;
    
    public final static int ERROR_NEWMEMBER_USERNAME_DEACTIVATED = 32;
    public final static int ERROR_NEWMEMBER_EMAIL_DEACTIVATED = 33;
    public final static int ERROR_NEWMEMBER_USERNAME_AND_EMAIL_DEACTIVATED = 34;
    
    
    /**
     * Codes from 101 up are spaced well apart from the small ones, and ERROR_SERVER (10000) lies
     * above all of them.
     */
    public final static int ERROR_WRONG_LICENSE = 101;
    public final static int ERROR_PRODUCT_EXPIRED = 301;
    public final static int ERROR_PLATFORM_MISMATCH = 302;
    public final static int ERROR_INTERNAL_SN = 351;
    public final static int EMAIL_REG_FWD_DISABLED = 401;
    public final static int ERROR_SERVER = 10000;
    // These are the strings used to reference their respective parameters
    public final static String PARM_REMOTE_KEY_PAIRS = "remote_key_pairs";
    public final static String PARM_LOCAL_KEY_PAIRS = "local_key_pairs";
    public final static String PARM_FROM_HEADER = "relay_address";
    // Update prefixed params
    public final static String PARAM_UPDATE_SUITE = "sn";
    /**
     * These short keys must stay unique within one request. PARAM_SECURITY_TOKEN and
     * PARAM_SERVICE_TYPE are both "st", so a map keyed by them keeps only the last value put.
     */
    public final static String PARAM_REGKEY = "rk";
    public final static String PARAM_USERNAME = "un";
    public final static String PARAM_PASSWORD = "pw";
    public final static String PARAM_EMAIL = "eml";
    public final static String PARAM_SECURITY_TOKEN = "st";
    public final static String PARAM_UPDATE_TYPE = "tat";
    public final static String PARAM_SERVICE_TYPE = "st";
    public final static String PARAM_TRIGGER_TYPE = "tt";
    public final static String PARAM_LAST_UPDATE = "lu";
    public final static String PARAM_UPDATE_PREVIEW = "pv";
    public final static String PARAM_UPDATE_AVAILABLE = "ua";
    public final static String PARAM_UPDATE_PACKAGE = "upkg";
    public final static String PARAM_UPDATE_ID = "uid";
    public final static String PARAM_PACKAGE = "pkg";
    public final static String PARAM_LAST_ERROR_CODE = "lec";
    public final static String PARAM_LAST_ERROR_MSG = "lem";
    public final static String PARAM_UPDATE_SLIP = "uslip";
    public final static String PARAM_CREATION_DATE = "cdate";
    /**
     * The string "med" is the same as ParamData.ATTR_MAINTANANCE_EXP. Editing one without the
     * other separates the slip attribute from the update parameter.
     */
    public final static String PARAM_MAINTENANCE_EXPIRATION = "med";
    public final static String PARAM_UPDATE_LEVEL = "ulvl";
    /**
     * Each prefix ending in an underscore is paired with a matching total key. Profile, license,
     * session and error entries each have their own count key, so changing one prefix leaves the
     * others alone.
     */
    public final static String PARAM_PROFILE = "profile_";
    public final static String PARAM_PROFILE_TOTAL = "proftot";
    public final static String PARAM_LICENSE_ADAPTERS = "license_";
    public final static String PARAM_LICENSE_ADAPTERS_TOTAL = "licensetot";
    public final static String PARAM_SESSION_ADAPTERS = "session_";
    public final static String PARAM_SESSION_ADAPTERS_TOTAL = "sessiontot";
    public final static String PARAM_ERROR_ADAPTERS = "error_";
    public final static String PARAM_ERROR_ADAPTERS_TOTAL = "errortot";
    public static final String PARAM_CUSTOM_CONFIG_COUNT = "custom_config_count";
    public static final String PARAM_POSSIBLE_CUSTOM_CONFIGS = "possible_custom_configs";
    public static final String PARAM_POSSIBLE_CUSTOM_CONFIGS_ID = "possible_custom_configs_id";
    public static final String PARAM_SELECTED_CUSTOM_CONFIGS = "selected_custom_configs";
    public static final String PARAM_SELECTED_CUSTOM_CONFIGS_ID = "selected_custom_configs_id";
    public static final String PARAM_TRIAL_REQUESTED_BEFORE = "trial_requested_before";
    // Optional update parameters
    // Update Type
    public final static int UPDATE_TYPE_UNKNOWN = -1;
    public final static int UPDATE_TYPE_FREE_UPDATES = 1;
    public final static int UPDATE_TYPE_PAID_UPDATES = 2;
    // Trigger Type
    public final static int TRIGGER_TYPE_UNKNOWN = 0;
    public final static int TRIGGER_ACTION_DOWNGRADE = 1;
    public final static int TRIGGER_ACTION_UPDATE = 2;
    public final static int TRIGGER_ACTION_UPDATE_QUERY_ONLY = 3;
    // LMv2
    public final static int TRIGGER_ACTION_SERVER_SERIAL_INFO_EXTENDED = 4;
    // LMv1
    public final static int TRIGGER_ACTION_SERVER_SERIAL_INFO = 5;
    public final static int TRIGGER_ACTION_REQUEST_TRIAL_SLIPS = 6;
    public final static int TRIGGER_ACTION_RENEW_ESLIPS = 7;
    // Unknown trigger action
    public final static int TRIGGER_ACTION_UNKNOWN = 0;
    // Update error codes
    // No updates are currently available for this slip
    public final static int ERROR_NO_UPDATES_AVAILABLE = 18;
    // The updated cannot be applied to the target computer
    public final static int ERROR_UPDATE_NOT_PERMISSABLE = 19;
    // There is no serial number attached to the target computer
    public final static int ERROR_INVALID_SERIAL_NUMBER = 20;
    // There are no daysLeft licenses for the serial number on the target computer
    public final static int ERROR_NO_LICENSES_FOR_SERIAL = 21;
    // There is no Product Authorization stored in the serial number (bad thing)
    public final static int ERROR_NO_LICENSE_MANAGER_CODE = 22;
    // No licenses in the current suite for current user (however a previous suite
    // did have...
    public final static int ERROR_NO_LICENSES_FOR_SUITE = 23;
    // No request was generated
    public final static int ERROR_NO_REQUEST_GENERATED = 24;
    /**
     * Marks a malformed update request, as opposed to ERROR_NO_REQUEST_GENERATED (24), where no
     * request was produced.
     */
    public final static int ERROR_INVALID_UPDATE_REQUEST = 25;
    // Error is not implemented yet.
    public final static int ERROR_NOT_IMPLEMENTED_YET = 26;
    // Feature Ids
    // This feature will interact with updates
    public final static int FEATURE_ID_UPDATE = 1;
    // This should be used for all registrations - may extend this to add explicit
    // types
    // Like Upgrade, AddUsers, etc.
    public final static int FEATURE_ID_REGISTER = 2;
}
