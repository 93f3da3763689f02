package com.tormevo.sanctuary.el.common;

import com.tormevo.sanctuary.el.flexlm.FlexlmLicense;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.lm.mgr.ProductInfoOverrider;

import java.io.File;

public class HooksImpl implements ProductInfoOverrider
{
  /**
   * This method is called before OrderedProductInfo is passed to an instance of
   * Product.
   * Clients can override this method to make changes to the object
   * 
   * @param osm -
   *            The SlipManager that is calling this method
   * @param opi -
   *            The populated OrderedProductInfo object
   */
  public void overrideProductInfo(SlipManager osm, OrderedProductInfo opi)
  {
    overrideProductInfo(osm.getDefaultDir(), opi);
  }

  /**
   * This method is called before OrderedProductInfo is passed to an instance of
   * Product.
   * Clients can override this method to make changes to the object
   * 
   * @param defaultDir -
   *            The default dir for the slipStore
   * @param opi -
   *            The populated OrderedProductInfo object
   */
  public void overrideProductInfo(File defaultDir, OrderedProductInfo opi)
  {
    if (opi != null)
    {
      // Only a file named FlexlmLicense.LICENSE_FILE_NAME directly inside defaultDir switches the
      // product over; without it, opi is left unchanged.
      File licenseFile = new File(defaultDir, FlexlmLicense.LICENSE_FILE_NAME);
      if (licenseFile.exists())
      {
        opi.setCustomAttribute("styp", Integer.toString(1));
        // FlexlmLicense.checkout uses this path in place of a port@host server address, so it is
        // stored as an absolute path.
        opi.setCustomAttribute(FlexlmLicense.FILE_PATH_KEY, licenseFile.getAbsolutePath());
        opi.setTransient(true);
      }
    }
  }
}
