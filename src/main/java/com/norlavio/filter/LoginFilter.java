package com.norlavio.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 登陆校验过滤器
 */
@WebFilter(urlPatterns = { "/Login", "/servlet/*" }, initParams = {
		@WebInitParam(name = "encode", value = "utf-8"),
		@WebInitParam(name = "loginUrl", value = "/index.html"),
		@WebInitParam(name = "content", value = "text/html; charset=UTF-8")

}, asyncSupported = true)
public class LoginFilter implements Filter {
	final static Log LOG = LogFactory.getLog(LoginFilter.class); 
	private static String URL;
	private String sendurl = "";

	/**
	 * Default constructor.
	 */
	public LoginFilter() {

	}

	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
	
		String url = ((HttpServletRequest) request).getServletPath();
		if (url == null)
			url = "";

		// The login request goes through unchecked so that it can set "account". startsWith also
		// lets through any path such as "/Login2".
		if (url.startsWith("/Login")) {
			chain.doFilter(request, response);
			return;
		}
		// getSession() creates a session if none exists, so a new visitor has no account and is
		// stopped below.
		HttpSession session = ((HttpServletRequest) request).getSession();
		try {
			/**
			 * 检验LOGIN 后过滤是否单点登录的过程
			 */
			String userAgent = ((HttpServletRequest) request).getHeader("User-Agent") ;
			System.out.println(userAgent);
			String account = (String) session.getAttribute("account");
		
			System.out.println("account:"+account);
			// With no account, only the alert script is written, and the return skips the chain,
			// so the target servlet never runs.
			if(account==null)
			{
				PrintWriter out=response.getWriter();
				out.print("alert('您的帐号正在别处登录，本次登录失效,请重新登录');");
				return;
			}
				
			
			Map info=null;
			Map userList = (Map) request.getServletContext().getAttribute("userList");

			if (userList != null) {
				Set set = userList.keySet();
				// Keys are session ids. An entry with a different id but the same account is the
				// same user logged in from elsewhere.
				for (Object id : set) {
					info = (Map) userList.get(id);
					String sessionid = ((HttpServletRequest) request)
							.getSession().getId();
					System.out.println("info:" + info
							+ "seesionid:" + sessionid);
					// account cannot be null here because of the return above, so account.equals
					// cannot throw.
					if (info != null && !sessionid.equals(id)
							&& account.equals(info.get("account"))) {

						Object ip = info.get("ip") ;

						Object time = info.get("loginTime") ;
						
						/* 向客户端写alert日志 */
						 String strcon =
						 "你的账号正在别处登录，您的密码可能泄漏。请及时修改密码！\\n\\n登录IP:"+ip+"\\n登录时间："+time;
						 
						 PrintWriter out=response.getWriter();
						 out.print("alert('"+strcon+"');");
							
						
						// Only the first matching session is reported, and the chain below still
						// runs after the alert.
						break;
					}

				}
			}

			chain.doFilter(request, response); // 正确用户信息
		} catch (IOException | ServletException e) {
			// I/O and servlet errors go back to the container. Any other exception, such as a
			// ClassCastException from the casts, is printed and dropped, and the chain is not
			// called.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		Properties properties = new Properties();
		InputStream inputStream = LoginFilter.class.getClassLoader()
				.getResourceAsStream("weburl.properties");
		try {
			properties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sendurl = properties.getProperty("weburl");

		// URL is static, so every instance of this filter shares the last value set here.
		URL = filterConfig.getInitParameter("loginUrl");

	}

}
