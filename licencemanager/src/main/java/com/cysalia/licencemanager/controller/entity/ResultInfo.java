/*
 * Single-message response; status2 returns hex RSA ciphertext in it.
 */
package com.cysalia.licencemanager.controller.entity;

import lombok.Data;

/**
 * 加密后的状态信息
 */
@Data
public class ResultInfo
{
    private String message;
}
