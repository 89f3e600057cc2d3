package cn.synoza.encryptionsdk.model;

import lombok.Builder;
import lombok.Getter;

/**
 * 加密消息结果包装类，保存加密请求头和加密请求体
 *
 * @param cryptoHeader 加密请求头
 * @param cryptoBody 加密请求体
 */
@Getter
@Builder
public class CryptoResult {
    /**
     * The header holds the algorithm and context that decryption needs; the IV and the encrypted
     * data key travel in the ciphertext.
     */
    private CryptoHeader cryptoHeader;
    private CryptoBody cryptoBody;
}
