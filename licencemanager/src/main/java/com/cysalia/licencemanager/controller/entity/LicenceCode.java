/*
 * Request body carrying the licence text, in which the controller turns "==" into line breaks.
 */
package com.cysalia.licencemanager.controller.entity;

import lombok.Data;

/**
 * 许可文件密文
 *
 */
@Data
public class LicenceCode {
    private String licenceCodes;
}
