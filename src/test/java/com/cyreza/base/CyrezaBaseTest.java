/*
 * Exercises the template library in three separate areas: reading named nodes or repeated groups
 * out of an XML string, the input checks, and the ObjectTemplate row lifecycle. The database tests
 * share state within a test: rows that add() inserts are what checkDuplicates, getAllIds, getAll
 * and idFromTitle later see. Row ids are never hard-coded; each one comes from add().
 */
package com.cyreza.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The template library parts (XML reading, input checks, the ObjectTemplate row wrapper) on the
 * app's bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public class CyrezaBaseTest {

	@Test
	public void xmlValuesAndArraysAreRead() {
		AiXT xt = new AiXT();
		// Only the requested node names are collected, and the &amp; entity comes back decoded.
		HashMap<String, String> values = xt.getValuesForNodes(new String[] {"name", "email"},
				AiXT.xmlHeader + "<name>Grace &amp; Hope</name><email>office@grace.org</email><other>x</other>" + AiXT.xmlFooter);
		assertEquals("Grace & Hope", values.get("name"));
		assertEquals("office@grace.org", values.get("email"));
		// The "other" node is not asked for, so only two entries are returned.
		assertEquals(2, values.size());

		ArrayList<HashMap<String, String>> people = new AiXT().getArrayForNodes("person", new String[] {"name", "age"},
				AiXT.xmlHeader + "<person><name>Ann</name><age>40</age></person><person><name>Bob</name></person>" + AiXT.xmlFooter);
		assertEquals(2, people.size());
		assertEquals("Ann", people.get(0).get("name"));
		assertEquals("40", people.get(0).get("age"));
		assertEquals("Bob", people.get(1).get("name"));
		// Bob's group has no age element, so that key is simply absent and get returns null.
		assertEquals(null, people.get(1).get("age"));

		// With the name element left unclosed, parsing fails and an empty map is returned rather
		// than an exception.
		assertTrue(new AiXT().getValuesForNodes(new String[] {"name"}, "<root><name>unclosed</root>").isEmpty());
	}

	@Test
	public void inputChecksCatchBlanksBadEmailsAndDuplicates() {
		AiICs checks = new AiICs();
		assertFalse(checks.checkBlank(""));
		assertFalse(checks.checkBlank(null));
		assertTrue(checks.checkBlank("x"));
		assertTrue(checks.checkEmail("office@grace.org"));
		assertFalse(checks.checkEmail("office.grace.org"));
		// An address that has an @ but no dot after it is rejected as well.
		assertFalse(checks.checkEmail("a@b"));

		// Id 0 builds a row that is not yet stored; add() inserts it and returns the new id.
		ObjectTemplate row = new ObjectTemplate(0);
		row.mStringData = "O'Brien";
		row.mIntData = 7;
		int id = row.add();
		// checkDuplicates is false when the value is already stored. The apostrophe in the value
		// also exercises quoting in the lookup.
		assertFalse(checks.checkDuplicates("O'Brien", "ObjectTemplate", "string_data"));
		// The extra column and id exclude that row from the search, so a row matched only by
		// itself counts as no duplicate.
		assertTrue(checks.checkDuplicates("O'Brien", "ObjectTemplate", "string_data", "id", id));
		assertFalse(checks.checkDuplicates(7, "ObjectTemplate", "int_data"));
		assertTrue(checks.checkDuplicates(8, "ObjectTemplate", "int_data"));
	}

	@Test
	public void objectTemplateRowsAreAddedSavedListedAndRemoved() {
		HashMap<String, String> input = new HashMap<String, String>();
		input.put("stringData", "First");
		input.put("intData", "1");
		ObjectTemplate first = new ObjectTemplate(0);
		first.populateMemberVars(input);
		// "ok" is the result for a row that passes every check.
		assertEquals("ok", first.checkMemberVars(true));
		int firstId = first.add();

		ObjectTemplate second = new ObjectTemplate(0);
		second.mStringData = "Second";
		second.mIntData = 2;
		int secondId = second.add();
		assertArrayEquals(new Integer[] {firstId, secondId}, ObjectTemplate.getAllIds("id", false));

		ObjectTemplate copy = new ObjectTemplate(0);
		copy.mStringData = "First";
		copy.mIntData = 1;
		// The same string and int as the stored first row make the check return something other
		// than "ok".
		assertFalse("ok".equals(copy.checkMemberVars(true)));

		second.mStringData = "Renamed";
		second.save();
		assertEquals("Renamed", new ObjectTemplate(secondId).mStringData);
		// The lookup by title finds "Renamed" from lower-case text.
		assertEquals(secondId, ObjectTemplate.idFromTitle("renamed"));

		// After remove(false) the row drops out of getAllIds("id", false), yet getAll("id", true)
		// still returns two rows.
		second.remove(false);
		assertArrayEquals(new Integer[] {firstId}, ObjectTemplate.getAllIds("id", false));
		assertEquals(2, ObjectTemplate.getAll("id", true).length);
		first.remove(true);
		// After remove(true), loading firstId gives mActive 0, and getAll("id", true) returns one
		// row.
		assertEquals(0, new ObjectTemplate(firstId).mActive);
		assertEquals(1, ObjectTemplate.getAll("id", true).length);
	}
}
