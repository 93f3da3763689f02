/*
 * Holds shared String constants for the Sanctuary clients: names, file names, a package prefix,
 * mail addresses and host names. Each is a compile-time constant, so its value is copied into
 * every class that reads it, and a change reaches a caller only when that caller is recompiled.
 */
package com.tormevo.sanctuary.c8;

/**
 * Common system settings for Sanctuary clients
 * 
 */
public interface ICommonTeamSettings {
	public final static String COMMON_TEAM = "Northwind";

	public final static String COMMON_TEAM_B = "Southfield";

	public final static String COMMON_TEAM_EMB = "Eastgate";

	public final static String DEV_NETWORK = "Northwind/Southfield Developer Network";

	/**
	 * Holds the same text as COMMON_TEAM_LS_CONFIG_ZIP_NAME but is a separate constant, so
	 * changing one leaves the other as it is.
	 */
	public final static String COMMON_TEAM_LC = "lanronia";

	public final static String COMMON_TEAM_FLEXNET_TORMEVO_VENDOR_NAME = "borland";

	public final static String COMMON_TEAM_FLEXNET_LANRONIA_VENDOR_NAME = "embtcdgr";

	public final static String COMMON_TEAM_LS_CONFIG_ZIP_NAME = "lanronia";

	/**
	 * Both license file names start with a dot, which hides them from default directory listings
	 * on Unix-like systems; DEFAULT_COMMON_TEAM_DIR follows the same pattern.
	 */
	public final static String COMMON_TEAM_LICENSE_FILE = ".cg_license";

	public final static String TORMEVO_BAK_LICENSE_DEFAULT_NAME = ".cgb_license";

	public final static String DEFAULT_COMMON_TEAM_DIR = ".tormevo";

	/**
	 * Ends with a period, so appending a simple class name gives a fully qualified name in this
	 * package tree.
	 */
	public final static String COMMON_TEAM_PACKAGE = "com.tormevo.sanctuary.";

	public final static String COMMON_TEAM_EMAIL_REG = "reg@southfield.example";

	public final static String COMMON_TEAM_EMAIL_SERVER = "mailhost.southfield.example";

	public final static String COMMON_TEAM_ACCT_MGR_EMAIL = "accountmgr@southfield.example";

	/**
	 * Each suffix starts with the at sign, so it is appended directly to a mailbox name to form an
	 * address.
	 */
	public final static String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX = "@northwind.example";

	public final static String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX_B = "@southfield.example";

	public final static String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX_MF = "@westpoint.example";

	public final static String COMMON_TEAM_SANCT_ADMIN_EMAIL_SUFFIX_EMB = "@eastgate.example";

	public final static String COMMON_TEAM_SANCTUARY_EMAIL = "sanctuary_team@southfield.example";

	public final static String COMMON_TEAM_HOME_URL = "http://www.northwind.example";

	public final static String COMMON_TEAM_WEB_REG_URL = "http://reg.northwind.example";

	public final static String COMMON_TEAM_REGISTER_V1 = "register.northwind.example";

	public final static String COMMON_TEAM_COOKIE_DOMAIN = ".northwind.example";

	/**
	 * Like COMMON_TEAM_REGISTER_V1, this is a bare host name with no scheme, unlike the http and
	 * https constants, so callers must supply one.
	 */
	public final static String COMMON_TEAM_DIRECT_URL = "license.northwind.example";

	public final static String COMMON_TEAM_SANCT_ADMIN_URL = "http://license-admin.northwind.example";

	public final static String COMMON_TEAM_SANCT_ADMIN_URL_B = "http://license-admin.southfield.example";

	public final static String COMMON_TEAM_NETWORK_URL = "http://members.northwind.example";

	public final static String COMMON_TEAM_EDIT_ACCOUNT_CGI = "https://members.northwind.example/editaccount.aspx";

	public final static String COMMON_TEAM_MUDDY_URL = "http://muddy.southfield.example";

	public final static String COMMON_TEAM_NETWORK_ACR = "CDN";
}
