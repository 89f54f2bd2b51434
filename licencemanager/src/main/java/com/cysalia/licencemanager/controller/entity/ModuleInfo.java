/*
 * Entry in the module list of LicenceInfo, holding product and module names, a status, start and
 * end dates as strings, remaining days and a connection count.
 */
package com.cysalia.licencemanager.controller.entity;

import com.cysalia.licence.api.LicenceStatus;

import lombok.Data;

/**
 * 模块信息
 *
 */
@Data
public class ModuleInfo
{
    private String productName;
    private String moduleName;
    private LicenceStatus moduleStatus;
    private String startDate;
    private String endDate;
    private Integer availableDays;
    private Integer connectCount;

    public ModuleInfo(String productName, String moduleName, LicenceStatus moduleStatus, String startDate, String endDate,
                      Integer availableDays, Integer connectCount)
    {
        this.productName = productName;
        this.moduleName = moduleName;
        this.moduleStatus = moduleStatus;
        this.startDate = startDate;
        this.endDate = endDate;
        this.availableDays = availableDays;
        this.connectCount = connectCount;
    }
}
