/*
 * Tests the licence round trip. An issuer that holds both keys adds modules and writes a document
 * or a file, and a reader that holds only the public key parses it back, after which the modules
 * are compared field by field. Also covers varify for unknown, mismatched and expired modules, and
 * the fallback to the global module when a pair has no entry of its own.
 */
package com.cysalia.licence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {
	// 已过期的时间段, 起止都在整点上, 以便全局模块原样读回
	private static final Date START = new Date(1_704_067_200_000L);
	/**
	 * UtilTest shows that the day shift is exact in milliseconds, so END also falls on a whole
	 * hour.
	 */
	private static final Date END = Util.getDateAddDays(START, 30);

	private static KeyPair pair;

	@BeforeAll
	static void createKeys() throws Exception {
		pair = RSAUtilTest.newKeyPair();
	}

	private static Licence issuer() throws Exception {
		Licence licence = new Licence();
		// Passing the private key lets this licence write signed modules.
		licence.initlize(RSAUtilTest.hex(pair.getPublic()), RSAUtilTest.hex(pair.getPrivate()));
		return licence;
	}

	private static Licence reader() throws Exception {
		Licence licence = new Licence();
		// With a null private key, this licence reads documents using the public key alone.
		licence.initlize(RSAUtilTest.hex(pair.getPublic()), null);
		return licence;
	}

	/** 签发方的许可: 一个签名模块与一个全局模块 */
	private static Licence issuedLicence() throws Exception {
		Licence licence = issuer();
		licence.addModule(module("machine-a", "p1", "m1", START, END));
		licence.addModule(module("machine-a", "all_product", "all_module", START, END));
		return licence;
	}

	private static Module module(String id, String productId, String moduleId, Date start, Date end) throws Exception {
		// The product and module names and the connection count 7 are fixed, so only the machine,
		// the pair and the dates differ between modules.
		return Util.createModule(new ApplyCode(id), productId, moduleId, "产品", "模块", start, end, 7);
	}

	private static void assertSameModule(Module expected, Module actual) throws Exception {
		// The classes are compared so that a global module cannot come back as a plain one.
		assertEquals(expected.getClass(), actual.getClass());
		assertEquals(expected.getApplyCode().getString(), actual.getApplyCode().getString());
		assertEquals(expected.getStartDate(), actual.getStartDate());
		assertEquals(expected.getEndDate(), actual.getEndDate());
		assertEquals(expected.getMaxConnectCount(), actual.getMaxConnectCount());
	}

	@Test
	void documentCarriesSignedModuleAndShortGlobalModule() throws Exception {
		Licence licence = issuedLicence();

		String doc = licence.toDocument();
		// The short global module appears as one line of six eight-digit hex groups, 48 digits in
		// all.
		assertTrue(doc.lines().anyMatch(line -> line.matches("([0-9A-F]{8} ){5}[0-9A-F]{8}")), doc);

		Licence read = reader();
		read.fromDocument(doc);
		assertEquals(2, read.getModules().size());
		// Names are checked only on the signed module; the global one is compared by the shared
		// fields.
		Module readSigned = read.getModule("p1", "m1");
		assertSameModule(licence.getModule("p1", "m1"), readSigned);
		assertEquals("产品", readSigned.getProductName());
		assertEquals("模块", readSigned.getName());
		assertSameModule(licence.getModule("all_product", "all_module"), read.getModule("all_product", "all_module"));
	}

	@Test
	void fileWrittenWithPrivateKeyReadsBackWithPublicKey(@TempDir Path dir) throws Exception {
		Licence licence = issuedLicence();
		String file = dir.resolve("licence.lic").toString();
		licence.saveToFile(file);

		Licence read = reader();
		read.loadFromFile(file);
		assertSameModule(licence.getModule("p1", "m1"), read.getModule("p1", "m1"));
		assertSameModule(licence.getModule("all_product", "all_module"), read.getModule("all_product", "all_module"));
	}

	@Test
	void signedModuleFromAnotherIssuerIsRefused() throws Exception {
		Licence other = new Licence();
		// The public key is the same but the private key comes from another pair, so decryption
		// fails on its padding.
		other.initlize(RSAUtilTest.hex(pair.getPublic()), RSAUtilTest.hex(RSAUtilTest.newKeyPair().getPrivate()));
		other.addModule(module("machine-a", "p1", "m1", START, END));

		assertThrows(BadPaddingException.class, () -> reader().fromDocument(other.toDocument()));
	}

	@Test
	void varifyReportsUnknownMismatchAndExpire() throws Exception {
		Licence licence = new Licence();
		// An empty licence has no entry and no global fallback, so every pair is unknown.
		assertEquals(LicenceStatus.UNKNOWN_MODULE, licence.varify("machine-a", "p1", "m1"));

		Date now = new Date();
		licence.addModule(module("machine-a", "p1", "m1", START, END));
		// This module starts tomorrow, so it is not valid yet, and varify reports it as EXPIRE.
		licence.addModule(module("machine-a", "p1", "later", Util.getDateAddDays(now, 1), Util.getDateAddDays(now, 30)));
		// The machine is checked before the dates: the expired m1 reports MISMATCH when asked for
		// machine-b.
		assertEquals(LicenceStatus.MISMATCH, licence.varify("machine-b", "p1", "m1"));
		assertEquals(LicenceStatus.EXPIRE, licence.varify("machine-a", "p1", "m1"));
		assertEquals(LicenceStatus.EXPIRE, licence.varify("machine-a", "p1", "later"));

		licence.removeModule("p1", "m1");
		assertEquals(LicenceStatus.UNKNOWN_MODULE, licence.varify("machine-a", "p1", "m1"));
	}

	@Test
	void moduleWithoutItsOwnEntryFallsBackToGlobalModule() throws Exception {
		Licence licence = new Licence();
		Module global = module("machine-a", "all_product", "all_module", START, END);
		licence.addModule(global);
		licence.addModule(module("machine-b", "p1", "m1", START, END));

		// Util.createModule returns a GlobalModule for the all_product/all_module pair.
		assertInstanceOf(GlobalModule.class, global);
		// A pair with no entry gets back the same global instance.
		assertSame(global, licence.getModule("p2", "m2"));
		assertEquals(LicenceStatus.EXPIRE, licence.varify("machine-a", "p2", "m2"));
		// A pair's own entry takes priority over the global one: p1/m1 belongs to machine-b, so
		// machine-a mismatches even though the global module is for machine-a.
		assertEquals(LicenceStatus.MISMATCH, licence.varify("machine-a", "p1", "m1"));

		licence.removeAllModules();
		// Clearing the licence removes the global module too, so no fallback is left.
		assertNull(licence.getModule("p2", "m2"));
	}
}
