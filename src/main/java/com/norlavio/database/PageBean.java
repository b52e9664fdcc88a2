/*
 * Runs a query whole or as one page, and leaves the rows and the total on the instance for the
 * caller to read after listData returns. A paged call runs two queries with the same arguments:
 * the subclass's count rewrite, then its page rewrite. All database work goes through queryCache,
 * so no connection outlives a call.
 */
package com.norlavio.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import com.norlavio.util.DataFormat;

/**
 * 分页查询: 页码为null、""或"0"时取全部行, 否则取该页(从1起)的rowsPerPage行;
 * maxRowCount为整个查询的行数. 查询失败时打印错误, 结果为空集
 */
public abstract class PageBean {
	public int maxRowCount;
	protected int rowsPerPage = 15;
	private CachedRowSet crs;

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public CachedRowSet getCachedRowSet() {
		return crs;
	}

	// sql中的#key#以map中key的值作为参数绑定
	public PageBean listData(String sql, String page, Map map) {
		List<Object> params = new ArrayList<Object>();
		// Each #key# becomes one ?, in order; e.g. where a=#x# or b=#x# with {x=1} binds 1 twice,
		// and a missing key binds null.
		Matcher m = Pattern.compile("#(\\w+)#").matcher(sql);
		StringBuffer bound = new StringBuffer();
		while (m.find()) {
			params.add(map.get(m.group(1)));
			m.appendReplacement(bound, "?");
		}
		m.appendTail(bound);
		return listData(bound.toString(), page, params.toArray());
	}

	// sql中的?依次绑定args
	public PageBean listData(String sql, String page, Object... args) {
		DataBase db = new DataBase();
		try {
			// An empty zero-column set is installed first, so a failed query leaves an empty
			// result rather than null; maxRowCount changes only once a query succeeds.
			crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.setMetaData(new RowSetMetaDataImpl() {
				public int getColumnCount() {
					return 0;
				}
			});
			if (DataFormat.checkNull(page) || "0".equals(page)) {
				crs = db.queryCache(sql, args);
				maxRowCount = crs.size();
			} else {
				CachedRowSet count = db.queryCache(countSql(sql), args);
				count.next();
				maxRowCount = count.getInt(1);
				crs = db.queryCache(pageSql(sql, Integer.parseInt(page)), args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	protected abstract String countSql(String sql);

	protected abstract String pageSql(String sql, int page);
}
