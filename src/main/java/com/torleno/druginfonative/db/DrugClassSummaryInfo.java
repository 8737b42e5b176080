/*
 * A serializable holder for a drug class's id, name and drug ids; getDrugIds hands out the field's
 * own list, so changes to that list show in the holder.
 */
package com.torleno.druginfonative.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A drug class and the ids of the drugs in it.
 */
public class DrugClassSummaryInfo implements Serializable {

	long id;
	String name;
	List<Long> drugIds = new ArrayList<Long>();

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addDrugId(long drugId) {
		drugIds.add(drugId);
	}

	public List<Long> getDrugIds() {
		return drugIds;
	}
}
