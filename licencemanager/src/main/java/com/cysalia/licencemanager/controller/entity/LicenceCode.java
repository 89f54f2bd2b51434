package com.cysalia.licencemanager.controller.entity;

import lombok.Data;

/**
 * 许可文件密文
 *
 */
@Data
public class LicenceCode {
    /**
     * The capitalised field name shapes the Lombok accessor names that the controller calls.
     */
    private String LicenceCodes;
}
