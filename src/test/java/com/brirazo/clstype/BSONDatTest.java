/*
 * Round-trips a BSONDat document through its hex export, both the instance and the static form,
 * and checks the typed reads: numbers convert between int, long, double and string, missing keys
 * give zero, false, null or the given default, and a non-number read as int throws
 * IllegalArgumentException.
 */
package com.brirazo.clstype;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BSONDatTest {

	@Test
	void documentRoundTripsThroughHexAndBytes() {
		BSONDat dat = new BSONDat();
		dat.setValue("s", "text");
		dat.setValue("i", 42);
		dat.setValue("l", 1L << 40);
		dat.setValue("b", true);
		dat.setValue("d", 2.5);
		String hex = dat.export();
		// The export is text of lowercase hex digits only.
		assertTrue(hex.matches("[0-9a-f]+"));
		for (BSONDat back : new BSONDat[] { BSONDat.parse(hex), BSONDat.parse(BSONDat.export(dat)) }) {
			assertEquals("text", back.strValue("s"));
			assertEquals(42, back.intValue("i"));
			assertEquals(1L << 40, back.longValue("l"));
			assertTrue(back.boolValue("b"));
			assertEquals(2.5, back.doubleValue("d"));
		}
	}

	@Test
	void typedReadsConvertNumbersAndDefaultMissingKeys() {
		BSONDat dat = new BSONDat();
		dat.setValue("i", 7);
		dat.setValue("d", 2.9);
		dat.setValue("s", "x");
		BSONDat back = BSONDat.parse(BSONDat.export(dat));
		assertEquals(7L, back.longValue("i"));
		assertEquals(7.0, back.doubleValue("i"));
		// Reading 2.9 as an int truncates it to 2.
		assertEquals(2, back.intValue("d"));
		assertEquals("7", back.strValue("i"));
		assertEquals(0, back.intValue("none"));
		assertEquals(9L, back.longValue("none", 9));
		assertFalse(back.boolValue("none"));
		assertNull(back.strValue("none"));
		assertEquals("def", back.strValue("none", "def"));
		// A string value read as an int throws instead of falling back to a default.
		assertThrows(IllegalArgumentException.class, () -> back.intValue("s"));
	}
}
