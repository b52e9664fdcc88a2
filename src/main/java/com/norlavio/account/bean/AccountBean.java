/*
 * Plain holder for the display name that LoginServlet copies from the accounts row.
 */
package com.norlavio.account.bean;

/**
 * 登录用户,登录后存于session的"accountBean"
 */
public class AccountBean {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
