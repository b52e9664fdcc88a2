/*
 * Helpers for servlet pages that read request parameters with defaults, read ResultSet columns as
 * strings and build status HTML. Both status builders share the same label and colour logic and
 * differ only in whether the label is wrapped in a link that calls setEnable. escapeHtml and
 * escapeJs encode values before they are placed into that markup.
 */
package com.norlavio.util;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

public class PageMethod {
	// 获取request参数
	public String getRequestData(HttpServletRequest request, String att,
			String def) {
		// A missing parameter and the literal texts "null" or "NULL" all yield def, while other
		// casings such as "Null" are returned as given.
		String ret = def;
		if (request.getParameter(att) == null
				|| "null".equals(request.getParameter(att))
				|| "NULL".equals(request.getParameter(att))) {
			ret = def;
		} else {
			ret = request.getParameter(att);
		}
		DataFormat.Out("request参数值：" + att + "<>" + ret);
		return ret;
	}

	// 从数据集获取数据
	public String getDataFromResultSet(ResultSet rs, String type, String att) {
		String result = "";
		// Any exception is discarded and the result stays "", as it also does for a type not
		// listed.
		try {
			if ("string".equals(type)) {
				result = DataFormat.stringCheckNull(rs.getString(att));
			} else if ("time_10".equals(type)) {
				System.out.println("date" + rs.getDate(att));
				result = DateFormat.getStringDate(rs.getDate(att));
			} else if ("time_19".equals(type)) {
				result = DateFormat.getStringTime(rs.getTimestamp(att));
			} else if ("int".equals(type)) {
				result = DataFormat.stringCheckNull(rs.getString(att));
			} else if ("float_2".equals(type)) {
				result = DataFormat.stringCheckNull(rs.getString(att));
			} else if ("enable".equals(type)) {
				result = DataFormat.stringCheckNull(rs.getString(att));
			}
		} catch (Exception e) {

		}
		return result;
	}

	// 获取状态html代码
	public String getEnableHtml(String tableName, String primaryField,
			String enable, String enableType) {
		String enableHtml = "";
		// Only enableType "1", "2" or "3" selects a label pair; any other value leaves both labels
		// empty, so just the coloured font tag appears.
		String enableTrue = "1".equals(enableType) ? "有效" : ("2"
				.equals(enableType) ? "启用"
				: ("3".equals(enableType) ? "正常" : ""));
		String enableFalse = "1".equals(enableType) ? "无效" : ("2"
				.equals(enableType) ? "停用"
				: ("3".equals(enableType) ? "异常" : ""));
		// Only enable equal to "1" gets the green label; null or any other value gets the red one.
		enableHtml = "1".equals(enable) ? "<font color='green'>" + enableTrue
				+ "</font>" : "<font color='red'>" + enableFalse + "</font>";
		enableHtml = "<span id='span_enable_"+escapeHtml(primaryField)+"'>"
				+ "<a href='#' onclick='setEnable(\"" + escapeJs(tableName) + "\",\""
				+ escapeJs(primaryField) + "\",\"" + escapeJs(enable) + "\",\"" + escapeJs(enableType)
				+ "\")'>" + enableHtml + "</a></span>";
		return enableHtml;
	}

	// 转义HTML属性值
	private static String escapeHtml(String s) {
		// String.valueOf turns null into the text "null", so the loop never sees a null reference.
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// 转义事件属性中的JavaScript字符串
	private static String escapeJs(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// 获取状态html代码不带链接
	public String getEnableHtmlNoHref(String tableName, String primaryField,
			String enable, String enableType) {
		String enableHtml = "";
		String enableTrue = "1".equals(enableType) ? "有效" : ("2"
				.equals(enableType) ? "启用"
				: ("3".equals(enableType) ? "正常" : ""));
		String enableFalse = "1".equals(enableType) ? "无效" : ("2"
				.equals(enableType) ? "停用"
				: ("3".equals(enableType) ? "异常" : ""));
		enableHtml = "1".equals(enable) ? "<font color='green'>" + enableTrue
				+ "</font>" : "<font color='red'>" + enableFalse + "</font>";
		enableHtml = "<span id='span_enable_"+escapeHtml(primaryField)+"'>"+enableHtml+"</span>";
		return enableHtml;
	}

	// 获取变化值颜色
		public String getChangedColor(String thisData,String isUpdate){
			String html = thisData;
			if("1".equals(isUpdate)){
				// thisData is inserted without escaping, so callers must pass text that is
				// already HTML-safe.
				html = "<font color='red'>"+thisData+"</font>";
			}
			// Any isUpdate other than "1", including null, returns thisData unchanged.
			return html;
		}
}
