package com.torleno.commonandroid.db;

/**
 * Unchecked exception for failures while opening or querying a database.
 */
public class DaoException extends RuntimeException {

	public DaoException(String msg, Throwable t) {
		super(msg, t);
	}

}
