package com.torleno.commonandroid.db;

import java.util.Date;

/**
 * An institution password from the content database and the date it expires.
 */
public class CustomerPassword {

	String password;
	Date expiration;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public boolean isExpired() {
		return expiration != null && expiration.before(new Date());
	}
}
