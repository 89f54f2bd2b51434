/*
 * Checked exception that carries only a message; apply codes of the wrong length raise it.
 */
package com.cysalia.licence.api.exception;

/**
 * 编码长度错误
 */
public class CodeLengthException extends Exception {
	private static final long serialVersionUID = 1L;

	public CodeLengthException(String message) {
		super(message);
	}
}
