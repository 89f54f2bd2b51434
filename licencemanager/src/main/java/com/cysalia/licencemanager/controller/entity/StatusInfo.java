/*
 * Reply of the RSA status endpoint, carrying a public key, a status and remaining days, all as
 * strings.
 */
package com.cysalia.licencemanager.controller.entity;

import lombok.Data;

@Data
public class StatusInfo
{
    private String pubKey;
    private String status;
    private String availableDays;
}
