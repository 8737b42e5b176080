package com.torleno.druginfonative.db;

import java.util.List;

/**
 * Read access to drug, class and monograph data; CachedDrugsDaoImpl wraps one implementation and
 * caches the full summaries.
 */
public interface DrugsDao {
	/**
	 * Gets summary of abbreviated information for all drugs
	 * @return Abbreviated drug information
	 */
	List<DrugSummaryInfo> fetchDrugSummary();
	
	/**
	 * Gets summary of abbreviated information for all drugs that are in the specified drug ID list
	 * @param idList
	 * @return Abbreviated drug information
	 */
	List<DrugSummaryInfo> fetchDrugSummaryById(List<Long> idList);
	
	/**
	 * Gets summary of all drug classes and all drugs associated with each class
	 * @return Abbreviated drug class information
	 */
	List<DrugClassSummaryInfo> fetchClassSummary();

	/**
	 * Gets detailed monograph information for the drug ID passed in
	 * @param drugId
	 * @return Detailed drug information
	 */
	List<DrugDetail> fetchDrugDetail(long drugId);

	/**
	 * @return Full path name to SQLite DB file
	 */
	String getDbPathname();

}
