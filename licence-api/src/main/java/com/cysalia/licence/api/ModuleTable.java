/*
 * Keeps a fixed table of 100 slots, each tying an index to a (productId, moduleId) pair, plus a
 * reverse map from pair to index that addModule and removeModule keep in step. Callers can look up
 * an index by pair, read a slot by index, or ask for the first free slot. saveToFile writes each
 * used slot as one line: the slot's index and two length-prefixed UTF-8 strings are serialized
 * through an ObjectOutputStream, RSA-encrypted with a hex private key and written as hex.
 * loadFromFile reverses this with the matching hex public key, decrypting line by line and forcing
 * each entry into its slot.
 */
package com.cysalia.licence.api;

import com.cysalia.licence.api.exception.NoKeyException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * 模块管理
 */
public class ModuleTable {

	/**
	 * 模块总量
	 */
	public static final int MODULE_COUNT = 100;

	/**
	 * 模块信息项
	 */
	public class TableItem {
		private String productId;
		private String moduleId;

		public String getProductId() {
			return productId;
		}

		public String getModuleId() {
			return moduleId;
		}

		public TableItem(String productId, String moduleId) {
			this.productId = productId;
			this.moduleId = moduleId;
		}

		/**
		 * Two items are equal when both ids match by string content; getIndex relies on this to
		 * find a stored item from a freshly built key.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof TableItem)) {
				return false;
			}

			TableItem item = (TableItem) obj;
			return item.productId.equals(productId) && item.moduleId.equals(moduleId);
		}

		@Override
		public int hashCode() {
			// Equal items always give equal concatenations and so equal hashes; a pair like
			// ("ab","c") shares a hash with ("a","bc"), but equals still tells them apart.
			return (productId + moduleId).hashCode();
		}
	}

	// 模块表
	private TableItem[] items = new TableItem[MODULE_COUNT];
	// 模块索引表
	private Map<TableItem, Integer> itemIndexs = new HashMap<TableItem, Integer>();

	/**
	 * 获取模块索引
	 * @param productId 产品Id
	 * @param moduleId 模块Id
	 * @return 索引, 未找到则返回-1
	 */
	public int getIndex(String productId, String moduleId) {
		// A temporary key is enough because lookup uses value equality; the result is -1 when the
		// pair has no slot.
		TableItem item = new TableItem(productId, moduleId);
		return itemIndexs.getOrDefault(item, -1);
	}

	/**
	 * 根据模块索引获取模块信息行
	 * @param index 模块索引
	 * @return 模块信息行, 索引无效或模块未使用则返回null
	 */
	public TableItem getTableItem(int index) {
		// Out-of-range indexes give null, just like an empty slot, so getProductId and getModuleId
		// need only one null check.
		if (index < 0 || index >= MODULE_COUNT) {
			return null;
		}

		return items[index];
	}

	/**
	 * 根据模块索引获取ProductId
	 * @param index 模块索引
	 * @return 索引存在返回productId, 索引无效或模块未使用则返回null
	 */
	public String getProductId(int index) {
		TableItem item = getTableItem(index);
		if (item == null) {
			return null;
		}

		return item.getProductId();
	}
	
	/**
	 * 根据模块索引获取ModuleId
	 * @param index 模块索引
	 * @return 索引存在返回moduleId, 索引无效或模块未使用则返回null
	 */
	public String getModuleId(int index) {
		TableItem item = getTableItem(index);
		if (item == null) {
			return null;
		}

		return item.getModuleId();
	}
	
	/**
	 * 为模块添加索引
	 * @param index 索引
	 * @param productId 产品Id
	 * @param moduleId 模块Id
	 * @param force 强制添加或覆盖
	 * @return 添加结果
	 */
	public boolean addModule(int index, String productId, String moduleId, boolean force) {
		// 判断索引是否可用
		if (index < 0 || index >= MODULE_COUNT) {
			return false;
		}

		// 判断索引是否使用过
		TableItem oldItem = getTableItem(index);
		// Without force, an occupied slot is left as it is and false is returned; an empty slot is
		// filled either way.
		if (oldItem != null && !force) {
			return false;
		}

		// 创建新TableItem
		itemIndexs.remove(oldItem, index);
		items[index] = new TableItem(productId, moduleId);
		// From here on, getIndex(productId, moduleId) returns this index.
		itemIndexs.put(items[index], index);
		return true;
	}

	/**
	 * 删除模块信息
	 * @param index 模块索引
	 * @return 删除结果
	 */
	public boolean removeModule(int index) {
		
		// 判断索引是否可用
		if (index < 0 || index >= MODULE_COUNT) {
			return false;
		}
		
		// Returns true for any valid index, even when the slot was already empty.
		itemIndexs.remove(items[index], index);
		items[index] = null;
		return true;
	}
	
	/**
	 * 为新添加的模块分配索引
	 * @return 推荐索引
	 */
	public int getRecommendIndex() {
		// Scans from 0 upward, so with slots 0 and 1 used and slot 2 empty, it returns 2.
		for (int i = 0; i < MODULE_COUNT; i++) {
			if (items[i] == null) {
				return i;
			}
		}
		
		// Reached only when all 100 slots are in use.
		return -1;
	}
	
