/*
 * Builds the label that operation log lines embed for a row, e.g. {table=basedata, id=7} gives
 * basedata[7].
 */
package com.norlavio.basedata.info;

import java.util.Map;

import com.norlavio.util.DataFormat;

/**
 * 操作日志中的记录说明
 */
public class Logs {

	// 表名与记录的名称, 无名称时为id, 如 basedata[电子]
	public static String getLogInfo(Map data) {
		// Only a null name falls back to id; an empty name is kept and gives basedata[].
		Object name = data.get("name") != null ? data.get("name") : data.get("id");
		return DataFormat.objectCheckNull(data.get("table")) + "["
				+ DataFormat.objectCheckNull(name) + "]";
	}
}
