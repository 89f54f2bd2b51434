/*
 * Holds an apply code: a 16-byte MD5 digest of an id, kept as uppercase hex in one string field.
 * The constructors and from methods fill that field, and getString, getBytes and valid read it
 * back. A code built from an id therefore validates that same id later.
 */
package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.CodeLengthException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 申请码
 */
public class ApplyCode {
	/**
	 * Holds 32 uppercase hex characters when well formed. It stays null after the no-arg
	 * constructor until formString or a from method sets it.
	 */
	private String applyCodeString;

	public ApplyCode() {
		
	}
	
	public ApplyCode(String id) throws NoSuchAlgorithmException {
		fromIdAndDate(id, new Date());
	}
	
	public ApplyCode(String id, Date date) throws NoSuchAlgorithmException {
		fromIdAndDate(id, date);
	}
	
	public ApplyCode(byte[] applyCode) throws CodeLengthException {
		fromBytes(applyCode);
	}
	
	public void formString(String applyCodeString) {
		// Nothing checks length or hex characters here. Bad input shows up later as
		// DecoderException or CodeLengthException from getBytes or valid.
		this.applyCodeString = Util.unSplitCode(applyCodeString);
	}
	
	public String getString() {
		return Util.splitCode(applyCodeString, 8);
	}
	
	public void fromIdAndDate(String id, Date date) throws NoSuchAlgorithmException {
		byte[] md5 = getMd5FromId(id);
		applyCodeString = Hex.encodeHexString(md5, false);
	}
	
	public Date getDate() throws DecoderException, CodeLengthException {
		return new Date();
	}

	/**
	 * 验证指定的id是否与当前的申请码一致
	 */
	public boolean valid(String id) throws NoSuchAlgorithmException, DecoderException, CodeLengthException {
		// Hashes the candidate id the same way fromIdAndDate did, then compares all 16 bytes.
		byte[] md5FromId = getMd5FromId(id);
		byte[] md5FromApplyCode = getMd5();
		return Arrays.equals(md5FromId, md5FromApplyCode);
	}
	
	
	public byte[] getBytes() throws DecoderException, CodeLengthException {
		byte[] applyCode = Hex.decodeHex(applyCodeString);
		if (applyCode.length != 16) {
			throw new CodeLengthException("the length of applycode must be 16 bytes!");
		}		
	
		return applyCode;
	}
	
	public void fromBytes(byte[] applyCode) throws CodeLengthException {
		if (applyCode.length != 16) {
			throw new CodeLengthException("the length of applycode must be 16 bytes!");
		}
		
		applyCodeString = Hex.encodeHexString(applyCode, false);
	}
	
	
	private byte[] getMd5FromId(String id) throws NoSuchAlgorithmException {
		MessageDigest md5Digest = MessageDigest.getInstance("md5");
		// String.getBytes() uses the platform default charset, so a non-ASCII id hashes the same
		// only under the same charset.
		md5Digest.update(id.getBytes());
		byte[] md5 = md5Digest.digest();
		return md5;
	}
	
	private byte[] getMd5() throws DecoderException, CodeLengthException {
		byte[] applyCode = Hex.decodeHex(applyCodeString);
		if (applyCode.length != 16) {
			throw new CodeLengthException("the length of applycode must be 16 bytes!");
		}
		return applyCode;
	}
}
