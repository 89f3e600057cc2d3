package cn.synoza.encryptionsdk.model;

import lombok.Builder;
import lombok.Getter;

/**
 * 加密消息结果包装类，保存加密后的内容
 */
@Getter
@Builder
public class CryptoBody {
    /**
     * 初始化向量（Initialization Vector），用于增强加密的随机性和安全性
     */
    private byte[] iv;

    /**
     * 密文（加密后的数据）
     */
    private byte[] cipherText;

    /**
     * 认证标签（用于验证数据完整性和真实性）
     */
    private byte[] authTag;
}
