/*
 * Starts the webapp in an embedded server, logs in once as admin, then drives the servlets through
 * a small cookie-keeping HTTP client. Each test checks replies, session attributes,
 * servlet-context data and database rows. All tests share one database and the admin session, so
 * each test works on rows with its own names or categoryType and finds them again through
 * getBeans. Code assertions expect serials starting at 0001 for today, so they assume the database
 * holds no earlier codes with those keys for the day. javaCallsWorkOnTheDatabase calls Dao
 * directly through a proxy request instead of over HTTP.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.loader.WebappLoader;
import org.apache.naming.resources.VirtualDirContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norlavio.account.bean.AccountBean;
import com.norlavio.dao.Dao;

/**
 * The webapp in an embedded Tomcat 7, as `mvn tomcat7:run` starts it: annotations scanned from
 * target/classes, query strings decoded as ISO-8859-1. Each job is run over HTTP.
 */
public class WebappTest {
	static Tomcat tomcat;
	static Context context;
	static int port;
	static Client admin;
	/**
	 * Uses the same yyyyMMdd form as the date part of generated codes, e.g. AB + TODAY + 0001.
	 */
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/**
	 * Keeps the last session cookie and content type between calls, so one Client acts as one
	 * browser session.
	 */
	static class Client {
		String cookie;
		String contentType;

