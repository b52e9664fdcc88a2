/*
 * Turns request maps into SQL text for listing, inserting, updating, deleting and widening tables,
 * and returns that text for a caller to run. Only editColumnForTable reads the database, and only
 * for a table's column names. Every name passes identifier, which throws IllegalArgumentException
 * for anything but word characters and dots, and every value passes quote. The table key never
 * becomes a column or a condition; id is kept out of insert and update columns but can be a search
 * condition. updateSql and deleteInUpdateSql split one map between its filled and its blank
 * columns.
 */
package com.norlavio.dao;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.norlavio.database.DataBase;
import com.norlavio.database.DbException;
import com.norlavio.util.DataFormat;

/**
 * 由请求的data/params生成SQL: 键为列名, "table"为表名, "id"为行;
 * 这些SQL以文本执行, 值加单引号, 其中的单引号加倍; 表名、列名须为标识符
 */
public class BaseDao {
	// getParams放入map作其他用途的键, 不作查询条件
	private static final List<String> NOT_SEARCH = Arrays.asList("QUESTION",
			"page", "rows", "view", "top", "table", "sort", "order");

	/**
	 * For example, table basedata, view _v, top 5 and {name=a} give select top 5 * from basedata_v
	 * where 1=1 and name='a'.
	 */
	public String search(String table, String view, String top, Map map) {
		String sql = "select ";
		if (!DataFormat.checkNull(top)) {
			sql += "top " + top + " ";
		}
		return sql + "* from " + identifier(DataFormat.objectCheckNull(table)
				+ DataFormat.objectCheckNull(view)) + " where 1=1"
				+ getSearchStr(map);
	}

	public String getSearchStr(Map map) {
		StringBuilder sql = new StringBuilder();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// contains matches keys exactly, so a key spelled Page would become a condition; blank
			// values add nothing.
			if (!NOT_SEARCH.contains(e.getKey()) && hasValue(e.getValue())) {
				sql.append(" and " + identifier(e.getKey()) + "=" + quote(e.getValue()));
			}
		}
		return sql.toString();
	}

	// data中表里还没有的列, 逐个加为varchar(255)
	public List<String> editColumnForTable(Map data) throws DbException {
		String table = identifier(data.get("table"));
		Set<String> columns = new HashSet<String>();
		DataBase db = new DataBase();
		db.connectDb();
		try {
			// where 1=0 returns no rows but still carries the full column metadata.
			ResultSetMetaData md = db.queryAll(
					"select * from " + table + " where 1=0").getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Lower-casing lets a key such as isEnable match an isenable column.
				columns.add(md.getColumnName(i).toLowerCase());
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
		List<String> sqls = new ArrayList<String>();
		for (Object key : data.keySet()) {
			if (!"table".equals(key)
					&& !columns.contains(key.toString().toLowerCase())) {
				sqls.add("alter table " + table + " add " + identifier(key) + " varchar(255)");
			}
		}
		return sqls;
	}

	// 插入有值的列, id由表生成
	public List<String> addSql(Map data) {
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (Object o : data.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (isColumn(e.getKey()) && hasValue(e.getValue())) {
				columns.append("," + identifier(e.getKey()));
				values.append("," + quote(e.getValue()));
			}
		}
		// For example, {table=t, id=5, name=a, code=""} gives insert into t (name) values ('a');
		// with no filled column, substring(1) throws StringIndexOutOfBoundsException.
		return Collections.singletonList("insert into " + identifier(data.get("table"))
				+ " (" + columns.substring(1) + ") values ("
				+ values.substring(1) + ")");
	}

	// 更新有值的列
	public List<String> updateSql(Map data) {
		return setSql(data, true);
	}

	// 更新中的删除部分: 传来为空的列置为null
	public List<String> deleteInUpdateSql(Map data) {
		// For example, {table=basedata, id=3, name=x, vorder=""} gives update basedata set
		// vorder=null where id='3', while updateSql on the same map sets only name='x'.
		return data == null ? new ArrayList<String>() : setSql(data, false);
	}

	// 只更新传来的列, 不置null
	public List<String> updateNoDelSql(Map data) {
		return updateSql(data);
	}

	// id为一个或一组
	public List<String> deleteSql(Map data) {
		List<String> sqls = new ArrayList<String>();
		Object id = data.get("id");
		// A List id gives one delete per element; a null id makes quote throw
		// NullPointerException.
		for (Object one : id instanceof List ? (List) id : Collections.singletonList(id)) {
			sqls.add("delete from " + identifier(data.get("table")) + " where id=" + quote(one));
		}
		return sqls;
	}

	private List<String> setSql(Map data, boolean withValue) {
		StringBuilder set = new StringBuilder();
		for (Object o : data.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (isColumn(e.getKey()) && hasValue(e.getValue()) == withValue) {
				set.append("," + identifier(e.getKey()) + "="
						+ (withValue ? quote(e.getValue()) : "null"));
			}
		}
		List<String> sqls = new ArrayList<String>();
		if (set.length() > 0) {
			sqls.add("update " + identifier(data.get("table")) + " set " + set.substring(1)
					+ " where id=" + quote(data.get("id")));
		}
		return sqls;
	}

	// 表名、列名只能由字母、数字、下划线和点组成, 请求中的其他文字不拼入SQL
	protected static String identifier(Object name) {
		// (?U) lets \w match Unicode letters, so Chinese names pass; names with spaces, quotes or
		// semicolons throw.
		if (name == null || !name.toString().matches("(?U)[\\w.]+")) {
			throw new IllegalArgumentException("not a name: " + name);
		}
		return name.toString();
	}

	private static boolean isColumn(Object key) {
		return !"table".equals(key) && !"id".equals(key);
	}

	private static boolean hasValue(Object value) {
		return !DataFormat.booleanCheckNull(value);
	}

	private static String quote(Object value) {
		// For example, it's becomes 'it''s'; a null value throws NullPointerException.
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
