/*
 * Summary row for one drug with its name and generic name, plus helpers that combine the two for
 * display.
 */
package com.torleno.druginfonative.db;

import java.io.Serializable;

public class DrugSummaryInfo implements Serializable {

	long id;
	String name;
	String genericName;
	int agentId;
	String valueId;
	long ivId;
	
	public long getIvId() {
		return ivId;
	}
	public void setIvId(long ivId) {
		this.ivId = ivId;
	}
	public int getAgentId() {
		return agentId;
	}
	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}
	public String getValueId() {
		return valueId;
	}
	public void setValueId(String valueId) {
		this.valueId = valueId;
	}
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
	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}
	public String getGenericName() {
		return genericName;
	}
	public String getSearchFormattedName() {
		return getFormattedName(name, genericName);
	}
	public String getDocumentFormattedName() {
		return getFormattedName(genericName, name);
	}

	/**
	 * With value1 "Alpha" and value2 "beta" this gives "Alpha (beta)"; equal values appear once.
	 * The search form puts the name first, the document form puts the generic name first.
	 */
	String getFormattedName(String value1, String value2) {
		String displayName;
		if (value1.equals(value2)) {
			displayName = value1;
		} else {
			displayName = value1 + " (" + value2 + ")";
		}
		return displayName;
	}
	public String getDisplayName() {
		String displayName;
		// Unlike getFormattedName, this checks only for an empty generic name, so a generic name
		// equal to the name is still shown twice.
		if (genericName.length() > 0) {
			displayName = getName() + " (" + getGenericName() + ")";
		} else {
			displayName = getName();
		}
		return displayName;
	}
}
