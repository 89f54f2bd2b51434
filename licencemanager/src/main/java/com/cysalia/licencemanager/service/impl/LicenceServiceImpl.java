/*
 * Spring service that keeps one cached Licence loaded from licence.lic in the configured directory
 * and checks product modules against this machine's CPU-derived id. updateLicenceStatus reloads
 * the cache only when the file's MD5 changes, and every read or write of the cache synchronizes on
 * the licence object. The RSA flow encrypts the status and remaining days with a key generated
 * from a random seed on each call and returns that public key with them. The OpenSSL flow builds a
 * timestamped JSON payload and encrypts it after loading the configured private key.
 */
package com.cysalia.licencemanager.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.cysalia.licence.api.ApplyCode;
import com.cysalia.licence.api.Licence;
import com.cysalia.licence.api.LicenceStatus;
import com.cysalia.licence.api.Module;
import com.cysalia.licence.api.exception.CodeLengthException;
import com.cysalia.licence.api.exception.NoKeyException;
import com.cysalia.licencemanager.common.ErrorCode;
import com.cysalia.licencemanager.common.LicenceException;
import com.cysalia.licencemanager.controller.entity.LicenceInfo;
import com.cysalia.licencemanager.controller.entity.ModuleInfo;
import com.cysalia.licencemanager.controller.entity.ResultInfo;
import com.cysalia.licencemanager.controller.entity.StatusInfo;
import com.cysalia.licencemanager.service.LicenceService;
import com.cysalia.licencemanager.util.DmcUtils;
import com.cysalia.licencemanager.util.RSAHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class LicenceServiceImpl implements LicenceService {
    Logger logger = LoggerFactory.getLogger(LicenceServiceImpl.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread calling this singleton service gets its
     * own yyyy-MM-dd formatter.
     */
    private static ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Shared source of the random seeds that newKeySeed turns into per-call RSA keys.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Autowired
    DmcUtils dmcUtils;

    /**
     * Public key passed to Licence.initlize before a licence text is parsed, both for the cache
     * and in checkLicenceValid.
     */
    @Value("${Rsa.publicKey}")
    private String publicKeyStr;

    /**
     * Private key loaded by getResultInfo for the OpenSSL flow.
     */
    @Value("${Rsa.privateKey}")
    private String privateKey;

    /**
     * Directory that must contain licence.lic.
     */
    @Value("${licence.path}")
    private String licencePath;

    @Autowired
    private RSAHelper rsaHelper;

    // 状态缓存
    private Licence licence = new Licence();
    /**
     * Hex MD5 of the last loaded file. It starts empty and is nulled when the file disappears, so
     * any existing file hashes differently and forces a reload.
     */
    private String licenceFileMd5 = "";
    /**
     * Raw licence text as read by readFile, reported by getLicenceInfo. It becomes null when the
     * file is absent.
     */
    private String licenceCode = "";

    /**
     * Wraps the machine id in an ApplyCode. A LicenceException from getUniqueId escapes unchanged
     * because it is raised before the try; any failure inside becomes GET_APPLYCODE_ERROR.
     */
    public String getApplyCode() {

        final String id = getUniqueId();
        try {

            return new ApplyCode(id).getString();

        } catch (Exception e) {
            throw new LicenceException(ErrorCode.GET_APPLYCODE_ERROR);
        }
    }

    /**
     * The modules are copied under the lock, so a concurrent reload that clears the licence cannot
     * disturb the loop.
     */
    public LicenceInfo getLicenceInfo() {

        Collection<Module> modules = null;
        synchronized(licence) {
             modules = new ArrayList<>(licence.getModules());
        }
        String localApplyCode = getApplyCode();
        ArrayList<ModuleInfo>  moduleInfos = new ArrayList<ModuleInfo>();
        LicenceInfo  licenceInfo = new LicenceInfo();
        String applyCode = "";
        int maxConnectCount = 0;
        LicenceStatus licenceStatus = LicenceStatus.ERROR;
        // applyCode, maxConnectCount and licenceStatus are overwritten on each pass, so the
        // overall result reflects only the last module. With no modules the status stays ERROR and
        // the method throws.
        for (Module module : modules) {

            try {
                maxConnectCount = module.getMaxConnectCount();
                licenceStatus = varify(module.getProductId(), module.getId());
                Integer availableDays = getAvailableDays(module);

                String moduleName = module.getName();
                String productName = module.getProductName();
                if (StringUtils.isEmpty(moduleName)) {
                    moduleName = module.getId();
                }
                if (StringUtils.isEmpty(productName)) {
                    productName = module.getProductId();
                }

                ModuleInfo moduleInfo = new ModuleInfo(productName, moduleName, licenceStatus, simpleDateFormat.get().format(module.getStartDate()), simpleDateFormat.get().format(module.getEndDate()), availableDays, module.getMaxConnectCount());
                moduleInfos.add(moduleInfo);
                applyCode = module.getApplyCode().getString();
            } catch (Exception e) {
                throw new LicenceException(ErrorCode.VARIFY_LICENCE_ERROR);
            }
        }
        licenceInfo.setLicenceCode(licenceCode);
        licenceInfo.setApplyCode(applyCode);
        licenceInfo.setModuleInfos(moduleInfos);
        licenceInfo.setMaxConnectCount(maxConnectCount);
        // Example: if the last module is NORMAL and its apply code equals this machine's, the
        // result is "许可有效"; EXPIRE with a match gives "许可过期"; any other status or an apply-code
        // mismatch throws PARSE_LICENCE_FAILED.
        if (licenceStatus.toString().equals("NORMAL") && localApplyCode.equals(applyCode)) {
            licenceInfo.setLicenceStatus("许可有效");
        } else if (licenceStatus.toString().equals("EXPIRE") && localApplyCode.equals(applyCode) ){
            licenceInfo.setLicenceStatus("许可过期");
        } else {
            logger.info("licenceStatus:{}",licenceStatus.toString());
            throw new LicenceException(ErrorCode.PARSE_LICENCE_FAILED);
        }
        return licenceInfo;
    }

    /**
     * Returns -1 for a null module and 0 when the start date equals the end date. Otherwise it
     * counts whole days to the end date, truncated toward zero: 36 hours ahead gives 1, 12 hours
     * past gives 0, 36 hours past gives -1.
     */
    private int getAvailableDays(Module module) {
        if (module == null) {
            return -1;
        }
        if (module.getStartDate().equals(module.getEndDate())) {
            return 0;
        }// 许可永久有效

        long timeDiff = module.getEndDate().getTime() - new Date().getTime();
        return (int)(timeDiff/(1000 * 60 * 60 * 24));
    }



    public StatusInfo statusEncryptByRSA(String productId, String moduleId) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoKeyException, BadPaddingException, InvalidKeyException, NoSuchPaddingException {

        // An unknown product or module still gets a status from varify. Its day count comes from
        // whatever getLicenceModule returns, -1 if that is null.
        LicenceStatus licenceStatus = varify(productId, moduleId);
        Integer availableDays = getAvailableDays(getLicenceModule(productId, moduleId));
        return getStatusInfo(licenceStatus, availableDays);
    }


    /**
     * 用公钥解密密文，校验解密结果与原始状态是否一致
     * @param rsaPublicKey 公钥
     * @param licenceStatus 加密前原始数据
     * @param status 加密密文
     * @return 解密失败或结果不一致时返回true
     */
    private boolean isEncryptedStatusMismatch(String rsaPublicKey, LicenceStatus licenceStatus, String status) {
        byte[] result;
        try {
            // Round-trip check: decrypting with the freshly published public key must reproduce
            // the plain status text. Bad hex or a failed decrypt counts as a mismatch.
            rsaHelper.setPubKey(rsaPublicKey);
            result = rsaHelper.decrypt(Hex.decodeHex(status));
        } catch (Exception e) {
            return true;
        }
        if (new String(result).equals(licenceStatus.toString())) {
            return false;
        } else {
            return true;
        }
    }

    private StatusInfo getStatusInfo(LicenceStatus licenceStatus, Integer availableDays) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoKeyException, BadPaddingException, InvalidKeyException, NoSuchPaddingException {
        // A new helper is keyed from 32 random bytes on every call, so each StatusInfo carries its
        // own public key for the caller to decrypt with.
        RSAHelper localRsaHelper = new RSAHelper();
        localRsaHelper.generateKey(newKeySeed());

        StatusInfo statusInfo = new StatusInfo();
        String status = "";
        String days = "";
        boolean flag = true;
        // Encryption is repeated until the ciphertext decrypts back to the status text, so only a
        // verified status ciphertext is returned.
        do {
            byte[] bytes = localRsaHelper.encrypt(licenceStatus.toString().getBytes());
            // The false argument gives upper-case hex.
            status = Hex.encodeHexString(bytes, false);
            flag = isEncryptedStatusMismatch(localRsaHelper.getPubKey(), licenceStatus,  status);
        } while (flag);

        // The day count uses the same key but is encrypted once, without the round-trip check.
        byte[] bytes = localRsaHelper.encrypt(availableDays.toString().getBytes());
        days = Hex.encodeHexString(bytes, false);
        statusInfo.setStatus(status);
        statusInfo.setPubKey(localRsaHelper.getPubKey());
        statusInfo.setAvailableDays(days);

        return statusInfo;
    }




    /**
     * 32 random bytes become a 64-character lower-case hex seed.
     */
    private String newKeySeed() {
        byte[] seed = new byte[32];
        SECURE_RANDOM.nextBytes(seed);
        return Hex.encodeHexString(seed);
    }

    // 2 通过OpenSSL加密
    public  ResultInfo statusEncryptByOpenSSL(String productId, String moduleId) throws Exception {
        // Same status and day calculation as the RSA flow; only the encoding of the result
        // differs.
        LicenceStatus licenceStatus = varify(productId, moduleId);
        Integer availableDays = getAvailableDays(getLicenceModule(productId, moduleId));
        return getResultInfo(licenceStatus, availableDays);
    }

    /**
     * Builds a JSON object of three string fields: a millisecond timestamp, the status name and
     * the day count (e.g. 30 becomes "30"). A fresh formatter per call avoids sharing one across
     * threads.
     */
    private String getJsonInfo(LicenceStatus licenceStatus, Integer availableDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timestamp = format.format(new Date());
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("status", licenceStatus.toString());
        params.put("availableDays", Integer.toString(availableDays));
        return JSONObject.toJSONString(params);
    }

    /**
     * Loads the configured private key into a new helper, encrypts the UTF bytes of the JSON and
     * returns them as upper-case hex in message.
     */
    private ResultInfo getResultInfo(LicenceStatus licenceStatus, Integer availableDays) throws Exception {
        RSAHelper sslRsaHelper = new RSAHelper();
        ResultInfo resultInfo = new ResultInfo();
        String result = getJsonInfo(licenceStatus, availableDays);
        sslRsaHelper.loadPrivateKey(privateKey);
        byte[] bytes = sslRsaHelper.encrypt(result.getBytes());
        resultInfo.setMessage(Hex.encodeHexString(bytes, false));
        return resultInfo;
    }

    /**
     * The OS name picks the CPU-id source, and the prefix match is case-sensitive. The result
     * always begins with a comma, e.g. "," followed by the CPU id.
     */
    public String getUniqueId() {

        final StringBuilder stringBuilder = new StringBuilder(255);
        String os = dmcUtils.getOSName();

        try {
            if (os.startsWith("windows")) {
                stringBuilder.append(",").append(dmcUtils.getCPUID_Windows());
            } else {
                stringBuilder.append(",").append(dmcUtils.getCPUID_linux());
            }
        } catch (InterruptedException e) {
            // Only InterruptedException is translated; other exceptions from the helpers
            // propagate.
            throw new LicenceException(ErrorCode.GET_UNIQUE_ID_ERROR);
        }

        return stringBuilder.toString();
    }

    /**
     * Joins every line with "\r\n", so a non-empty result always ends with CRLF whatever the file
     * used. Any read error is ignored and returns what was read so far, possibly "". The local
     * licenceCode shadows the field.
     */
    public String readFile(String fileName) {
        BufferedReader bf = null;
        String licenceCode = "";
        try {
            bf = new BufferedReader(new FileReader(new File(fileName)));
            String line = "";
            while( (line=bf.readLine()) != null ){
                licenceCode += line +"\r\n";
            }

        } catch (Exception e) {
        } finally {
            try {
                if (bf != null) {
                    bf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return licenceCode;
    }

    // 更新许可状态 (检测文件是否被替换)
    public void updateLicenceStatus() {
        // Runs each check in one of three ways. A missing file clears the cache. A changed hash
        // triggers a full reload. An unchanged or unreadable file (md5 null) leaves the cache as
        // it is.
        File licenceFile = new File(licencePath, "licence.lic");
        if(!licenceFile.exists()) {
            //        licence文件不存在
            synchronized(licence) {
                licence.removeAllModules(); //清空许可信息
                licenceFileMd5 = null;
                licenceCode = null;
            }
        } else {
//            licence 文件存在，通过MD5值判断是否更新许可
            String md5 = getFileMD5(licenceFile);
            if (md5 != null && !md5.equals(licenceFileMd5)) {
                // 如果文件有更新，更新许可
                synchronized(licence) {

                    try {
                        licence.removeAllModules(); //清空许可信息

                        // Parse errors are only printed. The modules stay cleared while the new
                        // hash and text are still recorded, so the same bad file is not retried
                        // until its content changes.
                        licence.initlize(publicKeyStr, null);

                        licence.loadFromFile(licenceFile.getAbsolutePath());
                    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                            | IllegalBlockSizeException | BadPaddingException | ClassNotFoundException | IOException
                            | DecoderException | NoKeyException | CodeLengthException | InvalidKeySpecException e) {
//                    解析异常

                        e.printStackTrace();
                    }
                    licenceFileMd5 = md5;
                    licenceCode = readFile(licenceFile.getAbsolutePath());
                }
            }
        }




    }

    // 许可验证 验证指定产品模块的状态
    public LicenceStatus varify(String productId, String moduleId) {

        LicenceStatus licenceStatus = null;
        // The machine id is read outside the try, so a LicenceException from getUniqueId reaches
        // the caller instead of becoming ERROR.
        final String id = getUniqueId();
        try{
            synchronized(licence){
                licenceStatus = licence.varify(id, productId, moduleId);
            }
        } catch(Exception e){
            // Any exception from the cached licence's check is reported as ERROR.
            licenceStatus = LicenceStatus.ERROR;
        }
        // Non-NORMAL results are logged at error level but still returned to the caller.
        if (!licenceStatus.toString().equals("NORMAL")){
            logger.error("licence验证状态异常, productId: {} ,moduleId: {},licenceStatus状态 {}", productId, moduleId, licenceStatus.toString());
        }
        return licenceStatus;
    }

    /**
     * Hashes the file in 8 KB chunks into lower-case hex, used only to detect content changes. Any
     * error prints the trace and returns null.
     */
    private String getFileMD5(File file) {
        FileInputStream fileInputStream = null;
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                MD5.update(buffer, 0, length);
            }
            return new String(Hex.encodeHex(MD5.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //检查Licence是否有效
    public boolean checkLicenceValid(String licenceCode) {

        // A separate instance keeps the check away from the cache. The text counts as valid when
        // it parses and yields at least one module; machine id and dates are not checked here.
        Licence licence = new Licence();
        try {
            licence.initlize(publicKeyStr, null);
            licence.fromDocument(licenceCode);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (licence.getModules().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }


    private Module getLicenceModule(String productId, String moduleId) {
        Module module;
        // Read under the same lock as reloads, so a module is never fetched while the licence is
        // half rebuilt.
        synchronized(licence){
            module = licence.getModule(productId, moduleId);
        }
        return module;
    }


    //获取许可最大连接数
    public int getMaxConnectCount() {
        // Uses the first module in the collection's iteration order and returns 0 when there are
        // none. The limit is read after the lock is released.
        Module module = null;
        synchronized(licence){
            Collection<Module> modules = licence.getModules();
            if (modules.isEmpty()) {
                return 0;
            } else {
                module = modules.iterator().next();
            }
        }
        return module.getMaxConnectCount();
    }



}
