/*
 * Wraps two string-keyed attribute maps that describe a licensed product and answers licensing
 * questions from them: term type, trial, temporary and beta flags, update eligibility, days left
 * and borrowed time left. Standard attributes are read through typed helpers and are guarded
 * against change by setCustomAttribute, while custom attributes can be added and removed. Usage
 * timestamps live in a bound LicenseBorrower when one is set, otherwise in a LicenseRecord
 * attached by bindRecord; reads prefer the borrower and writes go to both. setLastUsed,
 * updateClockCheck and the chronometer guard against a clock set backwards, and expiry checks mark
 * the product with the "xprd" custom attribute when stored timestamps look implausible.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.util.Transformer;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class OrderedProductInfo implements Product {
   /**
    * Written under "nbld" by setEnabled; isEnabled compares against the same literal, so the two
    * must stay in step.
    */
   protected static final String ENABLED_VALUE = "fu";
   protected static final String DISABLED_VALUE = "lu";
   private static final String LSERVER_STATUS_KEY = "bcs";
   private static final int ESLIP_DEFAULT_RENEWAL_DAYS = 3;
   /**
    * Same one-day value that the clock checks below use as a literal.
    */
   private static final long ONE_DAY_MILLIS = 86400000L;
   private LicenseBorrower borrower;
   private LicenseRecord licenseRecord;
   private NetworkedLicense license;
   private boolean clockOk;
   /**
    * In-memory last-use time: advanced by setLastUsed, floored at the chronometer and reloaded
    * from storage by updateClockCheck.
    */
   private long lastUsed;
   protected TreeMap standardAttributes;
   protected TreeMap customAttributes;
   private ILicenseUpdatePreferences licenseUpdatePreferences;
   /**
    * Holds the outcome of the last scheduled check made by isUpdateable(true).
    */
   private boolean updateDue;
   /**
    * Starts at construction time and moves only through updateChronometer; it sets the lowest
    * value setLastUsed will accept for lastUsed.
    */
   private volatile long chronometer;

   /**
    * Null maps become empty TreeMaps so readers never test the maps for null; maps that are passed
    * in are kept as they are, so the caller's later changes show through. clockOk starts true, so
    * getDaysLeft measures from the current time until updateClockCheck runs.
    */
   protected OrderedProductInfo(TreeMap standardAttributes, TreeMap customAttributes) {
      if (standardAttributes != null) {
         this.standardAttributes = standardAttributes;
      } else {
         this.standardAttributes = new TreeMap();
      }

      if (customAttributes != null) {
         this.customAttributes = customAttributes;
      } else {
         this.customAttributes = new TreeMap();
      }

      this.clockOk = true;
      this.chronometer = System.currentTimeMillis();
   }

   public void updateChronometer(long delta) {
      this.chronometer += delta;
   }

   private int readStandardInt(String key) {
      return Transformer.parseInt((String)this.standardAttributes.get(key));
   }

   private long readStandardLong(String key) {
      return Transformer.parseLong((String)this.standardAttributes.get(key));
   }

   private String readStandard(String key) {
      return (String)this.standardAttributes.get(key);
   }

   /**
    * Labels sit beside their values under key plus "_label", e.g. "platform" is labelled by
    * "platform_label".
    */
   private String readStandardLabel(String key) {
      return this.readStandard(key + "_label");
   }

   public String getTitle() {
      return this.readStandard("title");
   }

   public String getProduct() {
      return this.readStandard("product");
   }

   public String getVersion() {
      return this.readStandard("version");
   }

   public String getSku() {
      return this.readStandard("sku");
   }

   public int getProductId() {
      return this.readStandardInt("productid");
   }

   public String getProductIdLabel() {
      return this.readStandardLabel("productid");
   }

   public int getSkuId() {
      return this.readStandardInt("productsku");
   }

   /**
    * A blank or whitespace-only label falls back to the custom "altskulabel", and a still-missing
    * label becomes "", so callers never get null.
    */
   public String getSkuLabel() {
      String label = this.readStandardLabel("productsku");
      if (label == null || label.trim().length() == 0) {
         label = this.getAltSkuLabel();
      }

      return label == null ? "" : label;
   }

   public int getHostProductId() {
      return this.readStandardInt("hostpid");
   }

   public int getHostSkuId() {
      return this.readStandardInt("hostskuid");
   }

   public int getPlatformId() {
      return this.readStandardInt("platform");
   }

   public String getRandomKey() {
      return this.readStandard("rndkey");
   }

   public String getPlatformName() {
      return this.readStandardLabel("platform");
   }

   public boolean isTerm() {
      return this.readStandardInt("termtype") > 0;
   }

   /**
    * Requires termtype exactly 1 and trial exactly 0, so a trial with a fixed date is not counted
    * as exact-date.
    */
   public boolean isExactDate() {
      return this.readStandardInt("termtype") == 1 && this.readStandardInt("trial") == 0;
   }

   public boolean isTrial() {
      return this.readStandardInt("trial") > 0;
   }

   public boolean isActive() {
      return getBool(this.readStandard("active"));
   }

   /**
    * Only the one-character string "T" is true; "True", "t", "" and null are all false.
    */
   public static boolean getBool(String value) {
      return value != null && value.length() == 1 ? value.charAt(0) == 'T' : false;
   }

   /**
    * Only termtype 0 is permanent; a negative termtype is neither permanent nor a term.
    */
   public boolean isPermanent() {
      return this.readStandardInt("termtype") == 0;
   }

   public int getTermTypeId() {
      return this.readStandardInt("termtype");
   }

   public String getTermTypeLabel() {
      return this.readStandardLabel("termtype");
   }

   public boolean isInternalOnly() {
      return this.readStandardInt("internaluse") > 0;
   }

   public boolean isUpgrade() {
      return this.readStandardInt("upgrade") > 0;
   }

   public boolean isUpdateable() {
      return this.isUpdateable(false);
   }

   /**
    * A product is eligible when it is locked, or when it is an enterprise product whose license
    * reports error code 0. It must also have update preferences and be neither temporary nor a
    * trial. Without checkSchedule, eligibility alone gives true.
    */
   public boolean isUpdateable(boolean checkSchedule) {
      boolean eligible = this.isLocked() || this.isEnterpriseInfo() && this.getLicense() != null && this.getLicense().getErrorCode() == 0;
      if (this.licenseUpdatePreferences != null && !this.isTemporary() && !this.isTrial() && eligible) {
         if (checkSchedule) {
            long now = System.currentTimeMillis();
            long updateStart = this.getCustomAttributeLongValue("updatestart");
            // A missing or non-positive start time counts as now, so the start gate passes at
            // once.
            if (updateStart <= 0L) {
               updateStart = now;
            }

            this.updateDue = updateStart > 0L && now >= updateStart;
            if (this.updateDue) {
               long naggingInterval = this.getUpdateNaggingInterval();
               // A non-positive nagging interval means the update is due as soon as the start time
               // is reached.
               if (naggingInterval <= 0L) {
                  this.updateDue = true;
                  return this.updateDue;
               }

               long lastUpdate = this.licenseUpdatePreferences.getLastUpdate();
               // With no recorded last update the product stays due; otherwise it is due once the
               // interval has passed, e.g. a 7-day interval and a last update 5 days ago gives
               // false.
               if (lastUpdate > 0L) {
                  this.updateDue = naggingInterval + lastUpdate <= now;
               }
            }

            return this.updateDue;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public long getLastUpdateTime() {
      return this.licenseRecord != null ? this.licenseRecord.getLastUpdate() : 0L;
   }

   public void setLastUpdateTime(long time) {
      if (this.licenseRecord != null) {
         this.licenseRecord.setLastUpdate(time);
      }

   }

   public void setLicenseUpdatePreference(ILicenseUpdatePreferences preferences) {
      this.licenseUpdatePreferences = preferences;
   }

   public int getUpdateTypeId() {
      return this.getCustomAttributeIntValue("utid");
   }

   public long getMaintenanceExpiration() {
      return this.getCustomAttributeLongValue("med");
   }

   public String getCurrentUpdateLevel() {
      return this.getCustomAttributeValue("updatelevel");
   }

   public long getUpdateNaggingInterval() {
      // An interval from the preferences takes precedence over the "updatenagint" attribute.
      return this.licenseUpdatePreferences != null ? this.licenseUpdatePreferences.getUpdateLicenseCheckInterval() : this.getCustomAttributeLongValue("updatenagint");
   }

   public boolean isESlip() {
      return this.readStandardInt("silent_activation") > 0;
   }

   public int getESlipRenewalDays() {
      // Passes ESLIP_DEFAULT_RENEWAL_DAYS as the fallback for "eSlipRenewalDays"; the interval
      // below passes one day in milliseconds.
      return Transformer.parseInt(this.getCustomAttributeValue("eSlipRenewalDays"), ESLIP_DEFAULT_RENEWAL_DAYS);
   }

   public long getESlipRenewalInterval() {
      return Transformer.parseLong(this.getCustomAttributeValue("eSlipRenewalInterval"), ONE_DAY_MILLIS);
   }

   public boolean eSlipDescendantOf(OrderedProductInfo other) {
      // Rejects the pair when other is an eSlip and this is not, unless both are trials. Passing
      // this also needs the same product id, the same sku id and equal non-null serial numbers.
      if ((!this.isTrial() || !other.isTrial() || !other.isESlip()) && !this.isESlip() && other.isESlip()) {
         return false;
      } else if (this.getProductId() == other.getProductId() && this.getSkuId() == other.getSkuId()) {
         String otherSerialNo = other.getSerialNo();
         String serialNo = this.getSerialNo();
         // If exactly one of the two is temporary, this descends only when other is the temporary
         // one; otherwise this must have a strictly later "crd" creation time.
         return otherSerialNo != null && serialNo != null && otherSerialNo.equals(serialNo) ? (other.isTemporary() != this.isTemporary() ? other.isTemporary() : this.getDateCreated() > other.getDateCreated()) : false;
      } else {
         return false;
      }
   }

   public boolean isNonCommercial() {
      // Beta products count as non-commercial whatever "noncommercial" holds.
      if (this.isBeta()) {
         return true;
      } else {
         return this.readStandardInt("noncommercial") > 0;
      }
   }

   public boolean isBeta() {
      return this.readStandardInt("beta") > 0;
   }

   public boolean isHostProduct() {
      // True when the product's own ids equal its host ids on both product and sku.
      int productId = this.getProductId();
      int skuId = this.getSkuId();
      int hostProductId = this.getHostProductId();
      int hostSkuId = this.getHostSkuId();
      return productId == hostProductId && skuId == hostSkuId;
   }

   public String getNonCommercialLabel() {
      return this.readStandardLabel("noncommercial");
   }

   public long getExpDays() {
      return this.readStandardLong("xpdays");
   }

   public long getExpDate() {
      return this.readStandardLong("xpdate");
   }

   public long getDateCreated() {
      return Transformer.parseLong(this.getCustomAttributeValue("crd"));
   }

   /**
    * The borrower keeps first use as its issue time; both holders are written when both are bound.
    */
   private void storeFirstUsed(long time) {
      if (this.borrower != null) {
         this.borrower.setIssueTime(time);
      }

      if (this.licenseRecord != null) {
         this.licenseRecord.setFirstUsed(time);
      }

   }

   /**
    * Prefers the borrower and returns 0 when neither a borrower nor a record is bound.
    */
   public long getFirstUsed() {
      long firstUsed = 0L;
      if (this.borrower != null) {
         firstUsed = this.borrower.getIssueTime();
      } else if (this.licenseRecord != null) {
         firstUsed = this.licenseRecord.getFirstUsed();
      }

      return firstUsed;
   }

   /**
    * The borrower keeps last use in its check seed, which readLastUsedFromSource reads back.
    */
   private void storeLastUsed(long time) {
      if (this.borrower != null) {
         this.borrower.setCheckSeed(time);
      }

      if (this.licenseRecord != null) {
         this.licenseRecord.setLastUsed(time);
      }

   }

   /**
    * Moves lastUsed forward and persists it; forceFirstUsed also restarts the first-use time.
    */
   public void setLastUsed(boolean forceFirstUsed) {
      long now = System.currentTimeMillis();
      if (now < this.lastUsed) {
         // clock went backwards: advance by the JVM uptime instead of trusting the system time
         RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
         long uptime = runtime.getUptime();
         // The whole JVM uptime is added, not the time since the previous call, so lastUsed keeps
         // growing while the system clock lies behind it.
         this.lastUsed += uptime;
      } else {
         this.lastUsed = now;
      }

      if (this.lastUsed < this.chronometer) {
         this.lastUsed = this.chronometer;
      }

      // First use is written when forced, or for a non-temporary product that has none yet; a
      // temporary product gets a first use only when forced.
      if (forceFirstUsed || !this.isTemporary() && this.getFirstUsed() <= 0L) {
         this.storeFirstUsed(this.lastUsed);
      }

      // This runs after storeFirstUsed, so a forced first use on a temporary product also stores
      // its last use in the same call; an unforced temporary product with no first use stores
      // nothing.
      if (!this.isTemporary() || this.getFirstUsed() > 0L) {
         this.storeLastUsed(this.lastUsed);
      }

   }

   public void setLastUsed() {
      this.setLastUsed(false);
   }

   /**
    * Borrower check seed first, then the record's last use, else 0.
    */
   private long readLastUsedFromSource() {
      long lastUsedTime = 0L;
      if (this.borrower != null) {
         lastUsedTime = this.borrower.getCheckSeed();
      } else if (this.licenseRecord != null) {
         lastUsedTime = this.licenseRecord.getLastUsed();
      }

      return lastUsedTime;
   }

   public boolean isClockReverted() {
      boolean plausible = this.isClockPlausible(this.getFirstUsed(), this.readLastUsedFromSource(), System.currentTimeMillis());
      return !plausible;
   }

   // stored timestamps may lie at most one day in the future and first use may not follow last use by more than a day
   private boolean isClockPlausible(long firstUsed, long lastUsedTime, long now) {
      // Non-positive timestamps count as unrecorded and skip their check. E.g. a first use 2 days
      // ahead of now fails; a first use 3 days ago with a last use 5 days ago also fails, since 4
      // days ago is still later than the last use.
      if (firstUsed > 0L && firstUsed > now + 86400000L) {
         return false;
      } else if (lastUsedTime > 0L && lastUsedTime > now + 86400000L) {
         return false;
      } else {
         return firstUsed > 0L && lastUsedTime > 0L && firstUsed - 86400000L > lastUsedTime ? false : true;
      }
   }

   public int getDaysLeft() {
      // Once "xprd" holds any value, including a status note copied by bindRecord, temporary,
      // trial and exact-date products report 0 without further checks.
      if ((this.isTemporary() || this.isTrial() || this.isExactDate()) && this.getCustomAttributeValue("xprd") != null) {
         return 0;
      } else {
         long now = System.currentTimeMillis();
         long lastUsedTime = this.readLastUsedFromSource();
         // When updateClockCheck has flagged the clock, the stored last-use time replaces now, so
         // winding the clock back gains no days.
         long reference = this.clockOk ? now : lastUsedTime;
         int daysLeft;
         switch(this.getTermTypeId()) {
         case 0:
            daysLeft = Integer.MAX_VALUE;
            break;
         case 1:
            // For exact-date terms the creation date stands in for first use in the plausibility
            // check.
            if (!this.isClockPlausible(this.getDateCreated(), lastUsedTime, now)) {
               this.setCustomAttribute("xprd", "Yes");
               return 0;
            }

            // Integer division truncates, e.g. 36 hours left gives 1.
            daysLeft = (int)((this.getExpDate() - reference) / 86400000L);
            break;
         case 2:
         case 3:
            long firstUsed = this.getFirstUsed();
            if (firstUsed == 0L) {
               // Never used yet, so the full duration counts; "xpdays" holds milliseconds, as the
               // division shows.
               daysLeft = (int)(this.getExpDays() / 86400000L);
            } else if (this.isClockPlausible(firstUsed, lastUsedTime, now)) {
               // Elapsed time is reference minus first use, e.g. 30 days allowed and first use
               // 10.5 days ago gives 19.5, truncated to 19.
               daysLeft = (int)((this.getExpDays() - reference + firstUsed) / 86400000L);
            } else {
               this.setCustomAttribute("xprd", "Yes");
               daysLeft = 0;
            }
            break;
         case 7:
            daysLeft = Integer.MAX_VALUE;
            if (this.isEnterpriseInfoExactDate()) {
               // Only an enterprise product carrying "xpdate" gets a limit here, and it is rounded
               // rather than truncated, e.g. 1.5 days gives 2.
               daysLeft = (int)Math.round((double)(this.getExpDate() - reference) / 8.64E7D);
            }
            break;
         default:
            // Unknown term types give -1, which the clamp below turns into 0.
            daysLeft = -1;
         }

         return Math.max(0, daysLeft);
      }
   }

   public LicenseBorrower getBorrower() {
      return this.borrower;
   }

   public NetworkedLicense getLicense() {
      return this.license;
   }

   public void setBorrower(LicenseBorrower borrower) {
      this.borrower = borrower;
   }

   public void setLicense(NetworkedLicense license) {
      this.license = license;
   }

   /**
    * Copies the borrowing fields from the license onto the bound borrower and does nothing when no
    * borrower is bound.
    */
   public void changeBorrower(NetworkedLicense license) {
      if (this.borrower != null) {
         this.borrower.setUserName(license.getCoUserName());
         this.borrower.setLicenseId(license.getLicenseId());
         this.borrower.setMachineSlot(license.getBorrowingType());
         this.borrower.setValidDuration(license.getBorrowingLimit());
      }

   }

   /**
    * A record is adopted only when its random key equals this product's "rndkey".
    */
   protected final void bindRecord(LicenseRecord record) throws SanctException {
      String randomKey = this.getRandomKey();
      if (record != null && randomKey != null && randomKey.equals(record.getRandomKey())) {
         this.licenseRecord = record;
         String statusNote = this.licenseRecord.getStatusNote();
         if (statusNote != null) {
            // The record's status note goes into "xprd", so getDaysLeft then returns 0 for
            // temporary, trial and exact-date products.
            this.setCustomAttribute("xprd", statusNote);
         }
      } else if (!this.isEnterpriseInfo()) {
         int productId = this.getProductId();
         int skuId = this.getSkuId();
         this.licenseRecord = new LicenseRecord(productId, skuId, 0L, 0L, 0L, randomKey);
      }

      if (this.licenseRecord != null) {
         this.licenseRecord.attachTo(this);
      }

   }

   protected LicenseRecord getRecord() {
      return this.licenseRecord;
   }

   /**
    * Only a product with a bound borrower and term type 7 has borrowed time; everything else, or a
    * zero valid duration, gives 0.
    */
   public long getBorrowedMillisLeft() {
      if (this.borrower != null && this.getTermTypeId() == 7) {
         long validDuration = this.borrower.getValidDuration();
         if (validDuration == 0L) {
            return 0L;
         } else {
            long now = System.currentTimeMillis();
            long firstUsed = this.getFirstUsed();
            if (!this.isClockPlausible(firstUsed, this.readLastUsedFromSource(), now)) {
               return 0L;
            } else {
               firstUsed = Math.max(0L, firstUsed);
               // lastUsed is raised to now in memory and is never lowered.
               this.lastUsed = Math.max(now, this.lastUsed);
               long latestUse = Math.max(this.lastUsed, this.readLastUsedFromSource());
               // With a non-zero server status and license type 1, elapsed time is forced to 0, so
               // the full valid duration is returned.
               if (this.getLserverStatus() != 0 && this.getLicenseType() == 1) {
                  firstUsed = 0L;
                  latestUse = 0L;
               }

               // E.g. an 8-hour duration, first use 3 hours ago and latest use now gives 5 hours;
               // overuse clamps to 0.
               return Math.max(0L, validDuration - (latestUse - firstUsed));
            }
         }
      } else {
         return 0L;
      }
   }

   boolean isTransient() {
      return this.readStandardInt("tnst") > 0;
   }

   /**
    * Unlike setCustomAttribute, this writes straight into the standard map as "1" or "0", which
    * readStandardInt reads back.
    */
   public void setTransient(boolean isTransient) {
      this.standardAttributes.put("tnst", isTransient ? "1" : "0");
   }

   public int getLserverStatus() {
      // A missing status is read as 0.
      return Transformer.parseInt(this.getCustomAttributeValue(LSERVER_STATUS_KEY), 0);
   }

   public void setLserverStatus(int status) {
      this.setCustomAttribute(LSERVER_STATUS_KEY, Integer.toString(status));
   }

   public int getLserverType() {
      return Transformer.parseInt(this.getCustomAttributeValue("styp"), -1);
   }

   public boolean isLocked() {
      return Transformer.parseInt(this.getCustomAttributeValue("locflag")) == 1;
   }

   public boolean isAddOnInfo() {
      return Transformer.parseInt(this.getCustomAttributeValue("addon")) > 0;
   }

   public boolean isBeliseInfo() {
      return this.getLserverType() == 0;
   }

   public boolean isFlexlmInfo() {
      return this.getLserverType() == 1;
   }

   public boolean isEnterpriseInfo() {
      // Any server type other than -1, the fallback getLserverType passes for "styp", counts as
      // enterprise.
      return this.getLserverType() != -1;
   }

   public int getLicenseType() {
      return Transformer.parseInt(this.getCustomAttributeValue("ltyp"), -1);
   }

   public int getPoolVersion() {
      return Transformer.parseInt(this.getCustomAttributeValue("pver"), 0);
   }

   String getBoundSerial() {
      return this.getCustomAttributeValue("bsn");
   }

   public int getDeploymentType() {
      return Transformer.parseInt(this.getCustomAttributeValue("dploy"), 0);
   }

   public String getAltProductLabel() {
      return this.getCustomAttributeValue("altlabel");
   }

   public String getAltSkuLabel() {
      return this.getCustomAttributeValue("altskulabel");
   }

   /**
    * Reloads lastUsed from the bound borrower or record and flags the clock bad when the stored
    * last use is a day or more ahead of now; with nothing bound, lastUsed becomes 0.
    */
   void updateClockCheck() {
      this.lastUsed = this.readLastUsedFromSource();
      this.clockOk = System.currentTimeMillis() + 86400000L > this.lastUsed;
   }

   public boolean isTemporary() {
      return this.readStandardInt("templicense") > 0;
   }

   public boolean isNaggy() {
      return this.readStandardInt("naggy") > 0;
   }

   public boolean isEnabled() {
      String enabled = this.getCustomAttributeValue("nbld");
      // A missing "nbld" counts as enabled, and any value other than ENABLED_VALUE counts as
      // disabled.
      return enabled == null || enabled.equals("fu");
   }

   public void setEnabled(boolean enabled) {
      this.setCustomAttribute("nbld", enabled ? "fu" : "lu");
   }

   public boolean isExportable() {
      return this.readStandardInt("exportable") > 0;
   }

   public String getSerialNo() {
      return this.readStandard("serialno");
   }

   public String getKey() {
      return this.readStandard("key");
   }

   public SerialNumber getSerial() {
      // Any Throwable from building the serial, Errors included, gives null.
      try {
         return new Serial(this.getSerialNo());
      } catch (Throwable e) {
         return null;
      }
   }

   public String getStandardAttributeValue(String key) {
      return (String)this.standardAttributes.get(key);
   }

   public String getCustomAttributeValue(String key) {
      return (String)this.customAttributes.get(key);
   }

   public int getCustomAttributeIntValue(String key) {
      return Transformer.parseInt((String)this.customAttributes.get(key));
   }

   public long getCustomAttributeLongValue(String key) {
      return Transformer.parseLong((String)this.customAttributes.get(key));
   }

   Iterator standardKeyIterator() {
      return this.standardAttributes.keySet().iterator();
   }

   Iterator customKeyIterator() {
      return this.customAttributes.keySet().iterator();
   }

   public int getStandardSize() {
      return this.standardAttributes.size();
   }

   public int getCustomSize() {
      return this.customAttributes.size();
   }

   /**
    * Returns the live map, so writes through it bypass setCustomAttribute's guard on standard
    * keys.
    */
   public TreeMap getCustomMap() {
      return this.customAttributes;
   }

   public TreeMap getStandardMap() {
      return this.standardAttributes;
   }

   public String[] getStandardKeys() {
      return (String[])this.standardAttributes.keySet().toArray(new String[0]);
   }

   public String[] getCustomKeys() {
      return (String[])this.customAttributes.keySet().toArray(new String[0]);
   }

   /**
    * A null or empty prefix returns every key; otherwise the matching keys keep the TreeMap's
    * sorted order.
    */
   public String[] getCustomKeys(String prefix) {
      String[] customKeys = this.getCustomKeys();
      if (prefix != null && !"".equals(prefix)) {
         Collection matching = new ArrayList();

         for(int i = 0; i < customKeys.length; ++i) {
            String key = customKeys[i];
            if (key.startsWith(prefix)) {
               matching.add(key);
            }
         }

         return (String[])matching.toArray(new String[matching.size()]);
      } else {
         return customKeys;
      }
   }

   public void setCustomAttribute(String key, String value) {
      // Keys already present among the standard attributes are ignored, so a custom value can
      // never shadow a standard one.
      if (!this.standardAttributes.containsKey(key)) {
         // A null or empty value removes an existing key, but for a key that is not yet present it
         // is stored as given.
         if (value != null && value.length() != 0 || !this.customAttributes.containsKey(key)) {
            this.customAttributes.put(key, value);
         } else {
            this.customAttributes.remove(key);
         }
      }

   }

   public boolean descendantOf(Product product) {
      String[] standardKeys = product.getStandardKeys();
      // Both products must hold the same number of standard attributes, and each of this product's
      // values must equal the other's; a key missing from the other fails the check.
      if (this.getStandardSize() != standardKeys.length) {
         return false;
      } else {
         Iterator keys = this.standardKeyIterator();
         while (keys.hasNext()) {
            String key = (String)keys.next();
            String otherValue = product.getStandardAttributeValue(key);
            if (otherValue == null || !this.getStandardAttributeValue(key).equals(otherValue)) {
               return false;
            }
         }

         return true;
      }
   }

   @Override
   public int hashCode() {
      // Products that share a product id share a hash code.
      return this.getProductId();
   }

   /**
    * True only for enterprise products that carry "xpdate"; getDaysLeft uses it to put a limit on
    * term type 7.
    */
   public boolean isEnterpriseInfoExactDate() {
      if (!this.isEnterpriseInfo()) {
         return false;
      } else {
         return this.getStandardAttributeValue("xpdate") != null;
      }
   }

   public long getESlipSubscriptionExpirationDate() {
      return this.getCustomAttributeLongValue("eslipsubexpdate");
   }
}
