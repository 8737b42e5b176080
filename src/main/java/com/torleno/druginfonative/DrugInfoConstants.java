/*
 * Holds constants shared by the app's classes: content provider URIs, key names, other apps'
 * package names and section names. The class cannot be instantiated.
 */
package com.torleno.druginfonative;

/**
 * Class to hold constants for DrugInfo
 */
public class DrugInfoConstants {

	static final String DRUG_INTERACTIONS_CUSTOMER_CONTENT_URI = "content://com.torleno.druginteractionsnative.customer.DrugInteractionsProvider";
	/**
	 * DrugInfoHelper.checkDrugWithCP queries this provider to find IV-compatibility drugs that
	 * match a where clause.
	 */
	static final String IVCOMPATIBILITY_CONTENT_URI = "content://com.torleno.ivcompatibilitynative.db.IVCompatibilityProvider";
	static final String KEY_VALUE_ID = "ValueId";
	static final String KEY_AGENT_ID = "AgentId";
	static final String KEY_IV_ID = "IvId";
	static final String KEY_IV_DRUG_NAME = "IVDrugName";
	static final String KEY_DRUG_NAME = "DrugName";
	static final String KEY_DRUG_ID = "DrugId";
	static final String KEY_DRUG_GENERIC_NAME = "DrugGenericName";
    static final String IV_COMPATIBILITY_PACKAGE_NAME = "com.merative.compatibility";
	static final String IV_COMPATIBILITY_SECTION_NAME = "IV Compatibility";
	static final int IV_COMPATIBILITY_SECTION_POSITION = 2; // hard-coded section position
	static final String DRUG_INTERACTIONS_FREE_PACKAGE_NAME = "com.torleno.druginteractionsnative.customer";
	static final String DRUG_INTERACTIONS_SECTION_NAME = "Drug Interactions";

	static final String KEY_IS_DRUG_INFO_AVAILABLE = "isDrugInfoAvailable";
	static final String IS_IV_COMPATIBILITY_AVAILABLE = "isIVCompatibilityAvailable";
	
	
    /**
     * Private constructor so constants can't be instantiated.
     */
    private DrugInfoConstants() { }
   
   
}
