/*
 * Defines the licence operations: reading this machine's apply code and licence details, checking
 * a product module's status and returning it in one of two encrypted forms, reloading the licence
 * from disk, checking a candidate licence text, and reporting the connection limit.
 */
package com.cysalia.licencemanager.service;

import com.cysalia.licence.api.LicenceStatus;
import com.cysalia.licence.api.exception.NoKeyException;
import com.cysalia.licencemanager.controller.entity.LicenceInfo;
import com.cysalia.licencemanager.controller.entity.ResultInfo;
import com.cysalia.licencemanager.controller.entity.StatusInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface LicenceService {

    String getApplyCode();

    LicenceInfo getLicenceInfo();

    //流程1 通过RSA加密
    StatusInfo statusEncryptByRSA(String productId, String moduleId) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoKeyException, BadPaddingException, InvalidKeyException, NoSuchPaddingException;
    //流程2 通过OpenSSL加密
    ResultInfo statusEncryptByOpenSSL(String productId, String moduleId) throws Exception;

    String readFile(String fileName);

    /**
     * In the implementation below, this reloads the cached licence that varify, getLicenceInfo and
     * getMaxConnectCount read, so they see an empty licence until it has run.
     */
    void updateLicenceStatus();

    LicenceStatus varify(String productId, String moduleId);

    boolean checkLicenceValid(String licenceCode);

    int getMaxConnectCount();

}
