/*
 * Holds one JDBC connection per instance: connectDb opens it with the url, user and password from
 * db.properties, and close ends it. queryAll, update, updateBatch, callableUpdate and
 * setAutoCommit all work on that connection. They therefore need connectDb first, since conn is
 * otherwise null, and their results last only until close. queryCache instead opens a connection,
 * copies the rows into memory and closes it, so its result outlives the connection. A missing file
 * or driver fails class initialisation.
 */
package com.norlavio.database;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * 数据库连接与执行, 连接参数取自db.properties; 参数以?绑定
 */
public class DataBase {
	private static final Properties CONFIG = new Properties();
	static {
		InputStream in = DataBase.class.getClassLoader().getResourceAsStream(
				"db.properties");
		try {
			CONFIG.load(in);
			// Class.forName loads the driver class so that it registers itself with DriverManager.
			Class.forName(CONFIG.getProperty("driver"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Connection conn;

	public void connectDb() throws DbException {
		try {
			conn = DriverManager.getConnection(CONFIG.getProperty("url"),
					CONFIG.getProperty("user"), CONFIG.getProperty("password"));
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// 关闭连接, 其语句与结果集随之关闭
	public void close() throws DbException {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// 结果集在close之前有效
	public ResultSet queryAll(String sql, Object... params) throws DbException {
		try {
			return prepare(sql, params).executeQuery();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// 自行打开并关闭连接
	public CachedRowSet queryCache(String sql, Object... params)
			throws DbException {
		// This overwrites conn and closes it in finally, so calling it on an instance opened for
		// other work leaves that instance without a usable connection.
		connectDb();
		try {
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(queryAll(sql, params));
			return crs;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			close();
		}
	}

	// 返回更新的行数
	public int update(String sql, Object... params) throws DbException {
		try {
			return prepare(sql, params).executeUpdate();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// 全部成功或全部回滚; params[i]为sqls[i]的参数
	public void updateBatch(String[] sqls, Object[]... params) throws DbException {
		try {
			// The auto-commit mode is saved here and restored in finally, so the caller's mode
			// survives both success and failure.
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				for (int i = 0; i < sqls.length; i++) {
					// A missing parameter array means no parameters, e.g. three statements with
					// one array run the last two unbound.
					prepare(sqls[i], i < params.length ? params[i] : new Object[0]).executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// Rolling back before the rethrow discards every earlier statement of the batch.
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void callableUpdate(String sql) throws DbException {
		try {
			conn.prepareCall(sql).execute();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void setAutoCommit(boolean autoCommit) throws DbException {
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private PreparedStatement prepare(String sql, Object[] params)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
