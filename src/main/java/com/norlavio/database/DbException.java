/*
 * Checked exception that wraps the SQLException behind a failed database call.
 */
package com.norlavio.database;

/**
 * 数据库操作异常
 */
public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
