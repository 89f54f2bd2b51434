/*
 * Holds one licensed module's ids, names, apply code, dates and connection limit, and converts it
 * to and from an RSA-protected record. getBytes writes the fields in a fixed order through an
 * ObjectOutputStream, and getBytes(RSAPrivateKey) encrypts the result. fromBytes(byte[],
 * RSAPublicKey) decrypts, and fromBytes(byte[]) reads the fields in the same order, so both orders
 * must change together.
 */
package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.CodeLengthException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * 模块
 *
 */
public class Module {
	private ApplyCode applyCode;
	private String productName;
	private String productId;
	private String name;
	private String id;
	
	private Date startDate;
	private Date endDate;
	/**
	 * This default holds until a decoded record or the setter replaces it.
	 */
	private int maxConnectCount = 100;
	
	public Module() {
		
	}
	
	public Module(byte[] product, RSAPublicKey pubKey) throws InvalidKeyException, ClassNotFoundException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, CodeLengthException {
		fromBytes(product, pubKey);
	}
	
	public ApplyCode getApplyCode() {
		return applyCode;
	}

	public void setApplyCode(ApplyCode applyCode) {
		this.applyCode = applyCode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getMaxConnectCount() {
		return maxConnectCount;
	}

	public void setMaxConnectCount(int maxConnectCount) {
		this.maxConnectCount = maxConnectCount;
	}
	
	public boolean isMatch(String id) throws NoSuchAlgorithmException, DecoderException, CodeLengthException {
		// An apply code must be set first; otherwise this fails with NullPointerException.
		return applyCode.valid(id);
	}
	
	protected byte[] getBytes() throws IOException, DecoderException, CodeLengthException {
		ByteArrayOutputStream bao = null;
		ObjectOutputStream oo = null;
		try {
			bao = new ByteArrayOutputStream();
			// The object stream writes its own header first, so the record is read back through an
			// ObjectInputStream, as fromBytes does.
			oo = new ObjectOutputStream(bao);
			
			writeString(oo, id);
			writeString(oo, name);
			writeString(oo, productId);
			writeString(oo, productName);
			// Writes exactly 16 raw bytes with no length prefix; fromBytes reads that fixed size.
			oo.write(applyCode.getBytes());
			// Dates are stored as epoch milliseconds, so startDate and endDate must be set before
			// saving.
			oo.writeLong(startDate.getTime());
			oo.writeLong(endDate.getTime());
			oo.writeInt(maxConnectCount);
			oo.flush();
			
			return bao.toByteArray();
		} finally {
			if (oo != null) {
				oo.close();
			}
			if (bao != null) {
				bao.close();
			}
		}
	}
	
	protected void fromBytes(byte[] module) throws IOException, ClassNotFoundException, CodeLengthException {
		ByteArrayInputStream bai = null;
		ObjectInputStream oi = null;
		try {
			bai = new ByteArrayInputStream(module);
			oi = new ObjectInputStream(bai);
			
			id = readString(oi);
			name = readString(oi);
			productId = readString(oi);
			productName = readString(oi);
			byte[] applyCodeBytes = new byte[16];
			// The array is 16 long, matching the raw apply code that getBytes writes.
			oi.read(applyCodeBytes);
			applyCode = new ApplyCode(applyCodeBytes);
			
			startDate = new Date(oi.readLong());
			endDate = new Date(oi.readLong());
			maxConnectCount = oi.readInt();
			
		} finally {
			if (bai != null) {
				bai.close();
			}
			if (oi != null) {
				oi.close();
			}
		}
	}
	
	public byte[] getBytes(RSAPrivateKey priKey) throws IOException, DecoderException, CodeLengthException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		byte[] data = getBytes();
		
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, priKey);
		
		// The whole record goes through one doFinal, so it must fit in one RSA block for the key
		// size; long ids or names make it too big.
		return cipher.doFinal(data);
	}
	
	public void fromBytes(byte[] module, RSAPublicKey pubKey) throws ClassNotFoundException, IOException, CodeLengthException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pubKey);
		// Data encrypted with the private key in getBytes(RSAPrivateKey) is decrypted here with
		// the matching public key. A wrong key or altered bytes end in an exception from doFinal.
		byte[] data = cipher.doFinal(module);
		
		fromBytes(data);
	}
	
	private void writeString(ObjectOutputStream os, String str) throws IOException {
		// Null and empty both become length 0, and readString turns length 0 into null, so an
		// empty string comes back as null.
		if (str == null || str.isEmpty()) {
			os.writeInt(0);
		} else {
			// The prefix counts UTF-8 bytes, not characters: "é" is written with length 2.
			byte[] bytes = str.getBytes("utf-8");
			os.writeInt(bytes.length);
			os.write(bytes);
		}
	}
	
	private String readString(ObjectInputStream is) throws IOException {
		int len = is.readInt();
		if (len != 0) {
			byte[] bytes = new byte[len];
			is.read(bytes);
			return new String(bytes, "utf-8");
		}
		
		return null;
	}

}
