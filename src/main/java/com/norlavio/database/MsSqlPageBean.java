/*
 * Supplies PageBean's count and page rewrites using offset/fetch; e.g. page 3 at 15 rows per page
 * gives offset 30 rows fetch next 15 rows only.
 */
package com.norlavio.database;

/**
 * SQL Server (2012及以上) 的分页写法
 */
public class MsSqlPageBean extends PageBean {

	// 子查询中不能有order by, 计数时去掉末尾的排序
	protected String countSql(String sql) {
		// Searching a lower-cased copy also finds ORDER BY written in capitals.
		int i = sql.toLowerCase().lastIndexOf("order by");
		return "select count(*) from (" + (i > 0 ? sql.substring(0, i) : sql)
				+ ") t";
	}

	// offset/fetch 需要order by
	protected String pageSql(String sql, int page) {
		if (sql.toLowerCase().lastIndexOf("order by") < 0) {
			sql += " order by 1";
		}
		return sql + " offset " + (page - 1) * rowsPerPage
				+ " rows fetch next " + rowsPerPage + " rows only";
	}
}
