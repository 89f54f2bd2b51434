/*
 * Response body for licence queries; the controller itself sets only licenceStatus, on the
 * invalid-licence 403 path.
 */
package com.cysalia.licencemanager.controller.entity;

import java.util.List;

import lombok.Data;

@Data
public class LicenceInfo
{
    private String licenceStatus;
    private String applyCode;
    private List<ModuleInfo> moduleInfos;
    private String licenceCode;
    private int maxConnectCount;
}
