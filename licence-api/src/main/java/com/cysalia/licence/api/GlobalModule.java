/*
 * Packs a module that covers every product into a fixed 24-byte code instead of its parent's RSA
 * record. getBytes lays out the apply code, start hour, day span and connection limit, then
 * interleaves three rows. It then masks bytes 1 to 23 with byte 0. fromBytes undoes the mask first
 * and the interleave second. The fixed ids below are the key that Licence.getModule falls back to.
 */
package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.CodeLengthException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * 全局模块，不属于任何产品.
 *
 */
public class GlobalModule extends Module {
	
	public GlobalModule() {
		
	}
	
	public GlobalModule(byte[] product, RSAPublicKey pubKey) throws InvalidKeyException, ClassNotFoundException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, CodeLengthException {
		super(product, pubKey);
	}

	@Override
	public String getId() {
		return "all_module";
	}

	@Override
	public void setId(String id) {
		//no-ops
	}	
	
	@Override
	public String getProductId() {
		return "all_product";
	}

	@Override
	public void setProductId(String productId) {
		//no-ops
	}

	/**
	 * 重写父方法，按三路交错排列，再将其余字节与首字节异或.
	 */
	@Override
	public byte[] getBytes(RSAPrivateKey priKey) throws IOException, DecoderException, CodeLengthException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Only byte 0 keeps its random value: bytes 1-16 take the apply code, 17-19 the start
		// hour, 20-21 the day span and 22-23 the connection limit. That random byte then masks the
		// rest.
		byte[] code = new byte[24];
		
		Random random = new Random();
		random.nextBytes(code);
		
		byte[] ac = getApplyCode().getBytes();
		System.arraycopy(ac, 0, code, 1, 16);
		
		byte[] intBuf = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(intBuf);
		Date startDate = getStartDate();
		// This is whole hours since the epoch, so minutes are dropped: 1 h 30 min decodes as
		// 3,600,000 ms. Only the low three big-endian bytes are kept.
		int startHour = (int) (startDate.getTime() / (1000 * 3600));
		bb.rewind();
		bb.putInt(startHour);
		System.arraycopy(intBuf, 1, code, 17, 3);
		
		Date endDate = getEndDate();
		
		
		// Only the low two bytes survive: 70000 is 0x00011170, stored as 11 70 and read back as
		// 4464.
		int endDay = (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 3600 * 24));
		bb.rewind();
		bb.putInt(endDay);
		System.arraycopy(intBuf, 2, code, 20, 2);
		
		bb.rewind();
		bb.putInt(getMaxConnectCount());
		System.arraycopy(intBuf, 2, code, 22, 2);
		
		byte[] lic = new byte[24];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 3; j++) {
				// Rows of 8 become columns: lic[0]=code[0], lic[1]=code[8], lic[2]=code[16],
				// lic[3]=code[1].
				lic[i * 3 + j] = code[i + 8*j];
			}
		}
		
		for (int i = 1; i < 24; i++) {
			lic[i] = (byte) (lic[0] ^ lic[i]);
		}
		
		return lic;
	}

	/**
	 * 重写父类方法，解析getBytes生成的格式
	 */
	@Override
	public void fromBytes(byte[] module, RSAPublicKey pubKey) throws ClassNotFoundException, IOException, CodeLengthException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		byte[] lic = new byte[24];
		lic[0] = module[0];
		for (int i = 1; i < 24; i++) {
			// Byte 0 was never masked, so it serves as the key. module must hold at least 24
			// bytes.
			lic[i] = (byte) (module[0] ^ module[i]);
		}
		
		byte[] lic2 = new byte[24];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 8; j++) {
				lic2[i*8 + j] = lic[i + 3*j];
			}
		}
		
		byte[] ac = new byte[16];
		System.arraycopy(lic2, 1, ac, 0, 16);
		setApplyCode(new ApplyCode(ac));
		
		int startHour = readIntFromBytes(lic2, 17, 3);
		long startTime = (long)startHour * 3600 * 1000;
		Date startDate = new Date(startTime);
		setStartDate(startDate);
		
		int endDays = readIntFromBytes(lic2, 20, 2);
		setEndDate(Util.getDateAddDays(startDate, endDays));
		
		int connectCount = readIntFromBytes(lic2, 22, 2);
		setMaxConnectCount(connectCount);
	}
	
	private int readIntFromBytes(byte[] buf, int start, int size) {
		byte[] intBuf = new byte[4];
		
		// Right-aligns the bytes after zero high bytes and reads them big-endian, so the result is
		// never negative.
		System.arraycopy(buf, start, intBuf, 4-size, size);
		ByteBuffer bb = ByteBuffer.wrap(intBuf, 0, 4);
		
		return bb.getInt();
	}
}
