/*
 * Turns one HTTP request into SQL reads and writes and JSON replies. setRequest copies the
 * request's JSON and plain parameters into the shared map and data fields and the paging and
 * sorting fields. Each action then builds SQL from those fields, opens its own DataBase
 * connection, runs the statements and closes the connection in a finally block. The logged writes
 * (add, update, delete, updatefieldByIds) take statements from BaseDao helpers, write a success or
 * failure entry through LogsService with the session's accountBean name and ip, and return plain
 * "true" or "false". The reads fill the result field, and getReturn serialises it, wrapping it in
 * callback when the mobile parameter was sent. setRequest must run before any method that reads
 * request, session, map or the paging fields.
 */
package com.norlavio.dao;

import com.norlavio.account.bean.AccountBean;
import com.norlavio.basedata.info.Logs;
import com.norlavio.database.DataBase;
import com.norlavio.database.DbException;
import com.norlavio.database.MsSqlPageBean;
import com.norlavio.database.PageBean;
import com.norlavio.logs.LogsService;
import com.norlavio.util.DataFormat;
import com.norlavio.util.JsonUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.rowset.CachedRowSet;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;

public class Dao extends BaseDao implements DaoService {

	/**
	 * Query criteria parsed from the "params" JSON; getParams then adds the paging, sort, table
	 * and q values, and search and getSearchStr read them from here.
	 */
	protected Map map = null;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected HttpSession session;

	/**
	 * Total row count of the last paged query, set by excuteSQLPageQuery and passed by getReturn
	 * into the page JSON.
	 */
	protected int maxRowCount;
	/**
	 * Name of a servlet-context attribute whose value is the SQL text that getTables and
	 * getTablesByParams run.
	 */
	protected String sqlName = "";
	/**
	 * Rows of the last read, serialised by getReturn; null makes getReturn send the JSON of an
	 * empty string.
	 */
	protected List result;
	/**
	 * Cached rows of the last query; getRows converts them, and update(String) and updateBetch
	 * close them in their finally blocks.
	 */
	protected CachedRowSet rs = null;
	/**
	 * JSONP function name, used only when mobile is non-null; setRequest clears it unless it holds
	 * only word characters, '$' and '.'.
	 */
	protected String callback = "";
	protected DataBase db;

	protected String top = "";// 扩展用sql
	protected String sort = "";// 扩展用sql
	protected String order = "";// 扩展用sql
	/**
	 * A value of "0", or an empty one, makes getReturn send the whole list instead of one page;
	 * getParams overwrites the default with the "page" parameter.
	 */
	protected String curPage = "0";// 页码
	protected String rowsPerPage = "15";

	/**
	 * The "q" parameter after UTF-8 re-decoding, copied into map under "QUESTION".
	 */
	protected String QUESTION = "";
	/**
	 * The record to write, parsed from the "data" JSON; the add, update, delete and
	 * updatefieldByIds methods read it.
	 */
	protected Map data = null;
	protected String table = "";
	protected String view = "";
	/**
	 * Used by getMaxWorkFlowNo as a LIKE filter and by getCode as the prefix of new codes.
	 */
	protected String key = "";
	protected String value = "";
	
	/**
	 * When non-empty, getBeans, getListBean() and getTree add a bound "isEnable=?" filter.
	 */
	protected String isEnable="";
	
	/**
	 * Any non-null value wraps replies in callback and re-decodes "data" and "params" from
	 * ISO-8859-1 bytes as UTF-8.
	 */
	protected String mobile = null;

