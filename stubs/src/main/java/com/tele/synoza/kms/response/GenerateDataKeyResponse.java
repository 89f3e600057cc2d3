package com.tele.synoza.kms.response;

import com.tele.synoza.kms.responseData.GenerateDataKeyResponseData;

import lombok.Data;

/**
 * KMS SDK 的替身（stand-in）：应答
 */
@Data
public class GenerateDataKeyResponse {
    private GenerateDataKeyResponseData data;
}