		String call(String path, String body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			// A body turns the request into a POST sent as UTF-8 form text; without a body it is a
			// GET.
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body.getBytes("UTF-8"));
			}
			// The \A delimiter reads the whole body as one token; getInputStream throws
			// IOException on an error status such as 400, which fails the test.
			Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
			// Only name=value is kept, and a newer cookie replaces the older one, so the client
			// follows any new session the server issues.
			if (c.getHeaderField("Set-Cookie") != null)
				cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			contentType = c.getContentType();
			return in.hasNext() ? in.next() : "";
		}

		String login(String account, String password) throws Exception {
			// Values are not URL-encoded, so only plain ASCII account names and passwords work
			// here.
			return call("/Login", "account=" + account + "&password=" + password);
		}

		// a Dao job; json goes in the body as the named parameter (data or params)
		String dao(String query, String name, String json) throws Exception {
			// URL-encoding keeps quotes, & and Chinese text intact in the form body; a null name
			// sends only the query string, as a GET.
			return call("/servlet/dao?" + query, name == null ? null : name + "=" + URLEncoder.encode(json, "UTF-8"));
		}

		List<Map<String, Object>> rows(String query, String params) throws Exception {
			// Parses the reply as a JSON array, so paged replies, which are objects, are read
			// separately.
			return new ObjectMapper().readValue(dao(query, "params", params), List.class);
		}

		Session session() throws Exception {
			// The session id is the cookie value after JSESSIONID=, and the server-side session
			// lets tests read its attributes or expire it directly.
			return context.getManager().findSession(cookie.substring("JSESSIONID=".length()));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 picks a free port, which is then released so Tomcat can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.setBaseDir("target/tomcat");
		File docBase = new File("target/tomcat/webapp");
		docBase.mkdirs();
		context = tomcat.addContext("", docBase.getAbsolutePath());
		VirtualDirContext resources = new VirtualDirContext();
		// Mounting target/classes as /WEB-INF/classes lets the annotation scan find the servlet
		// classes.
		resources.setExtraResourcePaths("/WEB-INF/classes=" + new File("target/classes").getAbsolutePath());
		context.setResources(resources);
		WebappLoader loader = new WebappLoader(WebappTest.class.getClassLoader());
		// Parent-first loading makes the webapp and the test use the same classes, so the
		// AccountBean cast in the login test works.
		loader.setDelegate(true);
		context.setLoader(loader);
		ContextConfig config = new ContextConfig();
		// With no default web.xml, the default and JSP servlets are not added.
		config.setDefaultWebXml(Constants.NoDefaultWebXml);
		context.addLifecycleListener(config);
		tomcat.start();
		admin = new Client();
		// Every test relies on this login, so the accounts table must hold admin with password
		// admin.
		assertEquals("true", admin.login("admin", "admin"));
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/**
	 * Takes the first getBeans match by name; a missing name throws IndexOutOfBoundsException.
	 */
	static Object id(String name) throws Exception {
		return admin.rows("method=getBeans&table=basedata", "{\"name\":\"" + name + "\"}").get(0).get("id");
	}

	/**
	 * Counts the log rows whose content matches the text when it is used as a getBeans filter.
	 */
	static int logLines(String content) throws Exception {
		return admin.rows("method=getBeans&table=logs", "{\"content\":\"" + content + "\"}").size();
	}

	/**
	 * A wrong password gives false. A right one fills the session and adds a userList entry, keyed
	 * by session id, to the servlet context, and expiring the session removes that entry.
	 */
	@Test
	public void loginSetsTheSessionOrAnswersFalse() throws Exception {
		Client c = new Client();
		assertEquals("false", c.login("admin", "wrong"));
		assertEquals("true", c.login("admin", "admin"));
		HttpSession s = c.session().getSession();
		assertEquals("admin", s.getAttribute("account"));
		assertEquals("Administrator", ((AccountBean) s.getAttribute("accountBean")).getName());
		assertEquals("127.0.0.1", s.getAttribute("ip"));
		assertTrue(((String) s.getAttribute("loginTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The entry repeats account, ip and loginTime from the session.
		Map info = (Map) ((Map) context.getServletContext().getAttribute("userList")).get(s.getId());
		assertEquals("admin", info.get("account"));
		assertEquals("127.0.0.1", info.get("ip"));
		assertEquals(s.getAttribute("loginTime"), info.get("loginTime"));
		c.session().expire();
		assertFalse(((Map) context.getServletContext().getAttribute("userList")).containsKey(s.getId()));
	}

	/**
	 * Without a session, the data servlet answers with an alert script instead of rows.
	 */
	@Test
	public void requestWithoutLoginGetsTheAlertAndNoData() throws Exception {
		String out = new Client().dao("method=getBeans&table=basedata", null, null);
		assertEquals("alert('您的帐号正在别处登录，本次登录失效,请重新登录');", out);
	}

	/**
	 * After a second login to the same account, the first session's next request gets an alert
	 * naming the second login's IP and time, followed by the job's own result.
	 */
	@Test
	public void secondSessionOfAnAccountIsNamedToTheFirst() throws Exception {
		// Creates the account through Dao directly, without going over HTTP.
		new Dao().add(json("{\"table\":\"accounts\",\"account\":\"twice\",\"password\":\"p\",\"name\":\"Twice\"}"));
		Client first = new Client(), second = new Client();
		assertEquals("true", first.login("twice", "p"));
		assertEquals("true", second.login("twice", "p"));
		String out = first.dao("method=getCode&table=basedata&key=Z", null, null);
		assertEquals("alert('你的账号正在别处登录，您的密码可能泄漏。请及时修改密码！\\n\\n登录IP:127.0.0.1\\n登录时间："
				+ second.session().getSession().getAttribute("loginTime") + "');Z" + TODAY + "0001", out);
		// Expiring both sessions keeps them out of userList for later tests.
		first.session().expire();
		second.session().expire();
	}

	/**
	 * Covers several things: a quote and Chinese text stored intact, a code built from key plus
	 * date plus a per-day serial when code is blank, a column shade added on the fly, and the
	 * success and failure log lines.
	 */
	@Test
	public void addStoresTextIntactWithSerialCodeNewColumnAndLog() throws Exception {
		String data = "{\"table\":\"basedata\",\"name\":\"电子'器件\",\"code\":\"\",\"shade\":\"红\"}";
		assertEquals("true", admin.dao("method=add&key=AB", "data", data));
		assertEquals("text/html;charset=utf-8", admin.contentType);
		assertEquals("true", admin.dao("method=add&key=AB", "data", data.replace("电子", "光学")));
		Map row = admin.rows("method=getBeans&table=basedata", "{\"name\":\"电子'器件\"}").get(0);
		assertEquals("AB" + TODAY + "0001", row.get("code"));
		assertEquals("红", row.get("shade"));
		assertEquals("AB" + TODAY + "0002", admin.rows("method=getBeans&table=basedata", "{\"name\":\"光学'器件\"}").get(0).get("code"));
		// getCode reports the next serial, which is 0003 after two adds with key AB.
		assertEquals("AB" + TODAY + "0003", admin.dao("method=getCode&table=basedata&key=AB", null, null));
		// The log text is the action word, then the Logs label, then the result word, e.g.
		// basedata[电子'器件].
		assertEquals(1, logLines("添加basedata[电子'器件]成功"));

		// An unknown table gives false and a failure log line, still labelled by name.
		assertEquals("false", admin.dao("method=add", "data", "{\"table\":\"missing\",\"name\":\"x\"}"));
		assertEquals(1, logLines("添加missing[x]失败"));
	}

	/**
	 * A blank vorder is stored as null. An update naming a column the table lacks answers false
	 * and leaves the name unchanged, so none of that update is kept.
	 */
	@Test
	public void updateSetsSentColumnsAndEmptiesEmptyOnes() throws Exception {
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"upd1\",\"vorder\":\"90\"}");
		Object id = id("upd1");
		assertEquals("true", admin.dao("method=update", "data", "{\"table\":\"basedata\",\"id\":" + id + ",\"name\":\"upd2\",\"vorder\":\"\"}"));
		Map row = admin.rows("method=getBeans&table=basedata", "{\"id\":" + id + "}").get(0);
		assertEquals("upd2", row.get("name"));
		assertNull(row.get("vorder"));
		assertEquals(1, logLines("修改basedata[upd2]成功"));
		assertEquals("false", admin.dao("method=update", "data", "{\"table\":\"basedata\",\"id\":" + id + ",\"name\":\"upd3\",\"nocolumn\":\"\"}"));
		assertEquals(id, id("upd2"));
	}

	/**
	 * updateNoDel answers with a JSON-quoted "true", changes only the sent column, leaves vorder
	 * alone and writes no log row.
	 */
	@Test
	public void updateNoDelSetsOnlyTheSentColumnWithoutLog() throws Exception {
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"nodel\",\"vorder\":\"91\"}");
		Object id = id("nodel");
		int logs = admin.rows("method=getBeans&table=logs", "{}").size();
		assertEquals("\"true\"", admin.dao("method=updateNoDel", "data", "{\"table\":\"basedata\",\"id\":" + id + ",\"isEnable\":\"0\"}"));
		Map row = admin.rows("method=getBeans&table=basedata", "{\"id\":" + id + "}").get(0);
		// Column names come back lower-cased, and isenable comes back as a number.
		assertEquals(0, row.get("isenable"));
		assertEquals("91", row.get("vorder"));
		assertEquals(logs, admin.rows("method=getBeans&table=logs", "{}").size());
		assertEquals("\"false\"", admin.dao("method=updateNoDel", "data", "{\"table\":\"basedata\",\"id\":" + id + ",\"nocolumn\":\"0\"}"));
	}

	/**
	 * Accepts one id or a list of ids. An unknown key column answers false, and the log label
	 * falls back to the id because the data has no name.
	 */
	@Test
	public void updatefieldByIdsAndDeleteTakeOneIdOrAList() throws Exception {
		for (String n : new String[] { "ids1", "ids2", "ids3" })
			admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"" + n + "\",\"categoryType\":\"ids\"}");
		Object a = id("ids1"), b = id("ids2"), c = id("ids3");
		assertEquals("true", admin.dao("method=updatefieldByIds", "data", "{\"table\":\"basedata\",\"key\":\"isEnable\",\"value\":\"0\",\"id\":[\"" + a + "\",\"" + b + "\"]}"));
		assertEquals("true", admin.dao("method=updatefieldByIds", "data", "{\"table\":\"basedata\",\"key\":\"name\",\"value\":\"ids'4\",\"id\":\"" + c + "\"}"));
		assertEquals("false", admin.dao("method=updatefieldByIds", "data", "{\"table\":\"basedata\",\"key\":\"nocolumn\",\"value\":\"0\",\"id\":\"" + c + "\"}"));
		// Filters from the query string add to the conditions in the params JSON.
		assertEquals(2, admin.rows("method=getBeans&table=basedata&categoryType=ids&isEnable=0", "{}").size());
		assertEquals(c, id("ids'4"));
		assertEquals(1, logLines("启停用basedata[" + c + "]成功"));
		assertEquals("true", admin.dao("method=delete", "data", "{\"table\":\"basedata\",\"id\":[\"" + a + "\",\"" + c + "\"]}"));
		List<Map<String, Object>> left = admin.rows("method=getBeans&table=basedata&categoryType=ids", "{}");
		assertEquals(1, left.size());
		assertEquals(b, left.get(0).get("id"));
	}

	/**
	 * Three rows share categoryType list, and c is disabled. Without sort, a comes first; with
	 * page and rows, the reply is an object holding total and rows instead of an array.
	 */
	@Test
	public void getBeansFiltersSortsLimitsAndPages() throws Exception {
		for (String n : new String[] { "b", "c", "a" })
			admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"" + n + "\",\"vorder\":\"L" + n + "\",\"isEnable\":\"" + ("c".equals(n) ? 0 : 1) + "\",\"categoryType\":\"list\"}");
		String q = "method=getBeans&table=basedata&categoryType=list";
		assertEquals(3, admin.rows(q, "{}").size());
		List<Map<String, Object>> named = admin.rows(q, "{\"name\":\"c\"}");
		assertEquals(1, named.size());
		assertEquals("c", named.get(0).get("name"));
		assertEquals(2, admin.rows(q + "&isEnable=1", "{}").size());
		List<Map<String, Object>> sorted = admin.rows(q + "&sort=vorder&order=asc&top=2", "{}");
		assertEquals(2, sorted.size());
		assertEquals("a", sorted.get(0).get("name"));
		assertEquals("a", admin.rows(q, "{}").get(0).get("name"));
		// Page 1, with 2 rows in descending vorder, holds c and b, so page 2 holds only a.
		Map page = new ObjectMapper().readValue(admin.dao(q + "&page=1&rows=2&sort=vorder&order=desc", null, null), Map.class);
		assertEquals(3, page.get("total"));
		assertEquals(2, ((List) page.get("rows")).size());
		page = new ObjectMapper().readValue(admin.dao(q + "&page=2&rows=2&sort=vorder&order=desc", null, null), Map.class);
		assertEquals(1, ((List) page.get("rows")).size());
		assertEquals("a", ((Map) ((List) page.get("rows")).get(0)).get("name"));
	}

	/**
	 * mobile=1 lets data arrive in a GET query string as UTF-8, and wraps replies in the callback
	 * name, giving cb([...]).
	 */
	@Test
	public void mobileAnswersJsonpAndStoresUtf8FromGet() throws Exception {
		String data = URLEncoder.encode("{\"table\":\"basedata\",\"name\":\"手机端\"}", "UTF-8");
		assertEquals("true", admin.call("/servlet/dao?method=add&mobile=1&data=" + data, null));
		String out = admin.call("/servlet/dao?method=getBeans&table=basedata&mobile=1&callback=cb&params="
				+ URLEncoder.encode("{\"name\":\"手机端\"}", "UTF-8"), null);
		assertTrue(out, out.startsWith("cb([{") && out.contains("\"name\":\"手机端\"") && out.endsWith("])"));
	}

	/**
	 * vorder values T1, T101 and T10101 place root, branch and deep at successive levels. Params 0
	 * ask for the top level with nested children, and a parentId asks for one node's children.
	 * deep has no children, so it is stored with isleaf 1 and shown as open.
	 */
	@Test
	public void treeShowsTopNodeChildrenAndMarksLeaves() throws Exception {
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"root\",\"vorder\":\"T1\",\"isleaf\":\"0\",\"categoryType\":\"tree's\"}");
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"branch\",\"vorder\":\"T101\",\"isleaf\":\"0\",\"categoryType\":\"tree's\"}");
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"deep\",\"vorder\":\"T10101\",\"isleaf\":\"0\",\"categoryType\":\"tree's\"}");
		// %27 is an encoded single quote, so the category value tree's exercises quoting in the
		// tree query.
		String q = "method=getTree&table=basedata&categoryType=tree%27s";
		List<Map<String, Object>> top = admin.rows(q, "0");
		assertEquals("root", top.get(0).get("text"));
		assertEquals("closed", top.get(0).get("state"));
		Map branch = (Map) ((List) top.get(0).get("children")).get(0);
		assertEquals("branch", branch.get("text"));
		assertEquals("deep", ((Map) ((List) branch.get("children")).get(0)).get("text"));
		assertEquals(1, admin.rows("method=getBeans&table=basedata", "{\"name\":\"deep\"}").get(0).get("isleaf"));
		List<Map<String, Object>> children = admin.rows(q, "{\"parentId\":\"" + branch.get("id") + "\"}");
		assertEquals("deep", children.get(0).get("text"));
		assertEquals("open", children.get(0).get("state"));
	}

	/**
	 * getTables adds the params as conditions to a named query, while getTablesByParams binds them
	 * into its placeholders, so text containing quotes matches nothing instead of every row.
	 */
	@Test
	public void namedQueriesAddConditionsOrBindPlaceholders() throws Exception {
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"named\",\"vorder\":\"N1\"}");
		assertEquals("N1", admin.rows("method=getTables&sql=basedataList", "{\"name\":\"named\"}").get(0).get("vorder"));
		assertEquals(1, admin.rows("method=getTablesByParams&sql=basedataByName", "{\"name\":\"named\"}").size());
		assertEquals(0, admin.rows("method=getTablesByParams&sql=basedataByName", "{\"name\":\"named' or '1'='1\"}").size());
	}

	/**
	 * Answers true when a row matches and false otherwise, including when the column does not
	 * exist.
	 */
	@Test
	public void checkDuplicateTellsWhetherARowMatches() throws Exception {
		admin.dao("method=add", "data", "{\"table\":\"basedata\",\"name\":\"dup\"}");
		assertEquals("true", admin.dao("method=checkDuplicate&table=basedata", "params", "{\"name\":\"dup\"}"));
		assertEquals("false", admin.dao("method=checkDuplicate&table=basedata", "params", "{\"name\":\"nodup\"}"));
		assertEquals("false", admin.dao("method=checkDuplicate&table=basedata", "params", "{\"nocolumn\":\"dup\"}"));
	}

	static Map json(String text) throws Exception {
		return new ObjectMapper().readValue(text, Map.class);
	}

	/**
	 * The proxy request answers getParameter from the query map and returns null for everything
	 * else, so any request method returning a primitive would throw NullPointerException.
	 */
	@Test
	public void javaCallsWorkOnTheDatabase() throws Exception {
		final Map<String, String> query = new HashMap<String, String>();
		query.put("table", "basedata");
		query.put("categoryType", "java");
		Dao dao = new Dao();
		dao.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? query.get(args[0]) : null));
		assertEquals("true", dao.add(json("{\"table\":\"basedata\",\"name\":\"java1\",\"categoryType\":\"java\"}")));
		assertEquals("true", dao.add(json("{\"table\":\"basedata\",\"name\":\"java2\",\"categoryType\":\"java\"}")));
		String sql = "select * from basedata where categoryType='java'";
		// getListBean without arguments lists the rows selected by the request's table and
		// categoryType parameters.
		List<Map<String, Object>> rows = dao.getListBean();
		assertEquals(2, rows.size());
		Object id = rows.get(0).get("id");
		Map<String, String> where = new HashMap<String, String>();
		where.put("categoryType", "java");
		// Assumes the two rows come back in ascending id order, so the second row holds the
		// highest id.
		assertEquals(rows.get(1).get("id"), Dao.getMaxId("basedata", where));
		assertEquals("\"true\"", dao.update(json("{\"table\":\"basedata\",\"id\":" + id + ",\"name\":\"java3\"}")));
		assertEquals(1, dao.update("update basedata set vorder='J' where id=" + id));
		assertEquals(1, dao.updateBetch(new String[] { "update basedata set code='J' where id=" + id }));
		assertEquals("java3", dao.search(sql + " and vorder='J' and code='J'").get(0).get("name"));
		assertTrue(dao.getBeansBySql(sql).contains("\"name\":\"java3\""));
		// A batch with a failing statement returns -1 and rolls back the earlier update, as the
		// unchanged name java3 shows.
		assertEquals(-1, dao.updateBetch(new String[] { "update basedata set name='java4' where id=" + id, "update nosuch set a=1" }));
		assertEquals("java3", dao.search("select name from basedata where id=" + id).get(0).get("name"));
		assertEquals("true", dao.delete(json("{\"table\":\"basedata\",\"id\":" + id + "}")));
		assertEquals(1, dao.getListBean(sql).size());
		assertEquals(rows.get(1).get("id"), dao.getListBean(sql).get(0).get("id"));
	}
}
