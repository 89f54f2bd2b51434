/*
 * These are the outcomes of Licence.varify, which returns every value except ERROR.
 */
package com.cysalia.licence.api;

public enum LicenceStatus {
	MISMATCH,
	NORMAL,
	EXPIRE,
	UNKNOWN_MODULE,
	ERROR
}
