/*
 * Names the licence types as strings; getValues returns only the USTVA and EINVOICE names, in that
 * order.
 */
package com.talronor.licence;

public class LicenceTypeValues {
	/**
	 * These strings must match the module names AESEncrypt compares against when it builds licence
	 * keys.
	 */
	public static final String USTVA = "UStVA"; 
	public static final String EBILANZ = "eBilanz"; 
	public static final String EINVOICE = "eRechnung"; 

    /**
     * List of the licence types.
     * @return
     */
    public static String[] getValues() {
        // A new array is built on each call, so callers may change it without affecting later
        // calls.
        String[] licenceTypes = {
        		LicenceTypeValues.USTVA, 
        		LicenceTypeValues.EINVOICE 
        		};
        return licenceTypes;
    }
}
