/*
 * Data-access exception for drug database failures, carrying a message and cause.
 */
package com.torleno.druginfonative.db;

import com.torleno.commonandroid.db.DaoException;

public class DrugsDaoException extends DaoException {

	public DrugsDaoException(String msg, Throwable t) {
		super(msg, t);
	}

}
