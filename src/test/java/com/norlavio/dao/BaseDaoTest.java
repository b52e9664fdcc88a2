/*
 * Checks that BaseDao.search builds a "select top" query that leaves out paging and control keys,
 * null and empty values, and doubles single quotes.
 */
package com.norlavio.dao;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class BaseDaoTest {
	BaseDao dao = new BaseDao();

	@Test
	public void searchLeavesOutParamKeysAndEmptyValuesAndDoublesQuotes() {
		Map map = new LinkedHashMap();
		// Each key gets the non-empty value "1", so missing from the expected SQL proves it is
		// dropped by name.
		for (String key : new String[] { "QUESTION", "page", "rows", "view", "top", "table", "sort", "order" })
			map.put(key, "1");
		map.put("categoryType", null);
		map.put("code", "");
		map.put("name", "O'Neil");
		assertEquals("select top 5 * from basedata where 1=1 and name='O''Neil'", dao.search("basedata", null, "5", map));
	}
}
