/*
 * Keeps one entry per live session in the context attribute "userList". When a session is created,
 * its entry gets the session object. Binding or replacing "ip", "account" or "loginTime" copies
 * that value into the entry. Destroying the session removes the entry. contextInitialized must run
 * first, because every handler reaches the map through the stored context. When the attribute is
 * missing or empty, a new ConcurrentHashMap takes its place and is stored back.
 */
package com.norlavio.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application Lifecycle Listener implementation class UserListener
 */
@WebListener
public class UserListener implements HttpSessionListener,
		HttpSessionAttributeListener, ServletContextListener {
	/**
	 * Keeps the context attribute "userList": session id to a per-session map holding "session",
	 * "ip", "account" and "loginTime". Each handler reads the map, changes it and stores it back,
	 * one at a time; LoginFilter reads it on request threads meanwhile.
	 */
	final static Log LOG = LogFactory.getLog(UserListener.class);
	ServletContext context;
	/**
	 * Each handler reassigns this static field from the context attribute, so it holds only the
	 * last map read.
	 */
	private static Map userList ;

	/**
	 * Default constructor.
	 */
	public UserListener() {

	}

	@Override
	public synchronized void sessionCreated(HttpSessionEvent evt) {

		long createtime = evt.getSession().getCreationTime();
		String sessionid = evt.getSession().getId();
		System.out.println("sessioncreated:::::" + sessionid + "::::::"
				+ createtime);
		userList = (Map<String, Map>) context.getAttribute("userList");
		// An empty map is replaced too. After the last session ends, the next one starts a new map
		// instance.
		if (userList == null || userList.size() == 0) {
			userList = new ConcurrentHashMap<String, Map>();
		}
		Map info = (Map) userList.get(sessionid);
		// An existing entry is reused, so values already recorded for this id are kept and only
		// "session" is set.
		if (info == null)
			info = new HashMap();
		info.put("session", evt.getSession());
		userList.put(sessionid, info);
		context.setAttribute("userList", userList);
	}

	@Override
	public synchronized void sessionDestroyed(HttpSessionEvent evt) {
		System.out.println("sessionDestroyed!");
		
		userList = (Map<String, Map>) context.getAttribute("userList");
		if (userList == null || userList.size() == 0) {
			userList = new ConcurrentHashMap<String, Map>();
		}
		// Once the entry is removed, LoginFilter no longer reports this session as a login
		// elsewhere.
		userList.remove(evt.getSession().getId());
		evt.getSession().invalidate();
		context.setAttribute("userList", userList);
	}

	@Override
	public synchronized void attributeAdded(HttpSessionBindingEvent se) {

		String name = se.getName();
		String id = se.getSession().getId();
		userList = (Map<String, Map>) context.getAttribute("userList");
		if (userList == null || userList.size() == 0) {
			userList = new ConcurrentHashMap<String, Map>();
		}
		Map info = (Map) userList.get(id);
		if (info == null)
			info = new HashMap();
		// Only these three names are copied. Any other attribute still stores an entry for the id,
		// which may be empty.
		if (name != null && name.trim().equals("ip"))
			info.put(name, se.getValue());
		else if (name != null && name.trim().equals("account"))
			info.put(name, se.getValue());
		else if (name != null && name.trim().equals("loginTime"))
			info.put(name, se.getValue());

		userList.put(id, info);
		context.setAttribute("userList", userList);
	}

	/**
	 * This handler is empty and unsynchronized, so a removed attribute's value stays in the entry
	 * until sessionDestroyed drops it.
	 */
	@Override
	public void attributeRemoved(HttpSessionBindingEvent se) {
	}

	@Override
	public synchronized void attributeReplaced(HttpSessionBindingEvent se) {
		// This follows the same read, update and store-back steps as attributeAdded, under the
		// same lock on this listener.
		String name = se.getName();
		String id = se.getSession().getId();
		userList = (Map<String, Map>) context.getAttribute("userList");
		if (userList == null || userList.size() == 0) {
			userList = new ConcurrentHashMap<String, Map>();
		}
		Map info = (Map) userList.get(id);
		if (info == null)
			info = new HashMap();
		if (name != null && name.trim().equals("ip"))
			info.put(name, se.getValue());
		else if (name != null && name.trim().equals("account"))
			info.put(name, se.getValue());
		else if (name != null && name.trim().equals("loginTime"))
			info.put(name, se.getValue());
		userList.put(id, info);
		context.setAttribute("userList", userList);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		context = null;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		System.out.print("userlist初始化");
		// Every session handler reads and writes "userList" through this field, so it must be set
		// before the first session event.
		context = sce.getServletContext();

	}

}