	/**
	 * 将对象保存到文件
	 * @param filePath 文件路径
	 * @param privateKey RSA私钥
	 * @return 保存结果
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws NoKeyException 
	 * @throws DecoderException 
	 */
	public boolean saveToFile(String filePath, String privateKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, DecoderException, NoKeyException {
		
		// FileWriter replaces any existing file contents; failures surface as exceptions, so a
		// true result means the whole table was written.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
			saveToBufferedWriter(writer, privateKey);
		}
		
		return true;
	}

	/**
	 * 从文件加载对象
	 * @param filePath 文件路径
	 * @param publicKey RSA公钥
	 * @return 加载结果
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws DecoderException
	 * @throws IOException
	 * @throws NoKeyException 
	 */
	public boolean loadFromFile(String filePath, String publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DecoderException, IOException, NoKeyException {
		
		// Loaded entries merge into the current table: slots named in the file are overwritten,
		// and the other slots keep their contents.
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			loadFromBufferedReader(reader, publicKey);
		}
		
		return true;
	}
	
	// private method ======================================================
	// 将对象保存到写入流
	private void saveToBufferedWriter(BufferedWriter bufferedWriter, String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException,
			IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoKeyException {
		
		RSAUtil rsaUtil = new RSAUtil();
		// The key is decoded once and reused for every line.
		RSAPrivateKey priKey = rsaUtil.getPrivateKey(privateKey);
		
		// 写入对象数据
		for (int i = 0; i < MODULE_COUNT; i++) {
			// 序列化TableItem
			byte[] itemBuf = getTableItemBytes(i);
			// Empty slots write no line, so the file holds one line per used slot in index order,
			// and each line carries its own index.
			if (itemBuf != null) {
				// 加密TableItem
				String itemStr = rsaUtil.encryptToHex(itemBuf, priKey);
				// 将TableItem写入到流
				bufferedWriter.write(itemStr);
				bufferedWriter.newLine();
			}
		}
	}
	
	// 从读取流加载对象
	private void loadFromBufferedReader(BufferedReader bufferedReader, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException,
			InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, NoKeyException {
		
		RSAUtil rsaUtil = new RSAUtil();
		RSAPublicKey pubKey = rsaUtil.getPublicKey(publicKey);

		
		String line = null;
		// Each line is one hex ciphertext for one item, added with force so it replaces that slot;
		// a line that fails to decode or decrypt throws and stops the load, leaving earlier lines
		// applied.
		while ((line = bufferedReader.readLine()) != null) {
			// 从流读取一条加密的TableItem
			byte[] itemBuf = rsaUtil.decryptFromHex(line, pubKey);
			// 反序列化TableItem
			addTableItem(itemBuf, true);
		}
	}
	
	// 写入字符串到流
	private void writeString(ObjectOutputStream os, String str) throws IOException
	{
		// Null and empty both write length 0, which readString turns back into null, so an empty
		// id reloads as null.
		if (str == null || str.isEmpty())
		{
			os.writeInt(0);
			return;
		}
		
		byte[] bytes = str.getBytes("utf-8");
		os.writeInt(bytes.length);
		os.write(bytes);
	}
	
	// 从流读取字符串
	private String readString(ObjectInputStream is) throws IOException
	{
		// Reads the length prefix that writeString wrote, then that many UTF-8 bytes.
		int len = is.readInt();
		if (len != 0)
		{
			byte[] bytes = new byte[len];
			is.read(bytes);
			return new String(bytes, "utf-8");
		}
		
		return null;
	}
	
	// 根据模块索引获取整个对象的字节数组
	private byte[] getTableItemBytes(int index) throws IOException {
		
		// Null for an empty or out-of-range slot, which saveToBufferedWriter skips.
		TableItem item = getTableItem(index);
		if (item != null)
		{
			ByteArrayOutputStream bao = null;
			ObjectOutputStream oo = null;
			try
			{
				bao = new ByteArrayOutputStream();
				oo = new ObjectOutputStream(bao);
				
				// The field order here (index, productId, moduleId) must match the reads in
				// addTableItem.
				oo.writeInt(index);
				writeString(oo, item.getProductId());
				writeString(oo, item.getModuleId());
				
				// Flushing pushes the object stream's buffered data into bao before its bytes are
				// taken.
				oo.flush();
				return bao.toByteArray();
			}
			finally
			{
				if (oo != null)
				{
					oo.close();
				}
				
				if (bao != null)
				{
					bao.close();
				}
			}
		}
		
		return null;
	}
	
	// 根据字节数组生成TableItem
	private boolean addTableItem(byte[] itemData, boolean force) throws IOException
	{
		ByteArrayInputStream bai = null;
		ObjectInputStream oi = null;
		try
		{
			bai = new ByteArrayInputStream(itemData);
			oi = new ObjectInputStream(bai);
			
			// Reads in the same order getTableItemBytes wrote; the index comes from the decrypted
			// data, and addModule rejects one outside 0..99 by returning false.
			int index = oi.readInt();
			String productId = readString(oi);
			String moduleId = readString(oi);
			
			return addModule(index, productId, moduleId, force);
		}
		finally
		{
			if (bai != null)
			{
				bai.close();
			}
			
			if (oi != null)
			{
				oi.close();
			}
		}
	}
}
