package com.tele.synoza.kms.responseData;

import lombok.Data;

/**
 * KMS SDK 的替身（stand-in）：应答数据
 */
@Data
public class GetDataKeyResponseData {
    private String dataKeyId;
    private String ciphertext;
}
