package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.CodeLengthException;
import com.cysalia.licence.api.exception.NoKeyException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 授权集合， 授权的各方法
 *
 */
public class Licence {
	private RSAPublicKey pubKey = null;
	private RSAPrivateKey priKey = null;
	
	private Map<ModuleKey, Module> modules = new HashMap<ModuleKey, Module>();
	
	/**
	 * Each key is set only while its field is still null, so a later call cannot replace a loaded
	 * key. A null or empty argument leaves that key as it is. The public key is hex of an X.509
	 * encoding and the private key hex of PKCS#8.
	 */
	public void initlize(String pubKey, String priKey) throws DecoderException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");

		if (this.pubKey == null && pubKey != null && !pubKey.isEmpty()) {
			byte[] pubKeyBytes = Hex.decodeHex(pubKey);

			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
			this.pubKey = (RSAPublicKey) rsaKeyFactory.generatePublic(keySpec);
		}
		
		if (this.priKey == null && priKey != null && !priKey.isEmpty()) {
			byte[] priKeyBytes = Hex.decodeHex(priKey);

			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(priKeyBytes);
			this.priKey = (RSAPrivateKey) rsaKeyFactory.generatePrivate(keySpec);
		}
	}
	
	public void addModule(String licenceCode) throws DecoderException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoKeyException, CodeLengthException, ClassNotFoundException, IOException {
		if (licenceCode.trim().isEmpty()) {
			return;
		}
		// Lines may carry the 8-character grouping that saveToBufferedWriter writes for global
		// codes. Util.unSplitCode is applied before hex decoding.
		licenceCode = Util.unSplitCode(licenceCode.trim());
		byte[] code = Hex.decodeHex(licenceCode.trim());
		
		//两种格式，按code长度区分，超过64字节为普通模块，否则为全局模块
		if (code.length > 64) {
			// A 24-byte global code stays under 64 bytes, while an RSA ciphertext is as long as
			// the key modulus, for example 128 bytes with a 1024-bit key.
			Module module = new Module(code, pubKey);
			addModule(module);
		} else {
			Module module = new GlobalModule(code, pubKey);
			addModule(module);
		}
	}
	
	public void addModule(Module module) {
		ModuleKey key = new ModuleKey(module);
		// A module whose ModuleKey equals an existing one replaces it.
		modules.put(key, module);
	}
	
	public void removeModule(String productId, String moduleId) {
		ModuleKey key = new ModuleKey(productId, moduleId);
		modules.remove(key);
	}
	
	public void removeAllModules() {
		modules.clear();
	}
	
	public Module getModule(String productId, String moduleId) {
		ModuleKey key = new ModuleKey(productId, moduleId);
		
		Module module = modules.get(key);
		//如果精确产品的模块没有找到，尝试查找全局模块
		if (module == null) {
			// These are the fixed ids GlobalModule returns, so a stored global module answers
			// every lookup without its own entry.
			ModuleKey globalKey = new ModuleKey("all_product", "all_module");
			module = modules.get(globalKey);
		}
		
		return module;
	}
	
	public Collection<Module> getModules() {
		// This is the map's live values view, so removals through it change this set.
		return modules.values();
	}
	
	public String toDocument() throws DecoderException, CodeLengthException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoKeyException, IOException {
		StringWriter stringWriter = new StringWriter();
		
		try (BufferedWriter writer = new BufferedWriter(stringWriter);) {
			saveToBufferedWriter(writer);
		}

		// Read only after the try block, because closing the BufferedWriter flushes its buffer
		// into the StringWriter.
		return stringWriter.toString();
	}
	
	public void fromDocument(String doc) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DecoderException, NoKeyException, CodeLengthException, IOException, ClassNotFoundException {
		try (BufferedReader reader = new BufferedReader(new StringReader(doc))) {
			addModuleByBufferedReader(reader);
		}
	}
	
	public void loadFromFile(String fileName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DecoderException, NoKeyException, CodeLengthException, ClassNotFoundException {

		try (BufferedReader reader = new BufferedReader(new FileReader(fileName));) {
			addModuleByBufferedReader(reader);
		}
	}
	
	public void saveToFile(String fileName) throws IOException, DecoderException, CodeLengthException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoKeyException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) {
			saveToBufferedWriter(writer);
		}
	}
	

	public LicenceStatus varify(String id, String productId, String moduleId) throws NoSuchAlgorithmException, DecoderException, CodeLengthException {
		Module module = getModule(productId, moduleId);

		if (module == null) {
			return LicenceStatus.UNKNOWN_MODULE;
		}
		
		if (!module.isMatch(id)) {
			return LicenceStatus.MISMATCH;
		}
		
		//日期判断逻辑，如果开始日期与结束日期一样，则为永久授权，开始日期之后均可用，否则，必须在期限内。
		Date startDate = module.getStartDate();
		Date endDate = module.getEndDate();
		
		// When start equals end, there is no end: start=end=T and now=T+1 day gives NORMAL.
		// Otherwise now must lie within start..end. With start T and end T+30 days, now T+31 days
		// gives EXPIRE. With start equal to end, a time before start also falls through to EXPIRE.
		Date now = new Date();
		if (startDate.equals(endDate) && now.after(startDate)) {
			return LicenceStatus.NORMAL;
		} else if (now.before(startDate) || now.after(endDate)) {
			return LicenceStatus.EXPIRE;
		} else {
			return LicenceStatus.NORMAL;
		}
	}
	
	private void addModuleByBufferedReader(BufferedReader reader) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DecoderException, NoKeyException, CodeLengthException, IOException, ClassNotFoundException {
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Blank lines are skipped by addModule. The first bad line throws and stops loading,
			// and modules added before it stay.
			addModule(line);
		}
	}
	
	private void saveToBufferedWriter(BufferedWriter writer) throws DecoderException, CodeLengthException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoKeyException, IOException {
		for (Module module : getModules()) {
			
			// Ordinary modules are RSA-encrypted with the private key here, while GlobalModule
			// builds its 24-byte code without it.
			byte[] moduleBytes = module.getBytes(priKey);
			String moduleString = Hex.encodeHexString(moduleBytes, false);
			//当是全局模块的时候，每8个字符分一组
			if (module instanceof GlobalModule) {
				moduleString = Util.splitCode(moduleString, 8);
			} 
			writer.write(moduleString);
			writer.newLine();
		}
	}
	
	private byte[] encrypt(byte[] data) throws NoKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Fails with NoKeyException before the cipher is touched.
		if (priKey == null) {
			throw new NoKeyException("unknown private key.");
		}
		
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, priKey);
		
		return cipher.doFinal(data);
	}
	
	private byte[] decrypt(byte[] data) throws NoKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (pubKey == null) {
			throw new NoKeyException("unknown public key.");
		}
		
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pubKey);
		
		return cipher.doFinal(data);
	}
}
