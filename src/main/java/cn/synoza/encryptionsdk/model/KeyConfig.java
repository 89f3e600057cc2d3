package cn.synoza.encryptionsdk.model;

import lombok.Builder;
import lombok.Getter;

/**
 * 密钥配置类,用于定义加密密钥的基本配置信息
 *
 * <p>该类用于存储和管理加密密钥的核心配置参数:
 *
 * <ul>
 *   <li>加密算法：指定用于密钥生成和加密操作的算法(如 AES、RSA 等)
 *   <li>密钥长度：指定密钥的大小，决定安全强度和性能
 * </ul>
 *
 * <p>使用建议:
 *
 * <ul>
 *   <li>选择合适的加密算法，避免使用过时或不安全的算法
 *   <li>配置足够长度的密钥以确保安全性
 *   <li>根据具体业务场景平衡安全性和性能
 * </ul>
 *
 */
@Getter
@Builder
public class KeyConfig {
    private String algorithm;
    /**
     * CryptoMaterials fills this from CryptoAlgorithm.getKeySize, with the algorithm taken from
     * getKeyName.
     */
    private int keySize;
}
