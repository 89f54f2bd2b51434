/*
 * Tests the string and date helpers: splitting a code into space-separated groups and joining it
 * back, and shifting a date by whole days.
 */
package com.cysalia.licence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void splitCodeLeavesNoTrailingSeparatorAndUnsplitRestoresIt() {
		assertEquals("abcd efgh", Util.splitCode("abcdefgh", 4));
		assertEquals("abcd efgh ij", Util.splitCode("abcdefghij", 4));
		assertEquals("abcdefghij", Util.unSplitCode("abcd efgh ij"));
	}

	@Test
	void dateAddDaysUsesLongArithmeticBothWays() {
		Date base = new Date(1_000_000_000_000L);
		// Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, which is beyond the int range, so the
		// arithmetic must use long.
		assertEquals(1_000_000_000_000L + 2_592_000_000L, Util.getDateAddDays(base, 30).getTime());
		assertEquals(1_000_000_000_000L - 86_400_000L, Util.getDateAddDays(base, -1).getTime());
	}
}
