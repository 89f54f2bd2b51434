package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.NoKeyException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * rsa工具类
 */
public class RSAUtil {

	/**
	 * 使用私钥加密
	 * @param data 加密内容
	 * @param priKey 私钥
	 * @return 加密后的二进制
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoKeyException 
	 */
	public byte[] encrypt(byte[] data, RSAPrivateKey priKey) throws InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,	NoSuchAlgorithmException, NoSuchPaddingException, NoKeyException {
		if (priKey == null) {
			throw new NoKeyException("unknown private key.");
		}
		
		// Bare "RSA" takes the provider's default mode and padding. Each call is a single doFinal,
		// so data must fit in one block; with a 2048-bit key and PKCS#1 v1.5 padding that is at
		// most 245 bytes.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, priKey);
		return cipher.doFinal(data);
	}

	/**
	 * 使用公钥解密
	 * @param data 解密内容
	 * @param pubKey 公钥
	 * @return 解密后的二进制
	 * @throws NoKeyException 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] decrypt(byte[] data, RSAPublicKey pubKey) throws NoKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (pubKey == null) {
			throw new NoKeyException("unknown public key.");
		}
		
		Cipher cipher = Cipher.getInstance("RSA");
		// Reverses encryption done with the matching private key. A key from a different pair
		// usually ends in BadPaddingException.
		cipher.init(Cipher.DECRYPT_MODE, pubKey);
		return cipher.doFinal(data);
	}
	
	/**
	 * 使用私钥加密
	 * @param data 加密内容
	 * @param privateKey 私钥
	 * @return 加密后的二进制
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws DecoderException
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws NoKeyException 
	 */
	public byte[] encrypt(String data, String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException,
			UnsupportedEncodingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoKeyException {
		
		RSAPrivateKey key = getPrivateKey(privateKey);
		// The text is encrypted as UTF-8 bytes, so the same byte length limit as the byte[]
		// overload applies.
		byte[] dataBuf = data.getBytes("utf-8");
		
		return encrypt(dataBuf, key);
	}

	/**
	 * 使用公钥解密
	 * @param data 解密内容
	 * @param publicKey 公钥
	 * @return 解密后的二进制
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws DecoderException
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoKeyException 
	 */
	public byte[] decrypt(String data, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException,
			UnsupportedEncodingException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoKeyException {
		RSAPublicKey key = getPublicKey(publicKey);
		// The string is the hex of the ciphertext, as encryptToHex writes it.
		return decryptFromHex(data, key);
	}
	
	public String encryptToHex(byte[] data, RSAPrivateKey priKey) throws InvalidKeyException,
	IllegalBlockSizeException, BadPaddingException,	NoSuchAlgorithmException, NoSuchPaddingException, NoKeyException {
		byte[] encryptedData = encrypt(data, priKey);
		// false selects uppercase hex; Hex.decodeHex accepts either case when reading it back.
		return Hex.encodeHexString(encryptedData, false);
	}
	
	public byte[] decryptFromHex(String data, RSAPublicKey pubKey) throws DecoderException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, NoKeyException {

		// An odd-length string or a non-hex character throws DecoderException before any
		// decryption.
		byte[] dataBuf = Hex.decodeHex(data);
		return decrypt(dataBuf, pubKey);
	}

	/**
	 * 将hex字符串私钥转为RSAPrivateKey
	 * @param privateKey hex字符串私钥
	 * @return RSAPrivateKey, 私钥为空则返回null
	 * @throws NoSuchAlgorithmException
	 * @throws DecoderException
	 * @throws InvalidKeySpecException
	 */
	public RSAPrivateKey getPrivateKey(String privateKey) throws NoSuchAlgorithmException, DecoderException, InvalidKeySpecException {
		// 获取生成密钥的工具类
		KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");

		// 转换为PrivateKey对象
		if (privateKey != null && !privateKey.isEmpty()) {
			// Expects hex of a PKCS#8 DER key. A null or empty string returns null, which encrypt
			// then rejects with NoKeyException.
			byte[] priKeyBytes = Hex.decodeHex(privateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(priKeyBytes);
			return (RSAPrivateKey) rsaKeyFactory.generatePrivate(keySpec);
		}

		return null;
	}
	
	/**
	 * 将hex字符串公钥转为RSAPublicKey
	 * @param publicKey hex字符串公钥
	 * @return RSAPublicKey, 公钥为空则返回null
	 * @throws NoSuchAlgorithmException
	 * @throws DecoderException
	 * @throws InvalidKeySpecException
	 */
	public RSAPublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, DecoderException, InvalidKeySpecException {
		// 获取生成密钥的工具类
		KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");

		// 转换为PublicKey对象
		if (publicKey != null && !publicKey.isEmpty()) {
			// Expects hex of an X.509 SubjectPublicKeyInfo DER key. A null or empty string returns
			// null, which decrypt then rejects with NoKeyException.
			byte[] pubKeyBytes = Hex.decodeHex(publicKey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
			return (RSAPublicKey) rsaKeyFactory.generatePublic(keySpec);
		}

		return null;
	}
}
