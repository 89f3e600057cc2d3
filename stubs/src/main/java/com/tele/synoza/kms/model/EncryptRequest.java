package com.tele.synoza.kms.model;

import lombok.Data;

/**
 * KMS SDK 的替身（stand-in）：请求参数
 */
@Data
public class EncryptRequest {
    private String cmkUuid;
    private String plaintext;
}
