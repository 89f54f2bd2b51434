/*
 * Tests a fixed-size table that maps slot numbers to product/module pairs. It covers placing pairs
 * with and without replacement, lookups, removal, out-of-range slots and the lowest free slot. It
 * also covers saving the table to a file with a private key and loading it with the public key.
 */
package com.cysalia.licence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleTableTest {

	@Test
	void placedPairIsFoundAtItsSlot() {
		ModuleTable table = new ModuleTable();
		assertTrue(table.addModule(3, "p1", "m1", false));
		assertEquals(3, table.getIndex("p1", "m1"));
		// Slot 0 is still free, and the recommended slot is the lowest free one.
		assertEquals(0, table.getRecommendIndex());
	}

	@Test
	void slotRulesForOccupiedReplacedRemovedAndOutOfRange() {
		ModuleTable table = new ModuleTable();
		table.addModule(3, "p1", "m1", false);

		// Without the replace flag, an occupied slot keeps its pair and the call returns false.
		assertFalse(table.addModule(3, "p2", "m2", false));
		assertEquals("m1", table.getModuleId(3));

		// With the replace flag, the old pair also disappears from lookups.
		assertTrue(table.addModule(3, "p2", "m2", true));
		assertEquals(3, table.getIndex("p2", "m2"));
		assertEquals(-1, table.getIndex("p1", "m1"));

		assertTrue(table.removeModule(3));
		assertNull(table.getTableItem(3));
		assertEquals(-1, table.getIndex("p2", "m2"));

		// MODULE_COUNT is one past the last slot; out-of-range indexes give false or null rather
		// than throwing.
		assertFalse(table.addModule(ModuleTable.MODULE_COUNT, "p3", "m3", true));
		assertFalse(table.removeModule(-1));
		assertNull(table.getProductId(ModuleTable.MODULE_COUNT));
	}

	@Test
	void recommendIndexIsLowestFreeSlotOrNoneWhenFull() {
		ModuleTable table = new ModuleTable();
		for (int i = 0; i < ModuleTable.MODULE_COUNT; i++) {
			table.addModule(i, "p", "m" + i, false);
		}
		// Once every slot is filled there is no free slot, so the result is -1.
		assertEquals(-1, table.getRecommendIndex());
		table.removeModule(42);
		assertEquals(42, table.getRecommendIndex());
	}

	@Test
	void encryptedFileRestoresSlotsAndOverwritesOnlyThoseItHolds(@TempDir Path dir) throws Exception {
		KeyPair pair = RSAUtilTest.newKeyPair();
		String file = dir.resolve("modules.dat").toString();
		ModuleTable table = new ModuleTable();
		table.addModule(0, "产品", "模块", false);
		table.addModule(7, "p7", "m7", false);
		assertTrue(table.saveToFile(file, RSAUtilTest.hex(pair.getPrivate())));

		ModuleTable loaded = new ModuleTable();
		// The file's pair overwrites slot 7, while slot 9 is not in the file and keeps its pair.
		loaded.addModule(7, "old", "old", false);
		loaded.addModule(9, "p9", "m9", false);
		assertTrue(loaded.loadFromFile(file, RSAUtilTest.hex(pair.getPublic())));

		assertEquals(0, loaded.getIndex("产品", "模块"));
		assertEquals(7, loaded.getIndex("p7", "m7"));
		assertEquals(9, loaded.getIndex("p9", "m9"));
		assertEquals(-1, loaded.getIndex("old", "old"));
	}
}
