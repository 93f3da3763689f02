/*
 * Windows-only install step that reads the license state and publishes it to installer variables.
 * install finds the InstallerData folder beside the launch directory, extracts the locator DLL
 * from Execute.zip if it is missing, and reads $PRODUCT_ID$. initSlipManager must run before
 * checkLicenseStatus, which needs slipManager. checkLicenseStatus picks the base product and turns
 * it into display text and an XE flag, which install stores in $LICENSE_INFO$ and $IS_XE$.
 */
package com.lanronia.talon.install;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctStandardLoader;
import com.tormevo.sanctuary.locator.service.DirectoryLocatorService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CheckLicenseInfoCustomCode extends CustomCodeAction {
	private static final String SANCTUARY_DLL = "sanctlocatorlib.dll";

	/**
	 * the "most global" folder.
	 */
	private static final String LANRONIA = "Lanronia";
	private static final String LICENSES_DIR = ".licenses";
	private static final String BASE_LICENSE = "baseLicense";
	private static final String XE_SUPPORT = "XESupport";
	public static final String OS_PARAM = "os.name";
	public static final String OS_WINDOWS = "windows";
	private Integer productId;
	protected SanctLicenseManager slipManager;
	private String licenseInfoString;
	private boolean isXE;

	/**
	 * Builds a title line, then a status line. Term or trial products not marked as nonexpiring
	 * network licenses get a days-left message: 0 or less uses message 1, exactly 1 uses message
	 * 2, and 12 formats message 3 with "12". Every other product gets message 4. A null product
	 * gives message 5 alone.
	 */
	private String getInfo(Product productInfo) {
		StringBuilder builder = new StringBuilder();
		if (productInfo != null) {
			builder.append(Messages.getString("CheckLicenseInfoCustomCode.0") + productInfo.getTitle());
			String licenseKeyStatus = "";
			boolean nonexpiringNetworkLicense = productInfo.isEnterpriseInfo() && !productInfo.isEnterpriseInfoExactDate();
			if ((productInfo.isTerm() || productInfo.isTrial()) && !nonexpiringNetworkLicense) {
				int daysLeft = productInfo.getDaysLeft();
				if (daysLeft <= 0)
					licenseKeyStatus = Messages.getString("CheckLicenseInfoCustomCode.1");
				else if (daysLeft == 1)
					licenseKeyStatus = Messages.getString("CheckLicenseInfoCustomCode.2");
				else
					licenseKeyStatus = MessageFormat.format(Messages.getString("CheckLicenseInfoCustomCode.3"), Integer.toString(daysLeft));
			} else // perpetual, enterprise
			{
				licenseKeyStatus = Messages.getString("CheckLicenseInfoCustomCode.4");
			}
			builder.append(System.getProperty("line.separator"));
			builder.append(licenseKeyStatus);
		} else {
			builder.append(Messages.getString("CheckLicenseInfoCustomCode.5"));
		}
		return builder.toString();
	}

	/**
	 * Exceptions are swallowed, so slipManager can be left null or only partly set up.
	 */
	private void initSlipManager(String dllPath) {
		try {
			slipManager = SanctStandardLoader.newLicenseManagerInstance();
			if (slipManager != null) {
				slipManager.useStrongFileLocking(false);
				DirectoryLocatorService service = DirectoryLocatorService.getDirectoryLocatorService(dllPath);
				// licenses location where slipManager expects info/slip files
				String path = service.getCommonApplicationsDirectory() + File.separator + LANRONIA;
				File rootDir = new File(path);
				File slipFile = rootDir;
				File infoFile = new File(rootDir, LICENSES_DIR);
				File talkFile = rootDir;
				File dllfolder = rootDir;
				// The info files live in the ".licenses" subfolder; the slip, talk and DLL folders
				// are all the Lanronia root.
				slipManager.init(infoFile, slipFile, talkFile, dllfolder, 5, productId);
				slipManager.load();
				// synch runs only when load left no info file.
				if (!slipManager.infoFileExists())
					slipManager.synch();
			}
		} catch (Exception e) { // everything is caught
		}
	}

	private Product getProduct() {
		// Arrays.asList is backed by the array, so the sort reorders products itself and the loop
		// below walks them in compareProducts order. The first active product whose BASE_LICENSE
		// attribute is "T" or "yes", in any case, wins; if none qualifies the result is null.
		Product[] products = slipManager.getProductInfoSet(productId, true);
		List<Product> products_sorted = Arrays.asList(products);
		// get the product, which is set as a base product
		Collections.sort(products_sorted, new Comparator<Product>() {
			public int compare(Product prod0, Product prod1) {
				return slipManager.compareProducts(prod0, prod1);
			}
		});
		for (Product currentProductInfo : products) {
			String val = currentProductInfo.getCustomAttributeValue(BASE_LICENSE);
			if ((("T".equalsIgnoreCase(val)) || ("yes".equalsIgnoreCase(val))) && slipManager.isActive(currentProductInfo))
				return currentProductInfo;
		}
		return null;
	}

	private void checkLicenseStatus() {
		// get the product, which is set as a base product
		Product productInfo = getProduct();
		licenseInfoString = getInfo(productInfo);
		// Only "T" in any case sets XE; "yes" does not, unlike the base-license test.
		isXE = productInfo != null ? "T".equalsIgnoreCase(productInfo.getCustomAttributeValue(XE_SUPPORT)) : false;
	}

	public String getInstallStatusMessage() {
		return null;
	}
	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException {
		// Any OS name containing "windows" after lowercasing qualifies; on other platforms install
		// does nothing.
		String platform = System.getProperty(OS_PARAM).toLowerCase();
		if (platform.indexOf(OS_WINDOWS) > -1){
			String tmpDir = ip.substitute("$prop.user.dir$");
			// The folder is the parent of user.dir plus "/InstallerData"; with user.dir "C:\a\b"
			// it becomes "C:\a/InstallerData".
			String resourcePath = new File(tmpDir).getParent() + "/InstallerData";
			String dllPath = resourcePath + File.separator + SANCTUARY_DLL;
			File dllfile = new File(dllPath);
			if (!dllfile.exists()){
				extractDLLFromResource (resourcePath, SANCTUARY_DLL);		
			}
			// A non-numeric $PRODUCT_ID$ throws NumberFormatException out of install.
			productId = Integer.valueOf(ip.getVariable("$PRODUCT_ID$").toString());
			initSlipManager(dllPath);
			
			checkLicenseStatus();
			// $LICENSE_INFO$ is left untouched when the text is blank, while $IS_XE$ is always
			// set.
			if (licenseInfoString != null && licenseInfoString.trim().length() > 0)
				ip.setVariable("$LICENSE_INFO$", licenseInfoString);
			ip.setVariable("$IS_XE$", isXE);
		}

	}

	public void uninstall(UninstallerProxy up) throws InstallException {
	}

	/**
	 * Copies until read returns -1, then closes both streams, so callers must not reuse them.
	 */
	private static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}
	/**
	 * Extracts targetFile from Execute.zip in resourcePath into resourcePath.
	 */
	private void extractDLLFromResource (String resourcePath, String targetFile){
        try {
              ZipFile zipFile = new ZipFile(resourcePath + File.separator + "Execute.zip");

              for(Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // Only a file entry whose full name equals targetFile matches, so the DLL must
                    // sit at the zip root. The first match is written to resourcePath and the scan
                    // stops.
                    if(!entry.isDirectory() && entry.getName().equals(targetFile)){

                          // copy the entry into resourcePath
                          copyInputStream(zipFile.getInputStream(entry),
                                      new BufferedOutputStream(new FileOutputStream(resourcePath + File.separator + targetFile)));
                          break;
                    }
              }
              zipFile.close();
        } catch(IOException ioe) {
              // Read or write failures are only printed, and install continues without the DLL.
              ioe.printStackTrace();
        }
	}	
	

}
