package com.norlavio.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.norlavio.database.DataBase;

public class PageMethodTest {
	PageMethod page = new PageMethod();

	@Test
	public void requestDataFallsBackForMissingOrNullText() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("a", "null");
		params.put("b", "NULL");
		params.put("c", "x");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> params.get(args[0]));
		assertEquals("d", page.getRequestData(request, "a", "d"));
		assertEquals("d", page.getRequestData(request, "b", "d"));
		assertEquals("d", page.getRequestData(request, "none", "d"));
		assertEquals("x", page.getRequestData(request, "c", "d"));
	}

	@Test
	public void dataFromResultSetFormatsEachType() throws Exception {
		DataBase db = new DataBase();
		db.connectDb();
		ResultSet rs = db.queryAll("select ' s ' s, timestamp '2026-01-02 03:04:05' t, 5 i, 1.50 f, 1 e");
		rs.next();
		assertEquals("s", page.getDataFromResultSet(rs, "string", "s"));
		assertEquals("2026-01-02", page.getDataFromResultSet(rs, "time_10", "t"));
		assertEquals("2026-01-02 03:04:05", page.getDataFromResultSet(rs, "time_19", "t"));
		assertEquals("5", page.getDataFromResultSet(rs, "int", "i"));
		assertEquals("1.50", page.getDataFromResultSet(rs, "float_2", "f"));
		assertEquals("1", page.getDataFromResultSet(rs, "enable", "e"));
		assertEquals("", page.getDataFromResultSet(rs, "other", "s"));
		assertEquals("", page.getDataFromResultSet(rs, "string", "missing"));
		db.close();
	}

	@Test
	public void enableHtmlLabelsColoursAndEscapes() {
		assertEquals("<span id='span_enable_1&#39;&lt;'><a href='#' onclick='setEnable(\"t\\u0027\",\"1\\u0027\\u003c\",\"1\",\"2\")'>"
				+ "<font color='green'>启用</font></a></span>", page.getEnableHtml("t'", "1'<", "1", "2"));
		assertEquals("<span id='span_enable_null'><font color='red'>无效</font></span>", page.getEnableHtmlNoHref("t", null, "0", "1"));
		assertEquals("<span id='span_enable_7'><font color='green'>正常</font></span>", page.getEnableHtmlNoHref("t", "7", "1", "3"));
		assertEquals("<span id='span_enable_7'><font color='red'></font></span>", page.getEnableHtmlNoHref("t", "7", null, "9"));
		assertEquals("<font color='red'>v</font>", page.getChangedColor("v", "1"));
		assertEquals("v", page.getChangedColor("v", "0"));
	}
}
