/*
 * Offers helpers for licence codes and modules: splitting an activation code into space-separated
 * groups and joining it again, shifting a date by whole days, and building a Module, or a
 * GlobalModule for the all_product/all_module pair, filled from the given fields.
 */
package com.cysalia.licence.api;

import java.util.Date;

/**
 * 工具类
 */
public class Util {
	//分隔符
	private static String splitString = " ";
	
	/**
	 * 将激活码每size个字符添加一个空格, 用于分割显示
	 * @param code 激活码
	 * @param size 分割之后的字符串截取长度 
	 * @return 分割后的激活码
	 */
	public static String splitCode(String code, int size) {
		StringBuilder sb = new StringBuilder();
		int beginIndex = 0;
		
		// The strict < keeps a trailing space off the result: "ABCDEFGH" with size 3 gives "ABC
		// DEF GH", and "ABCDEF" gives "ABC DEF".
		while(beginIndex + size < code.length()) {
			sb.append(code.substring(beginIndex, beginIndex + size));
			sb.append(splitString);
			beginIndex += size;
		}
		
		sb.append(code.substring(beginIndex));
		return sb.toString();
	}
	
	/**
	 * 清除分割后的字符
	 * @param splitedCode 分割后的激活码
	 * @return 完整的激活码
	 */
	public static String unSplitCode(String splitedCode) {
		// replaceAll treats the separator as a regex; a single space matches literally, and every
		// space is removed, not just those splitCode added.
		return splitedCode.replaceAll(splitString, "");
	}
	
	/**
	 * 获取当前时间之前或者之后指定数量的日期
	 * @param base 当前时间
	 * @param days 天数
	 * @return 指定数量的日期
	 */
    public static Date getDateAddDays(Date base, int days) {
        // The 24L forces long arithmetic, since 30 days is 2,592,000,000 ms and lies beyond int
        // range; each day is a fixed 86,400,000 ms, and negative days move the date back.
        long time = base.getTime() + days * 24L * 60 * 60 * 1000;
        return new Date(time);
    }
    // 未实现, 始终返回null
    public static byte[] encrypt(String data, String privateKey)
    {
    	return null;
    }
    
    // 未实现, 始终返回null
    public static byte[] decrypt(String data, String publicKey) {
    	return null;
    }
    
    public static Module createModule(ApplyCode applyCode, String productId, String moduleId, String productName, String moduleName, Date startDate, Date endDate, int connectCount) {
    	Module module = null;
    	
        // A GlobalModule is made only when both ids are the wildcard values; either one alone
        // gives a plain Module.
        if (productId.equals("all_product") && moduleId.equals("all_module")) {
            module = new GlobalModule();
        } else {
        	module = new Module();
        }
		
        module.setApplyCode(applyCode);
        module.setProductId(productId);
        module.setId(moduleId);
        
        module.setProductName(productName);
        module.setName(moduleName);
        
        module.setStartDate(startDate);
        module.setEndDate(endDate);
        
        module.setMaxConnectCount(connectCount);
        
        return module;
    }
}