	/*
	 * 取得当前HttpSevletRequest对象中的参数 setRequest初先被调用,在每个参数内初始化的时候
	 */
	public void getParams() {
		// An "undefined" params value is treated as absent, and "0" is skipped at the parse step
		// below.
		String params = request.getParameter("params");
		mobile = request.getParameter("mobile");
		String data = request.getParameter("data");

		if ("undefined".equals(params))
			params = null;
		System.out.println("data:" + data);
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (data != null) {
				if(mobile!=null){
					// The container decoded the bytes as ISO-8859-1, so taking those bytes back
					// and reading them as UTF-8 recovers the text that was sent.
					data = new String(data.getBytes("iso-8859-1"), "utf-8");
				}
				System.out.println("data2222:" + data);
				this.data = mapper.readValue(data, Map.class);
			}
			if (params != null && !params.equals("0")) {
				if(mobile!=null){
					params = new String(params.getBytes("iso-8859-1"), "utf-8");		
				}
				map = mapper.readValue(params, Map.class);
			}

			// A missing "q" leaves QUESTION null; a present one is always re-decoded, whether or
			// not mobile was sent, and the same holds for key and value.
			if (request.getParameter("q") == null) {
				QUESTION = request.getParameter("q");
			} else {
				QUESTION = new String(request.getParameter("q").getBytes(
						"iso-8859-1"), "utf-8");
			}
			if (request.getParameter("key") == null) {
				key = request.getParameter("key");
			} else {
				key = new String(request.getParameter("key").getBytes(
						"iso-8859-1"), "utf-8");
			}
			if (request.getParameter("value") == null) {
				value = request.getParameter("value");
			} else {
				value = new String(request.getParameter("value").getBytes(
						"iso-8859-1"), "utf-8");
			}
		} catch (JsonParseException e) {

			// Parse and decode errors are only printed; map then falls back to an empty HashMap
			// below, and data keeps its earlier value.
			e.printStackTrace();
		} catch (JsonMappingException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		if (map == null) {
			map = new HashMap();
		}
		if (request.getParameter("isEnable") != null) {
			isEnable = request.getParameter("isEnable");
		}
		// Missing parameters set these fields to null and replace their defaults.
		curPage = request.getParameter("page");
		rowsPerPage = request.getParameter("rows");
		view = request.getParameter("view");
		table = request.getParameter("table");
		sort = request.getParameter("sort");
		order = request.getParameter("order");
		top = request.getParameter("top");

		// These puts come after the params JSON is parsed, so they override keys of the same name
		// from that JSON.
		map.put("QUESTION", QUESTION);
		map.put("page", curPage);
		map.put("rows", rowsPerPage);
		map.put("view", view);
		map.put("top", top);
		map.put("table", table);
		map.put("sort", sort);
		map.put("order", order);
		map.put("categoryType", request.getParameter("categoryType"));
		// The logging writes later read "accountBean" and "ip" from this session.
		session = request.getSession();
	}

