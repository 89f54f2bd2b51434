/*
 * Checked exception that carries only a message; RSA calls given an empty or null key raise it.
 */
package com.cysalia.licence.api.exception;

/**
 * 缺少秘钥
 */
public class NoKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoKeyException(String message) {
		super(message);
	}
}
