package cn.synoza.encryptionsdk.model;

import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * CryptoHandler fills cipherIv when it is empty; SynoZaCrypto stores that IV with the ciphertext
 * for decryption.
 */
@Getter
@Setter
@Builder(toBuilder = true)
public class CryptoHeader {
    /**
     * 版本号，用于标识加密请求头的结构版本
     */
    private int version;

    /**
     * 加密算法，指定用于保护消息的加密套件
     */
    private CryptoAlgorithm algorithm;

    /**
     * 加密上下文，包含与加密操作相关的键值对信息
     */
    private Map<String, String> encryptionContext;
    
    /**
     * 加密上下文的字节数组 (encryptionContext -> json -> byte[])
     */
    private byte[] encryptionContextBytes;

    /**
     * 加密密钥信息，包含加密密钥的标识和加密后的数据密钥
     */
    private DataEncryptionKey encryptionKey;

    /**
     * 加密初始化向量，用于加密操作中的随机性模式
     */
    private byte[] cipherIv;
}