	/*
	 * 添加 参数data,table
	 */
	public String add() {
		// The log text is taken before the new code is put into data.
		String in = Logs.getLogInfo(data);
		// Only a record that carries a "code" key gets a generated code; table must come from data
		// first because getCode reads the table field.
		if (data.containsKey("code")) {
			table = (String) data.get("table");
			data.put("code", getCode());
		}
		DataBase db = new DataBase();
		try {
			db.connectDb();
			System.out.println("\n1111:" + data + "\n");
			// The editColumnForTable statements run one at a time before the addSql statements are
			// sent as a single batch.
			List<String> execs = super.editColumnForTable(data);
			for (String str : execs) {
				System.out.println(str);
				db.callableUpdate(str);
			}
			List<String> sqls = super.addSql(data);
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
			// The session must hold an accountBean for the log entry to be written.
			LogsService.write("添加" + in+"成功", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "添加" + in);
		} catch (DbException e1) {
			e1.printStackTrace();
			LogsService.write("添加" + in+"失败", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "添加" + in);
			// The connection is still closed by the finally block after this return.
			return "false";
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return "true";
	}

	/*
	 * 添加 参数map
	 */
	public String add(Map map) {
		// Same steps as add() but on the given map, with no code generation and no log entry.
		DataBase db = new DataBase();
		try {
			db.connectDb();
			List<String> execs = super.editColumnForTable(map);
			for (String str : execs) {
				System.out.println(str);
				db.callableUpdate(str);
			}
			List<String> sqls = super.addSql(map);
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
		} catch (DbException e1) {
			e1.printStackTrace();
			return "false";
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return "true";
	}

	/*
	 * 更新 参数data,table
	 */
	public String update() {
		String in = Logs.getLogInfo(data);
		DataBase db = new DataBase();
		try {
			db.connectDb();
			// The deleteInUpdateSql statements are put ahead of the updateSql statements in the
			// same batch, so they run first.
			List<String> sqls = super.deleteInUpdateSql(data);
			sqls.addAll(super.updateSql(data));
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
			LogsService.write("修改" + in+"成功", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "修改" + in);
		} catch (DbException e1) {
			e1.printStackTrace();
			LogsService.write("修改" + in+"失败", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "修改" + in);
			return "false";
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return "true";
	}

	/**
	 * 修改状态,不记录日志
	 */
	
	public String updateNoDel() {
		// Runs through updateBetch, which returns -1 on failure; the reply is JSON-encoded by
		// getReturnString, unlike the plain strings of update().
		Logs.getLogInfo(data);
		List<String> sqls = super.updateNoDelSql(data);
		return getReturnString(updateBetch(sqls.toArray(new String[sqls.size()])) < 0 ? "false" : "true");
	}
	
	/*
	 * 更新 参数map
	 */
	public String update(Map map) {
		// Works on the given map without a log entry and returns JSON-encoded "true" or "false".
		DataBase db = new DataBase();
		try {
			db.connectDb();
			List<String> sqls = super.deleteInUpdateSql(map);
			sqls.addAll(super.updateSql(map));
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
		} catch (DbException e1) {
			e1.printStackTrace();
			return getReturnString("false");
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return getReturnString("true");
	}

	public String delete() {
		// Runs the deleteSql statements for data as one batch and logs the outcome like add().
		String in = Logs.getLogInfo(data);
		DataBase db = new DataBase();
		try {
			db.connectDb();
			List<String> sqls = super.deleteSql(data);
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
			LogsService.write("删除" + in+"成功", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "删除" + in);
		} catch (DbException e1) {
			e1.printStackTrace();
			LogsService.write("删除" + in+"失败", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "删除" + in);
			return "false";
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return "true";
	}

	/*
	 * 删除 参数map,table
	 */
	public String delete(Map map) {
		// Deletes through the given map with no log entry.
		DataBase db = new DataBase();
		try {
			db.connectDb();
			List<String> sqls = super.deleteSql(map);
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
		} catch (DbException e1) {
			e1.printStackTrace();
			return "false";
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return "true";
	}

	public String deleteInUpdate() {
		// Runs only the deleteInUpdateSql part of an update, on data.
		DataBase db = new DataBase();
		try {
			db.connectDb();
			List<String> sqls = super.deleteInUpdateSql(data);
			db.updateBatch(sqls.toArray(new String[sqls.size()]));
		} catch (DbException e1) {
			e1.printStackTrace();
			return getReturnString("false");
		} finally {
			try {
				db.close();
			} catch (DbException e2) {

				e2.printStackTrace();
			}
		}
		return getReturnString("true");
	}

	public String getBeans() {
		// The sort column passes through identifier and the direction can only be desc or asc; for
		// example sort "name" with order "DESC" gives "order by <name> desc", and any other order
		// value gives asc. With no sort value the rows come in descending id order.
		String sql = super.search(table, view, top, map);
		List<Object> args = new ArrayList<Object>();
		if(isEnable!=null && !isEnable.equals("")){
			sql+=" and isEnable=?	";
			args.add(isEnable);
		}
		if (!DataFormat.booleanCheckNull(sort)) {
			sql = sql + " order by " + identifier(sort) + " "
					+ ("desc".equalsIgnoreCase(order) ? "desc" : "asc");
		} else {
			sql = sql + " order by id desc";
		}
		// excuteSQLPageQuery sets rs and maxRowCount, which getRows and getReturn then use.
		excuteSQLPageQuery(sql, args.toArray());
		result = getRows();
		return getReturn();
	}

	/**
	 * 取出表内的bean数据集合
	 */
	public List<Map<String, Object>> getListBean() throws SQLException {
		// Same query as getBeans, but it defaults to ascending id, reads every row without paging
		// and returns each row as a map keyed by column label. A DbException is printed and the
		// rows collected so far are returned; an SQLException propagates.
		String sql = super.search(table, view, top, map);
		ResultSet rs = null;
		List<Object> args = new ArrayList<Object>();
		if(isEnable!=null && !isEnable.equals("")){
			sql+=" and isEnable=?	";
			args.add(isEnable);
		}
		if (!DataFormat.booleanCheckNull(sort)) {
			sql = sql + " order by " + identifier(sort) + " "
					+ ("desc".equalsIgnoreCase(order) ? "desc" : "asc");
		} else {
			sql = sql + " order by id";
		}
		DataBase db = new DataBase();
		List<Map<String, Object>> rows = new ArrayList<Map<String,Object>>();
		try {
			db.connectDb();
			rs = db.queryAll(sql, args.toArray());
			  ResultSetMetaData metaData = rs.getMetaData();
		      int columnCount = metaData.getColumnCount();
		      while (rs.next()) {
		         Map<String, Object> columns = new HashMap<String, Object>();
		         for (int i = 1; i <= columnCount; i++) {
		            columns.put(metaData.getColumnLabel(i), rs.getObject(i));
		         }
		         rows.add(columns);
		      }
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (DbException e2) {
				e2.printStackTrace();
			}
		}
		return rows;
	}

	/**
	 * 取出表内的bean数据集合
	 */
	public List<Map<String, Object>> getListBean(String sql) throws SQLException {
	
		// Runs the given SQL with no bound arguments and maps each row by column label.
		ResultSet rs = null;

		DataBase db = new DataBase();
		List<Map<String, Object>> rows = new ArrayList<Map<String,Object>>();
		try {
			db.connectDb();
			rs = db.queryAll(sql);
			  ResultSetMetaData metaData = rs.getMetaData();
		      int columnCount = metaData.getColumnCount();
		      while (rs.next()) {
		         Map<String, Object> columns = new HashMap<String, Object>();
		         for (int i = 1; i <= columnCount; i++) {
		            columns.put(metaData.getColumnLabel(i), rs.getObject(i));
		         }
		         rows.add(columns);
		      }
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (DbException e2) {
				e2.printStackTrace();
			}
		}
		return rows;
		
	}
	
	public String getBeansBySql(String sql) {
		// Filters from getSearchStr(map) are appended to the caller's SQL.
		sql += this.getSearchStr(map);
		excuteSQLPageQuery(sql);
		result = getRows();
		return getReturn();
	}

	/*
	 * 执行SQL分页
	 */
	public void excuteSQLPageQuery(String sql, Object... params) {
		// The page size is set only when rowsPerPage is present, so otherwise the bean's own size
		// applies; a non-numeric "rows" value throws NumberFormatException.
		PageBean bean = new MsSqlPageBean();
		if (!DataFormat.checkNull(rowsPerPage)) {
			bean.setRowsPerPage(Integer.parseInt(rowsPerPage));
		}
		rs = bean.listData(sql, curPage, params).getCachedRowSet();
		maxRowCount = bean.maxRowCount;
	}

	/*
	 * 返回 ,已设定result集合
	 */
	public String getReturn() {
		// Three cases: no result sends the JSON of an empty string; a page number other than "0"
		// sends page JSON with maxRowCount and that page, for example curPage "2" gives page 2;
		// otherwise the whole list is encoded.
		if (result == null) {
			if(mobile!=null){
				return callback+"("+JsonUtil.object2Json("")+")";//无数据,重新生成json
			}else{
				return JsonUtil.object2Json(""); // 无数据,重新生成json
			}
		} else if (!"0".equals(curPage)
				&& !DataFormat.checkNull(curPage)) {
			if(mobile!=null){
				return callback+"("+JsonUtil.encodeList2PageJson(result, maxRowCount,
						Integer.parseInt(DataFormat.stringCheckNullNoTrim(
								curPage, "1")),
								"yyyy-MM-dd HH:mm:ss")+")";
			}else{
				return JsonUtil.encodeList2PageJson(result, maxRowCount,
						Integer.parseInt(DataFormat.stringCheckNullNoTrim(
								curPage, "1")),
								"yyyy-MM-dd HH:mm:ss");
			}
		} else {
			if(mobile!=null){
				return callback+"("+JsonUtil.encodeObject2Json(result)+")";
			}else{
				return JsonUtil.encodeObject2Json(result);
			}		
		}
	}

	/**
	 * Encodes a single string, or an empty string for null, as JSON, wrapped in callback when
	 * mobile is set.
	 */
	public String getReturnString(String str) {
		if (str == null) {
			if(mobile!=null){
				return callback+"("+JsonUtil.object2Json("")+")";//无数据,重新生成json
			}else{
				return JsonUtil.object2Json("");			// 无数据,重新生成json
			}
		} else {
			if(mobile!=null){
				return callback+"("+JsonUtil.object2Json(str)+")";
			}else{
				return JsonUtil.object2Json(str);
			}
		}

	}

	/**
	 * Turns the cached rs into DynaBeans; an SQLException gives null, which getReturn sends as
	 * empty.
	 */
	public List<DynaBean> getRows() {
		try {
			return (new RowSetDynaClass(rs)).getRows();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/*
	 * 查找表
	 */
	public String getTables() throws JsonProcessingException {
		// The SQL comes from the servlet context under sqlName plus getSearchStr(map) and is
		// listed without a page number.
		PageBean bean = new MsSqlPageBean();
		String sql = (String) request.getServletContext().getAttribute(sqlName);
		sql += getSearchStr(map);
		System.out.println("getTables111111111:====" + sql);
		rs = bean.listData(sql, null).getCachedRowSet();
		result = getRows();
		return getReturn();
	}

	/*
	 * 取得树形节点,参数取自request
	 */
	public String getTree() {
		// Without parentId, only the first row in vorder order is read, as the root. With
		// parentId, the LIKE pattern is the parent's vorder plus '__', which matches direct
		// children only: parent "01" matches "0101" but not "010101".
		result = new ArrayList();
		String parentId = DataFormat.objectCheckNull(map.get("parentId"));
		String sql = "";
		List<Object> args = new ArrayList<Object>();
		if (DataFormat.checkNull(parentId)) {
			sql = "select top 1 id,name,isleaf FROM " + identifier(map.get("table"))
					+ " c where 1=1 and isenable=1 ";
			if (!DataFormat.booleanCheckNull(map.get("categoryType"))) {
				sql += " and categoryType=?";
				args.add(map.get("categoryType"));
			}
			if(isEnable!=null && !isEnable.equals("")){
				sql+=" and isEnable=?	";
				args.add(isEnable);
			}
			sql += "  order by vorder";
		} else {
			sql = "select id,name,isleaf FROM " + identifier(map.get("table"))
					+ " c  where 1=1 and isenable=1 ";
			if (!DataFormat.booleanCheckNull(map.get("categoryType"))) {
				sql += " and categoryType=?";
				args.add(map.get("categoryType"));
			}
			if(isEnable!=null && !isEnable.equals("")){
				sql+=" and isEnable=?	";
				args.add(isEnable);
			}
			sql += " and c.vorder like (select vorder from " + identifier(map.get("table"))
					+ " o where id=?)+'__'   order by vorder";
			args.add(parentId);
		}
		System.out.println(sql);
		DataBase db = new DataBase();
		ResultSet rs = null;
		try {
			db.connectDb();
			rs = db.queryAll(sql, args.toArray());
			if (rs != null) {
				while (rs.next()) {
					Map node = new HashMap();
					node.put("id", DataFormat.stringCheckNullNoTrim(rs
							.getString(1), ""));
					node.put("text", DataFormat.stringCheckNullNoTrim(rs
							.getString(2), ""));
					String isLeaf = DataFormat.stringCheckNullNoTrim(rs
							.getString(3), "");
					node.put("isLeaf", isLeaf);
					// "1" marks an open leaf; "0" marks a closed node whose children getChild
					// loads recursively; any other value gets neither a state nor children.
					if (isLeaf.equals("1")) {
						node.put("state", "open");
					} else if (isLeaf.equals("0")) {
						node.put("state", "closed");
						node.put("children", getChild(DataFormat
								.stringCheckNullNoTrim(rs.getString(1), "")));
					}
					result.add(node);
				}
			}
			// When no rows come back, the parent row given by parentId is set to isleaf 1 through
			// the first updateSql statement.
			if (result.size() < 1) {// 如果下级没有子节点,则修改上级节点的isLeaf属性
				Map parentNode = new HashMap();
				parentNode.put("table", map.get("table"));
				parentNode.put("id", parentId);
				parentNode.put("isleaf", "1");
				update(this.updateSql(parentNode).get(0));
			}
			return this.getReturn();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			try {
				db.close();
			} catch (DbException de) {
				de.printStackTrace();
			}
		}
	}

	/*
	 * 得到下级list
	 */
	public List getChild(String id) {
		// Loads the direct children of id, as in getTree but without the isEnable filter, and
		// recurses depth first into nodes whose isLeaf is "0". Each level opens its own connection
		// while its caller's connection is still open.
		List list = new ArrayList();
		List<Object> args = new ArrayList<Object>();
		String sql = "select id,name,isleaf FROM " + identifier(this.map.get("table"))
				+ " c where 1=1 and isenable=1  ";
		if (!DataFormat.booleanCheckNull(this.map.get("categoryType"))) {
			sql += " and categoryType=?";
			args.add(this.map.get("categoryType"));
		}
		sql += " and c.vorder like (select vorder from " + identifier(this.map.get("table"))
				+ " o where id=?)+'__' order by vorder";
		args.add(id);
		DataBase db = new DataBase();
		ResultSet rs = null;
		System.out.println(sql);
		try {
			db.connectDb();
			rs = db.queryAll(sql, args.toArray());
			if (rs != null) {
				while (rs.next()) {
					Map node = new HashMap();
					node.put("id", DataFormat.stringCheckNullNoTrim(rs
							.getString(1), ""));
					node.put("text", DataFormat.stringCheckNullNoTrim(rs
							.getString(2), ""));
					String isLeaf = DataFormat.stringCheckNullNoTrim(rs
							.getString(3), "");
					node.put("isLeaf", isLeaf);
					if (isLeaf.equals("1")) {
						node.put("state", "open");
					} else if (isLeaf.equals("0")) {
						node.put("state", "closed");
						node.put("children", getChild(DataFormat
								.stringCheckNullNoTrim(rs.getString(1))));
					}
					list.add(node);
				}
			}
			// A node with no children is written back with isLeaf 1.
			if (list.size() < 1) {// 如果下级没有子节点,则修改上级节点的isLeaf属性
				Map map = new HashMap();
				map.put("table", this.map.get("table"));
				map.put("id", id);
				map.put("isLeaf", "1");
				update(this.updateSql(map).get(0));
			}
		} catch (DbException de) {
			de.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			try {
				db.close();
			} catch (DbException de) {
				de.printStackTrace();
			}
		}
		return list;
	}

	/*
	 * 执行更新
	 */
	public int update(String sql) {
		// Returns what db.update returns, or -1 on a DbException.
		DataBase db = new DataBase();
		try {
			db.connectDb();
			return db.update(sql);
		} catch (DbException e1) {
			e1.printStackTrace();
			return -1;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			try {
				db.close();
			} catch (DbException de) {
				de.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 on success and -1 on a DbException. params holds one argument array per statement,
	 * in the same order as sql.
	 */
	public int updateBetch(String[] sql, Object[]... params) {
		DataBase db = new DataBase();
		try {
			db.connectDb();
			// Auto-commit is switched on before the batch runs.
			db.setAutoCommit(true);
			db.updateBatch(sql, params);
		} catch (DbException e1) {
			e1.printStackTrace();
			return -1;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			try {
				db.close();
			} catch (DbException de) {
				de.printStackTrace();
			}
		}
		return 1;
	}

	public String updatefieldByIds() {
		String in = Logs.getLogInfo(data);
		try {
			List<String> sqls = new ArrayList<String>();
			List<Object[]> args = new ArrayList<Object[]>();
			List list = null;
			// id may be a list or a single string; any other type leaves list null, and the loop's
			// exception is caught below as a failure.
			if (data.get("id") instanceof ArrayList) {
				list = (List) data.get("id");
			} else if (data.get("id") instanceof String) {
				list = new ArrayList();
				list.add(data.get("id"));
			}
			for (Object obj : list) {
				System.out.println(" update " + data.get("table") + " set "
						+ data.get("key") + "='" + data.get("value")
						+ "' where id=" + obj);
				// Table and column pass through identifier while value and id are bound; for
				// example ids ["3","7"] give two statements, with arguments [value, "3"] and
				// [value, "7"].
				sqls.add(" update " + identifier(data.get("table")) + " set "
						+ identifier(data.get("key")) + "=? where id=?");
				args.add(new Object[] { data.get("value"), obj });
			}
			if (this.updateBetch(sqls.toArray(new String[sqls.size()]),
					args.toArray(new Object[args.size()][])) < 0) {
				// A failed batch is turned into an exception so that the catch block writes the
				// failure log entry.
				throw new SQLException("updateBetch");
			}
			LogsService.write("启停用" + in+"成功", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "启停用" + in);
			return "true";
		} catch (Exception e) {
			e.printStackTrace();
			LogsService.write("启停用" + in+"失败", ((AccountBean)session.getAttribute("accountBean")).getName(), (String)session.getAttribute("ip"), "启停用" + in);
			return "false";
		}
	}

	/*
	 * 执行查询
	 */
	public List<DynaBean> search(String sql) {
		// Reads through queryCache without calling connectDb, stores the rows in rs and returns
		// null on a DbException.
		DataBase db = new DataBase();
		try {
			rs = db.queryCache(sql);
			return this.getRows();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;

	}

	/*
	 * 查找表
	 */
	public void getTablesByParams() throws JsonProcessingException {
		// Passes map to listData as the query arguments and fills result without returning JSON.
		PageBean bean = new MsSqlPageBean();
		String sql = (String) request.getServletContext().getAttribute(sqlName);
		rs = bean.listData(sql, "", map).getCachedRowSet();
		result = getRows();
	}
	
	/**
	 * 验证重复
	 */
	public String checkDuplicate(Map  map){
		StringBuffer sql = new StringBuffer();
		sql.append("select top 100 percent * ");
		sql.substring(0,sql.length()-1);
		sql.append(" from ");
		// The table and view values are joined and passed through identifier as one name.
		sql.append(identifier(DataFormat.objectCheckNull(map.get("table"))+ DataFormat.objectCheckNull(map.get("view"))));
		sql.append(" where 1=1");
		sql.append(getSearchStr(map));
		PageBean bean = new MsSqlPageBean();
		rs = bean.listData(sql.toString(), null).getCachedRowSet();
		result = getRows();
		// "true" means at least one row matches the getSearchStr filters.
		if(result!=null && result.size()>0){
			return "true";
		}else{
			return "false";
		}
	}
	
	/*
	 * 取得最大序列号
	 */
	public String getMaxWorkFlowNo(String colName, String tableName) {
		// The query has no GROUP BY, so an empty table still yields one row with a NULL maximum
		// and the method returns null; it returns "" only when the query fails.
		String maxWorkFlowNo = "";
		StringBuilder sql = new StringBuilder();
		sql.append("select max(" + identifier(colName) + ") from " + identifier(tableName) + " ");
		// 查询工作流程的最大流水号
		sql.append(" where 1=1	");
		Object[] args = {};
		// A key other than empty or "null" limits the maximum to values that contain key.
		if (key != null && !key.equals("") && !key.equalsIgnoreCase("null")) {
			sql.append("	and " + colName + " like ?");
			args = new Object[] { "%" + key + "%" };
		}
		
		DataBase db = null;
		try {
			db = new DataBase();
			db.connectDb();
			ResultSet rs = db.queryAll(sql.toString(), args);
			while (rs != null && rs.next()) {
				maxWorkFlowNo = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return maxWorkFlowNo;
	}
	
	/*
	 * 根据最大序列号获取下一个编号
	 */
	public String nextSeriaNumber(String maxNumber,String key) {
		// A code is key + yyyyMMdd + a four-digit serial. Example: key "WF" and maxNumber "WF" +
		// today + "0042" give "WF" + today + "0043"; a maximum from another day or no maximum at
		// all restarts at "0001".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		String ymd = sdf.format(cal.getTime());
		String seriaNumber = ymd+"0001";
		if(maxNumber != null && !"".equals(maxNumber)){
			if(key != null && !"".equals(key) && !"null".equalsIgnoreCase(key)){
				// maxNumber must be at least key length plus 12 characters, with the date in the 8
				// characters after the key and the serial in the 4 after that.
				if(ymd.equals(maxNumber.substring(key.length(), key.length() + 8))){//日期相同就加1
					
					String maxSerial = maxNumber.substring(key.length() + 8, key.length() + 12);
					int serialNo = Integer.parseInt(maxSerial);
					serialNo++;
					// Zero-padding to four digits: 7 becomes "0007" and 123 becomes "0123"; values
					// above 999 get no padding, so 10000 stays five digits.
					if(serialNo<=9){
						seriaNumber = "000"+ String.valueOf(serialNo);
				    }else if(serialNo<=99){
				    	seriaNumber = "00"+ String.valueOf(serialNo);
				    }else if(serialNo<=999){
				    	seriaNumber = "0"+ String.valueOf(serialNo);
				    }else{
				    	seriaNumber =  String.valueOf(serialNo);
				    }
					
					return key+ymd+seriaNumber;
				}else{//日期不同就从0001开始
					return key+seriaNumber;
				}
			}else{
				// Without a key, the date is the first 8 characters and the serial the next 4.
				if(ymd.equals(maxNumber.substring(0,8))){//日期相同就加1
					String maxSerial = maxNumber.substring(8, 12);
					int serialNo = Integer.parseInt(maxSerial);
					serialNo++;
					if(serialNo<=9){
						seriaNumber = "000"+ String.valueOf(serialNo);
				    }else if(serialNo<=99){
				    	seriaNumber = "00"+ String.valueOf(serialNo);
				    }else if(serialNo<=999){
				    	seriaNumber = "0"+ String.valueOf(serialNo);
				    }else{
				    	seriaNumber =  String.valueOf(serialNo);
				    }
					return ymd+ seriaNumber;
				}else{
					return seriaNumber;
				}
			}
		}else{
			if(key != null && !"".equals(key) && !"null".equalsIgnoreCase(key)){
				return key+seriaNumber;
			}else
				return seriaNumber;
		}
	}

	/*
	 * 获取流水号
	 */
	public String getCode() {
		// Depends on the table field and on key from the request, so both must be set before it is
		// called.
		String maxNumber = getMaxWorkFlowNo("code", table); // 查询最大流水号

		return nextSeriaNumber(maxNumber,key);
	}
	
	/**
	 * 某个表最大的id
	 */
	public static int getMaxId(String table,Map<String,String> map){
		// Every map entry is added as a quoted equality filter. An SQL NULL maximum reads as 0
		// through getInt, and 0 is also returned when the query fails.
		int maxId = 0;
		String sql = "select max(id) id from "+table+" where 1=1 ";
		if(map!=null){
			Iterator<String> keys = map.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				String value = map.get(key);
				sql+=" and "+key+"= '"+value+"'";
			}
		}
		DataBase db = new DataBase();
		try {
			db.connectDb();
			ResultSet rs = db.queryAll(sql);
			if(rs.next()){
				maxId = rs.getInt("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (DbException e2) {
				e2.printStackTrace();
			}
		}

		return maxId;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 初先被调用, 需被传入request,然后进行参数内初始化
	 */
	public void setRequest(HttpServletRequest request) {
		// getParams must run first; it sets session, map and data, which the other methods rely
		// on.
		this.request = request;
		getParams();
		sqlName = request.getParameter("sql");
		callback = request.getParameter("callback");
		// For example "jQuery_cb1" is kept, while "a(b)" is cleared.
		if (callback != null && !callback.matches("[\\w$.]+")) {
			callback = "";
		}
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public void setMap() {
		// Parses the parameters again from the request already set, and throws if none was set.
		if (request == null)
			throw new NullPointerException("request");
		getParams();
	}

	public Map getData() {
		return data;
	}

	public void setData(Map data) {
		this.data = data;
	}

	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

	public void setSqlName() {
		if (request == null)
			throw new NullPointerException("request");
		sqlName = sqlName;
	}

	public DataBase getDatabase() {
		// Each call returns a new DataBase that is not yet connected.
		return new DataBase();
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public List getResult() {
		return result;
	}

	public void setResult(List result) {
		this.result = result;
	}
}
