package com.tele.synoza.kms.response;

import com.tele.synoza.kms.responseData.EncryptResponseData;

import lombok.Data;

/**
 * KMS SDK 的替身（stand-in）：应答
 */
@Data
public class EncryptResponse {
    private EncryptResponseData data;
}
