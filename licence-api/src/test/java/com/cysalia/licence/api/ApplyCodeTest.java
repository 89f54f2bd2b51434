/*
 * Tests that an apply code built from a machine id prints as four groups of eight uppercase hex
 * digits, parses back, and matches only its own id. Also tests that codes of the wrong length are
 * refused.
 */
package com.cysalia.licence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalia.licence.api.exception.CodeLengthException;

import org.junit.jupiter.api.Test;

class ApplyCodeTest {

	@Test
	void codeFromIdIsShownInGroupsOfEightAndMatchesOnlyItsId() throws Exception {
		ApplyCode applyCode = new ApplyCode("machine-a");
		String shown = applyCode.getString();
		assertTrue(shown.matches("([0-9A-F]{8} ){3}[0-9A-F]{8}"), shown);

		ApplyCode read = new ApplyCode();
		read.formString(shown);
		assertTrue(read.valid("machine-a"));
		assertFalse(read.valid("machine-b"));
		// Rebuilding the code from the parsed bytes must print the same string, so the bytes
		// survive a round trip.
		assertEquals(shown, new ApplyCode(read.getBytes()).getString());
	}

	@Test
	void codeOfWrongLengthIsRefused() {
		// Fifteen bytes are refused; the printed form holds 32 hex digits, which is sixteen bytes.
		assertThrows(CodeLengthException.class, () -> new ApplyCode(new byte[15]));

		ApplyCode shortCode = new ApplyCode();
		// Parsing only two groups does not throw at once; the length check comes later, in valid
		// and getBytes.
		shortCode.formString("0011 2233");
		assertThrows(CodeLengthException.class, () -> shortCode.valid("machine-a"));
		assertThrows(CodeLengthException.class, shortCode::getBytes);
	}
}
