package com.torleno.commonandroid.db;

import java.io.Serializable;
import java.util.Date;

/**
 * The subscription account of this device: its credentials, the period it runs and whether it was
 * activated on the subscription server.
 */
public class SubscriptionDetails implements Serializable {

	String username;
	String password;
	Date startDate;
	Date endDate;
	boolean expired;
	boolean activated;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean hasBeenActivated() {
		return activated;
	}

	/**
	 * Active while not marked expired and today lies before the end date.
	 */
	public boolean calcIsActive() {
		return !expired && endDate != null && new Date().before(endDate);
	}
}
