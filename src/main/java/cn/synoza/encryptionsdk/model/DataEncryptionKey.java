/*
 * Holds a data key's id, its usable SecretKey and the encrypted form of that key, set through the
 * builder or the setters.
 */
package cn.synoza.encryptionsdk.model;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 数据加密密钥（DEK）信息模型类
 *
 * <p>用于存储和管理数据加密密钥相关的所有信息，包括密钥标识、加密后的数据密钥和原始密钥对象 主要用于密钥管理、加解密操作和安全传输场景
 */
@Getter
@Setter
@Builder
public class DataEncryptionKey {
    private String dekId;

    private SecretKey secretKey;

    private byte[] encryptedDataKey;
}
