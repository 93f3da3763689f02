/*
 * Classifies a folder as an Eclipse install by its .eclipseproduct properties and checks its
 * features folder for needed plugins. test returns the version class and, as a side effect,
 * rewrites the static EMF status that getEmfInstalationStatus returns, so that getter must be read
 * after test. The two DBO checks look at the same places but return booleans and touch no shared
 * state.
 */
package com.lanronia.talon.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public enum EclipseTester {
	
	ECLIPSE_V36_PLUS,
	UNIDENTIFIED,
	OLD_ECLIPSE;
	
	
	/**
	 * Shared across calls; each test resets it, so it tells of the last folder tested.
	 */
	private static RequiredPluginsInstalationStatus emfInstalationStatus = RequiredPluginsInstalationStatus.UNIDENTIFIED;
	
	public static EclipseTester test(File folder){
		// Only the first .eclipseproduct file decides: a different or missing id leaves
		// UNIDENTIFIED, and a missing folder or a read failure gives the same.
		EclipseTester result = UNIDENTIFIED;
		emfInstalationStatus = RequiredPluginsInstalationStatus.UNIDENTIFIED;
		try{
			if(folder == null || !folder.isDirectory()){
				return result;
			}
			
			File[] files = folder.listFiles();
			File file;
			for (int i = 0, len = files.length; i < len; i++) {
				file = files[i];
				if(file.getName().equals(".eclipseproduct")){
					Properties p = new Properties();
					p.load(new FileInputStream(file));
					String id = p.getProperty("id");
					if(id != null && id.equals("org.eclipse.platform")){
						String version = p.getProperty("version");
						// Versions 3.6 to 3.9 and majors 4 to 9 pass. "3.5.2" gives OLD_ECLIPSE
						// and "4.2.0" gives ECLIPSE_V36_PLUS, while "10.0" fails the one-digit
						// pattern and so also gives OLD_ECLIPSE.
						boolean compatible = version != null && (version.matches("3\\.[6-9].*") || version.matches("[4-9]\\..*"));
						result = compatible ? ECLIPSE_V36_PLUS : OLD_ECLIPSE;
						/*
						 *  check the required EMF plugins in the features folder
						 */
						if(compatible){
							File featuresFolder = new File(folder.getPath() + File.separatorChar +"features");
							if(featuresFolder.exists() && featuresFolder.isDirectory()){
								Map<String, Boolean> pluginsStatus = new HashMap<String, Boolean>();
								pluginsStatus.put("org\\.eclipse\\.emf\\.common_2\\.[5-9].*", Boolean.FALSE);
								pluginsStatus.put("org\\.eclipse\\.emf\\.common\\.ui_2\\.[5-9].*", Boolean.FALSE);
								pluginsStatus.put("org\\.eclipse\\.emf\\.ecore_2\\.[5-9].*", Boolean.FALSE);
								
								if(checkPluginsInstallation(featuresFolder, pluginsStatus)){
									// The status stays UNIDENTIFIED unless all three patterns are
									// found.
									emfInstalationStatus = RequiredPluginsInstalationStatus.EMF_INSTALLED_OK;
								}
							}
						}
						return result;
					}
					
					return result;
				}
			}
		}
		catch(IOException ioe){
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param featuresFolder
	 * @param pluginsStatus
	 * @return  true - if EMF 2.5 is installed (will check if org.eclipse.emf.common_2.[5-9]*, org.eclipse.emf.common.ui_2.[5-9]* and org.eclipse.emf.ecore_2.[5-9]* are installed)
	 */
	private static boolean checkPluginsInstallation(File featuresFolder, Map<String, Boolean> pluginsStatus){
		// Each directory marks at most one pattern, the first it matches, in the map passed in.
		// The result is true only when every pattern got marked. "org.eclipse.emf.common.ui_2.5.0"
		// marks only the ui pattern, since the common pattern needs "_2" right after "common".
		for (File tmpfile : featuresFolder.listFiles()) {
			if(tmpfile.isDirectory()) {
				for(String regex : pluginsStatus.keySet()){ 
					if(tmpfile.getName().matches(regex)){
						pluginsStatus.put(regex, Boolean.TRUE);
						break;
					}
				}
			}
		}
		boolean installed = true;
		for(String regex : pluginsStatus.keySet()){
			if(pluginsStatus.get(regex).equals(Boolean.FALSE)){
				installed = false;
				break;
			}
		}
		
		return installed;
	}

	public static RequiredPluginsInstalationStatus getEmfInstalationStatus(){
		return emfInstalationStatus;
	}
	
	/**
	 * True when features holds a folder whose name starts with
	 * "com.lanronia.dboptimizer-feature".
	 */
	public static boolean testDBOfeatureExists(File folder){
		if (folder == null || !folder.isDirectory())
		{
			return false;
		}

		File featuresFolder = new File(folder.getPath() + File.separatorChar + "features");
		if (featuresFolder.exists() && featuresFolder.isDirectory())
		{
			for (File tmpfile : featuresFolder.listFiles())
			{
				// Matching is by folder name only; the folder's contents are not checked.
				if (tmpfile.isDirectory() && tmpfile.getName().matches("com\\.lanronia\\.dboptimizer-feature.*"))
					return true;
			}
		}
		return false;
	}
	public static boolean testDBOProductExists(File folder){
		if (folder == null || !folder.isDirectory())
		{
			return false;
		}
		try
		{
			File[] files = folder.listFiles();
			for (File file : files)
			{
				// The first .eclipseproduct settles the answer; an unreadable one gives false.
				if (file.getName().equals(".eclipseproduct"))
				{
					Properties p = new Properties();
					try (FileInputStream in = new FileInputStream(file))
					{
						p.load(in);
					}
					String id = p.getProperty("id");
					if (id != null && id.equals("com.lanronia.dboptimizer.product")) { return true; }
					return false;
				}
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return false;
	}
}
