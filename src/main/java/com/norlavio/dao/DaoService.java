/*
 * Lists the operations that DaoServlet dispatches to: setRequest is called first, then one
 * operation whose string becomes the reply. getTablesByParams hands its result over through
 * getReturn.
 */
package com.norlavio.dao;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * DaoServlet按method调用的Dao操作
 */
public interface DaoService {

	void setRequest(HttpServletRequest request);

	Map getMap();

	String add();

	String update();

	String updateNoDel();

	String delete();

	String getBeans();

	String getTree();

	String getTables() throws JsonProcessingException;

	void getTablesByParams() throws JsonProcessingException;

	String getReturn();

	String updatefieldByIds();

	String checkDuplicate(Map map);

	String getCode();
}
