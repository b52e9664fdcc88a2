/*
 * Writes one log row per call on its own connection, so a log line is not part of any transaction
 * held by another DataBase instance.
 */
package com.norlavio.logs;

import java.sql.Timestamp;

import com.norlavio.database.DataBase;
import com.norlavio.database.DbException;

/**
 * 操作日志
 */
public class LogsService {

	// 写一行日志, 不抛出异常
	public static void write(String content, String userName, String ip,
			String operation) {
		DataBase db = new DataBase();
		try {
			db.connectDb();
			// The log time comes from the application server's clock, not from the database's.
			db.update("insert into logs (content, userName, ip, operation, logTime) values (?, ?, ?, ?, ?)",
					content, userName, ip, operation,
					new Timestamp(System.currentTimeMillis()));
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}
