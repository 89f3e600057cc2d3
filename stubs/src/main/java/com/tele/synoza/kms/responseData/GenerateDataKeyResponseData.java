package com.tele.synoza.kms.responseData;

import lombok.Data;

/**
 * KMS SDK 的替身（stand-in）：应答数据
 */
@Data
public class GenerateDataKeyResponseData {
    private String plaintext;
    private String ciphertextBlob;
    private String dataKeyId;
}
