/*
 * Holds the renewal data for one licensed suite, filled from a Product by createFor or from the
 * wire by parse. toSerializationString and parse share a six-field layout joined by :_: that
 * covers identifier, license type, creation time, maintenance expiry, contact and the temporary
 * flag; days left, active, file name and random key are not carried on the wire. Equality and
 * hashing use only the suite identifier.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.IESlipRenewalProfile;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.util.Transformer;

/**
 **************************************************************************************************
 * Defines the fields contained in the SLIP renewal request.
 */

public class ESlipRenewalProfile implements IESlipRenewalProfile
{
	private static final String FIELD_SEPARATOR = ", "; //$NON-NLS-1$
	/**
	 * Also the split pattern in parse; it holds no regex metacharacters, so it matches literally.
	 */
	public static final String DELIMITER = ":_:"; //$NON-NLS-1$
	protected String  suiteIdentifier;
	protected String  contactId;	 
	protected boolean temporary;
 	private long maintenanceExpiration, licenseCreationTime;
 	private int licenseType;
 	private int daysLeft;
 	private boolean active;
 	private String fileName, randomKey;

	public void setSuiteIdentifier( String serial ){ suiteIdentifier = serial; }
	
	public String getSuiteIdentifier(){ return suiteIdentifier; }
	
	public String getContactId()	{ return contactId; }

	public void setContactId( String contactId ) { this.contactId = contactId; }
		
	public boolean isTemporary(){ return temporary; }
	
	public void setTemporary( boolean temporary ) { this.temporary = temporary; }
	
	public void setDaysLeft( int daysLeft ) { this.daysLeft = daysLeft; }
	
	public int getDaysLeft() { return daysLeft; }
	
	public long getLicenseCreationTime() {	return licenseCreationTime; }

	public int getLicenseType() { return licenseType; }

	public long getMaintenanceExpiration() { return maintenanceExpiration; }

	public void parse( String tupleWire ) throws SanctException
	{
		// String.split drops trailing empty strings, so a wire value whose last field is empty
		// yields five parts and is rejected.
		String[] tuple = tupleWire.split( DELIMITER ); //$NON-NLS-1$
		if ( tuple.length != 6 ) //Note: update token length if fields are added/removed
			throw new SanctException( Messages.getString( "SanctLicenseUpdateRequestProfile.UPDATE_ERROR_REQUEST_NOT_PARSABLE" ) ); //$NON-NLS-1$
		else {
			this.suiteIdentifier        = tuple[0]; 
			this.licenseType            = Transformer.parseInt( tuple[1], 0 );
			this.licenseCreationTime    = Transformer.parseLong( tuple[2], 0L );
			this.maintenanceExpiration  = Transformer.parseLong( tuple[3], 0L );
			this.contactId              = tuple[4];
			this.temporary              = Transformer.parseBool( tuple[5] );
		}
	}
 
	public String toSerializationString() 
	{
		/*
		 * IMPORTANT:  IF THIS METHOD IS UPDATED, ESlipRenewalProfile.parse should ALSO BE UPDATED!!
		 */
		StringBuffer profileBuffer = new StringBuffer();
		// Writes 0 into the field itself when the contact is null, so getContactId returns 0
		// afterwards; id S1, type 2, creation 100, maintenance 200, no contact and not temporary
		// give S1:_:2:_:100:_:200:_:0:_:false.
		if (contactId == null) contactId = "0"; //$NON-NLS-1$
		// A null identifier is written as the text null.
		profileBuffer.append( suiteIdentifier )
		 .append( DELIMITER )
		 .append( licenseType )
		 .append( DELIMITER ) 
		 .append( licenseCreationTime )
		 .append( DELIMITER ) 
		 .append( maintenanceExpiration )
		 .append( DELIMITER )
		 .append( contactId )
		 .append( DELIMITER )
		 .append( temporary );
		return profileBuffer.toString();
	}

	public String toString()
	{
		StringBuffer profileBuffer = new StringBuffer();
		// Like toSerializationString this stores 0 for a null contact; it adds days and rndK but
		// leaves out the maintenance expiration.
		if (contactId == null) contactId = "0"; //$NON-NLS-1$
		profileBuffer.append( "ESlipRenewalProfile( " ) //$NON-NLS-1$
    		.append( "id=" ).append( suiteIdentifier ).append( FIELD_SEPARATOR )  //$NON-NLS-1$
    		.append( "ltype=" ).append( licenseType ).append( FIELD_SEPARATOR )  //$NON-NLS-1$
    		.append( "ctm=" ).append( licenseCreationTime ).append( FIELD_SEPARATOR )  //$NON-NLS-1$
    		.append( "ctt=" ).append( contactId ).append( FIELD_SEPARATOR )  //$NON-NLS-1$
    		.append( "temp=" ).append( temporary ) //$NON-NLS-1$
    		.append( FIELD_SEPARATOR ).append( "days=" ).append( daysLeft ) //$NON-NLS-1$
    		.append( FIELD_SEPARATOR ).append( "rndK=" ).append( randomKey ); //$NON-NLS-1$
		profileBuffer.append( " )" ); //$NON-NLS-1$
		return profileBuffer.toString();
	}

	public void setLicenseCreationTime(long licenseCreationTime) {
		this.licenseCreationTime = licenseCreationTime;
	}

	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}
	
	public void setMaintenanceExpiration(long maintenanceExpiration) {
		this.maintenanceExpiration = maintenanceExpiration;
	}

	/**
	 * Consistent with equals since only the identifier is hashed: 31 plus its hash, or 31 when it
	 * is null.
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((getSuiteIdentifier() == null) ? 0 : getSuiteIdentifier().hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison, so an instance of a subclass never equals one of this class.
		if (getClass() != obj.getClass()) return false;
		final IESlipRenewalProfile other = (IESlipRenewalProfile) obj;
		if (getSuiteIdentifier() == null) {
			if (other.getSuiteIdentifier() != null) return false;
		} else if (!getSuiteIdentifier().equals(other.getSuiteIdentifier())) return false;
		return true;
	}
	
	/**
	 * lm must not be null because isActive is called on it. The contactid and slipFileName custom
	 * attributes supply the contact and the file name that ESlipRenewalClient uses to name renewed
	 * slips.
	 */
	public static IESlipRenewalProfile createFor(Product product, SanctLicenseManager lm)
	{
		ESlipRenewalProfile result = new ESlipRenewalProfile();
		result.setTemporary( product.isTemporary() );
		result.setSuiteIdentifier( product.getSerialNo() );
		result.setContactId( product.getCustomAttributeValue( "contactid" ) );
		result.setDaysLeft( product.getDaysLeft() );
		result.setLicenseCreationTime( product.getDateCreated() );
		result.setMaintenanceExpiration( product.getMaintenanceExpiration() );
		result.setLicenseType( product.getTermTypeId() );
		result.setActive( lm.isActive( product ) );
		result.setFileName( product.getCustomAttributeValue( "slipFileName" ) );
		result.setRandomKey( product.getRandomKey() );
		return result;
	}
	/**
	 * Random key, active flag and file name have private setters, so createFor is the only place
	 * that sets them.
	 */
	private void setRandomKey( String randomKey )
	{
		this.randomKey = randomKey;
	}

	private void setActive( boolean active )
	{
		this.active = active;
	}
	
	public boolean isActive()	{ return this.active;	}

	private void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
	
	public String getFileName()	{ return fileName;	}

}
