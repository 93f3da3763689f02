package com.tormevo.sanctuary.c8;

/**
 * Describes one eSlip license (by its serial number) in a renewal request.
 */
public interface IESlipRenewalProfile {
	/**
	 * The serial number of the license. When it is null, newRequest leaves the profile out and
	 * fails with ERROR_INVALID_SERIAL_NUMBER.
	 */
	public String getSuiteIdentifier();

	public boolean isTemporary();

	public String getFileName();

	/**
	 * @return the profile as one line for the request, read back by {@link #parse(String)}
	 */
	public String toSerializationString();

	/**
	 * Reads the fields written by {@link #toSerializationString()}.
	 * 
	 * @throws SanctException when the text has not the expected number of fields
	 */
	public void parse(String tupleWire) throws SanctException;
}
