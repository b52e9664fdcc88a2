/*
 * Checks a posted account and password with one parameterised query, and counts the login as good
 * only when a name comes back. queryCache closes its connection before it returns, so the name is
 * read from a detached copy. A database failure is printed and ends like a wrong password: a false
 * reply and no session attributes.
 */
package com.norlavio.account;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.norlavio.account.bean.AccountBean;
import com.norlavio.database.DataBase;
import com.norlavio.util.DateFormat;
import com.norlavio.util.PageMethod;

/**
 * 登录: 帐号密码正确时在session中放入account、accountBean、ip、loginTime, 返回true, 否则false
 */
@WebServlet("/Login")
public class LoginServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		PageMethod page = new PageMethod();
		String account = page.getRequestData(request, "account", "");
		String name = null;
		try {
			ResultSet rs = new DataBase().queryCache(
					"select name from accounts where account=? and password=?",
					account, page.getRequestData(request, "password", ""));
			if (rs.next()) {
				// A matching row whose name is NULL gives a null name, so that login fails too.
				name = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (name != null) {
			AccountBean bean = new AccountBean();
			bean.setName(name);
			// getSession() creates a session when none exists yet.
			HttpSession session = request.getSession();
			session.setAttribute("account", account);
			session.setAttribute("accountBean", bean);
			session.setAttribute("ip", request.getRemoteAddr());
			session.setAttribute("loginTime", DateFormat.getStringTime(new Date()));
		}
		// print(boolean) writes the bare text true or false.
		response.getWriter().print(name != null);
	}
}
