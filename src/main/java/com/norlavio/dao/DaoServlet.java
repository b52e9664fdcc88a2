/*
 * Maps each request to /servlet/dao onto one Dao operation, picked by the method parameter, and
 * prints that operation's string as the reply. loadOnStartup makes init run at deployment, so
 * every named query from sql.properties is copied into the servlet context before the first
 * request.
 */
package com.norlavio.dao;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * 每个请求新建Dao, 执行参数method所指的操作, 返回其结果
 */
@WebServlet(urlPatterns = "/servlet/dao", loadOnStartup = 1)
public class DaoServlet extends HttpServlet {

	// sql.properties中的命名查询放入context, getTables和getTablesByParams按参数sql取用
	@Override
	public void init() throws ServletException {
		Properties sqls = new Properties();
		try {
			// Reading through a utf-8 reader keeps non-ASCII SQL text intact; Properties.load on a
			// raw stream would read it as ISO-8859-1.
			sqls.load(new InputStreamReader(DaoServlet.class.getClassLoader()
					.getResourceAsStream("sql.properties"), "utf-8"));
		} catch (IOException e) {
			throw new ServletException(e);
		}
		for (String name : sqls.stringPropertyNames()) {
			getServletContext().setAttribute(name, sqls.getProperty(name));
		}
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// A new Dao for each request keeps request state out of the shared servlet instance.
		DaoService dao = new Dao();
		dao.setRequest(request);
		String out;
		try {
			// String.valueOf turns a missing method parameter into "null", which falls to default
			// instead of throwing a NullPointerException from switching on null.
			switch (String.valueOf(request.getParameter("method"))) {
			case "add": out = dao.add(); break;
			case "update": out = dao.update(); break;
			case "updateNoDel": out = dao.updateNoDel(); break;
			case "delete": out = dao.delete(); break;
			case "getBeans": out = dao.getBeans(); break;
			case "getTree": out = dao.getTree(); break;
			case "getTables": out = dao.getTables(); break;
			case "getTablesByParams": dao.getTablesByParams(); out = dao.getReturn(); break;
			case "updatefieldByIds": out = dao.updatefieldByIds(); break;
			case "checkDuplicate": out = dao.checkDuplicate(dao.getMap()); break;
			case "getCode": out = dao.getCode(); break;
			default:
				// An unknown or missing method gets a 400 reply and nothing else is written.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown method");
				return;
			}
		} catch (JsonProcessingException e) {
			throw new ServletException(e);
		}
		response.getWriter().print(out);
	}
}
