package com.tormevo.sanctuary.locator.service;

import java.io.File;

/**
 * <p>
 * Returns operating system specific locations for commonly used directories
 * 
 */
public final class DirectoryLocatorService {
  /**
   * This reads "os.name" once per instance through a case-insensitive substring match. The
   * constants it uses are compile-time constants, so declaration order does not matter.
   */
  private boolean isWindows =
      System.getProperty(JAVA_OS_PROP).toLowerCase().indexOf(WINDOWS_OS) > -1;
  private static final String USER_HOME = "user.home";
  private static final String JAVA_OS_PROP = "os.name";
  private static final String WINDOWS_OS = "windows";
  public static final String INFO_DIR = ".licenses";

  private static DirectoryLocatorService instance = null;
  private static boolean libLoaded = false;

  private String commonAppsDir = null;

  /**
   * <p>
   * Get an instance of this class.
   * </p>
   */
  public static synchronized DirectoryLocatorService getDirectoryLocatorService(String dllPath) {
    // The service is a lazy singleton. dllPath is only used on the first call, and later paths are
    // ignored even if the load failed.
    if (instance == null) {
      instance = new DirectoryLocatorService();
      if (instance.isWindows) { // attempt to load DLL
        try {
          System.load(dllPath);
          libLoaded = true;
        } catch (Throwable e) {
          libLoaded = false;
        }
      }
    }
    return instance;
  }

  private DirectoryLocatorService() {}

  /**
   * <p>
   * This routine returns a string containing the home directory of the user.
   * 
   * @return Returns a directory name if found. Returns null if nothing is found
   */
  private native String GetHomeDir();

  /**
   * <p>
   * Get the user's home directory.
   * </p>
   * 
   * @return the user's home directory. The return value should never be
   *         <code>null</code>.
   */
  public String getUserHomeDirectory() {
    // The native lookup runs only on Windows with the library loaded. A null result falls back to
    // the "user.home" property.
    String homeDir = null;
    if (isWindows && libLoaded) {
      homeDir = GetHomeDir();
    }
    if (homeDir == null) {
      homeDir = System.getProperty(USER_HOME);
    }
    return homeDir;
  }

  /**
   * <p>
   * This routine returns a string containing the CSIDL_COMMON_APPDATA directory
   * on Windows. For other operating systems, it returns a null.
   * 
   * @return Returns a directory name if found. Returns null if nothing is found
   */
  private native String FindCommonAppsDir();

  /**
   * <p>
   * Get the CSIDL_COMMON_APPDATA wrapper.
   * </p>
   * 
   * @return the CSIDL_COMMON_APPDATA directory
   */
  public String getCommonApplicationsDirectory(String defaultAppsDir) {

    // The first non-null result is cached for the instance's lifetime. After that, later
    // defaultAppsDir arguments are ignored.
    if (commonAppsDir == null && isWindows && libLoaded) {
      commonAppsDir = FindCommonAppsDir();
    }
    if (commonAppsDir == null && defaultAppsDir != null) {
      commonAppsDir = defaultAppsDir;
    }
    return commonAppsDir;
  }

  public String getCommonApplicationsDirectory() {
    return getCommonApplicationsDirectory(null);
  }

  /**
   * <p>
   * This routine returns a string containing the CSIDL_APPDATA directory on
   * Windows. For other operating systems, it returns a null.
   * 
   * @return Returns a directory name if found. Returns null if nothing is found
   */
  private native String FindCurrentUserAppsDir();

  /**
   * <p>
   * Get the CSIDL_APPDATA wrapper.
   * </p>
   * 
   * @return the CSIDL_APPDATA directory
   */
  public String getCurrentUserApplicationsDirectory() {
    String currentUserAppsDir = null;
    if (isWindows && libLoaded) {
      currentUserAppsDir = FindCurrentUserAppsDir();
    }
    if (currentUserAppsDir == null) {
      currentUserAppsDir = System.getProperty(USER_HOME);
    }
    return currentUserAppsDir;
  }

  public boolean isWindows() {
    return this.isWindows;
  }

  /**
   * Gets a directory appropriate for storing/retrieving node or auth locked
   * licenses.
   * 
   * @param isNodeLocked boolean - if true, store/retrieve node locked license
   * @param defaultLicenseDir File
   */
  public File getLicenseDirectory(boolean isNodeLocked, File defaultLicenseDir) {
    File infoDir = null;
    String appsDir = null;
    String fallbackDir = null;
    if (isNodeLocked) {
      appsDir = this.getCommonApplicationsDirectory();
      fallbackDir = defaultLicenseDir.getAbsolutePath(); // use default
                                                         // license
                                                         // directory
    } else {
      appsDir = this.getCurrentUserApplicationsDirectory();
      fallbackDir = System.getProperty(USER_HOME);
    }
    infoDir = this.getLicenseDirectory(isNodeLocked, appsDir);
    // The fallback is tried when the preferred location could not be created or is unavailable.
    if (infoDir == null || !infoDir.exists()) {
      infoDir = this.getLicenseDirectory(isNodeLocked, fallbackDir);
    }

    return infoDir;
  }

  /**
   * Gets a (.licenses) directory using the supplied parent directory
   * 
   * @param applicationDir String - parent directory under which the vendor
   *        directory is created
   * @param isNodeLocked boolean - selects which vendor directory is used
   */
  private File getLicenseDirectory(boolean isNodeLocked, String applicationDir) {
    File infoDir = null;
    if (applicationDir != null) {
      // Node-locked and user licenses use separate vendor folders so the two kinds never share a
      // directory.
      String dirName = isNodeLocked ? "Harborview" : "Brightline";
      File dir = new File(applicationDir, dirName);
      if (!dir.exists()) {
        dir.mkdirs();
      }

      // Create .licenses directory if it doesn't already exist.
      infoDir = new File(dir, INFO_DIR);
      if (!infoDir.exists()) {
        infoDir.mkdirs();
      }
    }

    return infoDir;
  }

  /**
   * <p>
   * Determines the location to look for user specific Slip licenses on a system
   * to import them into a directory.
   * </p>
   * 
   * @param isNodeLocked indicates if we're dealing with networked or local
   *        licenses
   * @return slip import directory based on license type and operating system.
   */
  public File getSlipImportDirectory(boolean isNodeLocked) {
    String appsDir = null;
    String fallbackDir = null;
    File commonTeamDir = null;

    if (isNodeLocked) {
      appsDir = getCommonApplicationsDirectory();
    } else {
      appsDir = getCurrentUserApplicationsDirectory();
      fallbackDir = System.getProperty(USER_HOME);
    }

    if (appsDir != null) {
      String dirName = isNodeLocked ? "Harborview" : "Brightline";
      commonTeamDir = new File(appsDir, dirName);
      if (!commonTeamDir.exists()) {
        commonTeamDir.mkdirs();
      }
    }
    // Only user licenses fall back to the home directory. A node-locked lookup may return null or
    // a path that does not exist.
    if (commonTeamDir == null || !commonTeamDir.exists() || !commonTeamDir.isDirectory()) {
      if (!isNodeLocked) {
        commonTeamDir = new File(fallbackDir);
      }
    }

    return commonTeamDir;
  }

}
