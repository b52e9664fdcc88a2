/*
 * Serialises values with Jackson and writes Dates in the given pattern. A list of rows may hold
 * DynaBeans, which toMaps first copies into ordered maps of property name to value; other rows
 * pass through unchanged. A new ObjectMapper per call keeps each call's date pattern separate.
 */
package com.norlavio.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 对象转JSON, 行可为DynaBean或Map
 */
public class JsonUtil {

	public static String object2Json(Object obj) {
		return write(obj, "yyyy-MM-dd HH:mm:ss");
	}

	public static String encodeObject2Json(List list) {
		return write(toMaps(list), "yyyy-MM-dd HH:mm:ss");
	}

	// EasyUI分页格式 {"total":..,"rows":[..]}
	public static String encodeList2PageJson(List list, int total, int page,
			String datePattern) {
		// LinkedHashMap keeps total ahead of rows in the output.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("total", total);
		json.put("rows", toMaps(list));
		return write(json, datePattern);
	}

	private static List toMaps(List list) {
		List rows = new ArrayList();
		for (Object row : list) {
			if (row instanceof DynaBean) {
				DynaBean bean = (DynaBean) row;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (DynaProperty p : bean.getDynaClass().getDynaProperties()) {
					map.put(p.getName(), bean.get(p.getName()));
				}
				row = map;
			}
			rows.add(row);
		}
		return rows;
	}

	private static String write(Object obj, String datePattern) {
		ObjectMapper mapper = new ObjectMapper();
		// Without this setting, Jackson writes Dates as epoch milliseconds.
		mapper.setDateFormat(new SimpleDateFormat(datePattern));
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// Wrapping the exception as unchecked means callers need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}
