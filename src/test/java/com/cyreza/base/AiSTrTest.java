/*
 * Checks the AiSTr string helpers: number parsing that gives 0 for null, empty or non-numeric
 * text, null strings turned into empty ones, database ints read as booleans, quote doubling for
 * SQL, and form encoding of a parameter map.
 */
package com.cyreza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AiSTrTest {

	@Test
	public void numbersFromTheDatabaseParseToleratingBlanksAndText() {
		assertEquals(0, AiSTr.denullifyInt(null));
		assertEquals(0, AiSTr.denullifyInt(""));
		assertEquals(0, AiSTr.denullifyInt("twelve"));
		// The spaces around the number do not stop it parsing to 12, while denullifyString returns
		// a non-null string exactly as given.
		assertEquals(12, AiSTr.denullifyInt(" 12 "));
		assertEquals(-1, AiSTr.stringToInt("-1"));
		assertEquals("", AiSTr.denullifyString(null));
		assertEquals(" kept ", AiSTr.denullifyString(" kept "));
		assertTrue(AiSTr.dbToBool(1));
		assertFalse(AiSTr.dbToBool(0));
	}

	@Test
	public void valuesAreEscapedForSqlAndEncodedForRequests() {
		assertEquals("O''Brien''s", AiSTr.dbEscape("O'Brien's"));
		assertEquals("", AiSTr.dbEscape(null));

		// The LinkedHashMap keeps insertion order, so the pairs are joined in the order they were
		// put; the null value still gives "key=".
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("channel[0]", "simple");
		params.put("device", "{\"model\":\"A B&C\"}");
		params.put("key", null);
		assertEquals("channel%5B0%5D=simple&device=%7B%22model%22%3A%22A+B%26C%22%7D&key=",
				AiSTr.getEncodedData(params));
	}
}
