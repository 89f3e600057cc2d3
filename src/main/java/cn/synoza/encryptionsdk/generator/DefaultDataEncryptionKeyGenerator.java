/*
 * Generates data keys locally with the JCA KeyGenerator and wraps or unwraps them with AES under a
 * master key read from crypto-config.yaml. The constructor fixes the algorithm and size from
 * KeyConfig. generateKey yields only a plaintext key. encryptSecretKey adds the AES ciphertext,
 * and decryptSecretKey rebuilds a SecretKey of the generator's algorithm from that ciphertext. The
 * master key is Base64-decoded again on every wrap or unwrap call.
 */
package cn.synoza.encryptionsdk.generator;

import cn.synoza.encryptionsdk.exception.KeyGeneratorException;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.synoza.encryptionsdk.model.KeyConfig;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.yaml.YamlUtil;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * @className DefaultDataEncryptionKeyGenerator
 * @description 默认从本地获取的密钥密钥生成器
 */
public class DefaultDataEncryptionKeyGenerator implements DataEncryptionKeyGenerator {
    /**
     * 密钥生成器：加密算法，密钥长度
     */
    private final KeyGenerator generator;

    /**
     * Read once per instance from synoza.crypto.local.cmk in crypto-config.yaml, falling back to an
     * empty string; the Base64 text becomes an AES key on each use.
     */
    private final String localCmk = JSONUtil.getByPath(YamlUtil.loadByPath("crypto-config.yaml", JSONObject.class), "synoza.crypto.local.cmk", "");

    /**
     * An unknown algorithm name becomes a KeyGeneratorException wrapping NoSuchAlgorithmException;
     * init takes the size in bits, for example 256 for AES-256.
     */
    public DefaultDataEncryptionKeyGenerator(KeyConfig config) {
        try {
            generator = KeyGenerator.getInstance(config.getAlgorithm());
            generator.init(config.getKeySize());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyGeneratorException("指定秘钥的算法错误或不支持", e);
        }
    }

    @Override
    public DataEncryptionKey generateKey() {
        SecretKey secretKey = generator.generateKey();
        // The new key has no ciphertext or dekId until encryptSecretKey or cleanPlainKey runs on
        // it.
        return DataEncryptionKey.builder().secretKey(secretKey).build();
    }

    @Override
    public void decryptSecretKey(DataEncryptionKey dek) {
        if (ArrayUtil.isEmpty(dek.getEncryptedDataKey())) {
            throw new KeyGeneratorException("缺少加密dek数据");
        }
        byte[] cmkBytes = Base64.decode(localCmk);
        // The decoded master key must be 16, 24 or 32 bytes long for AES to accept it.
        AES aes = SecureUtil.aes(cmkBytes);
        byte[] plainKey = aes.decrypt(dek.getEncryptedDataKey());
        // The unwrapped bytes are labelled with the algorithm this instance was built with.
        dek.setSecretKey(SecureUtil.generateKey(generator.getAlgorithm(), plainKey));
    }

    @Override
    public void encryptSecretKey(DataEncryptionKey dek) {
        // Refuses to wrap a second time, so an existing ciphertext is never overwritten.
        if (ArrayUtil.isNotEmpty(dek.getEncryptedDataKey())) {
            throw new KeyGeneratorException("已存在密文数据密钥，无需加密");
        }
        byte[] cmkBytes = Base64.decode(localCmk);
        AES aes = SecureUtil.aes(cmkBytes);
        byte[] plainKey = dek.getSecretKey().getEncoded();
        byte[] encryptedKey = aes.encrypt(plainKey);
        dek.setEncryptedDataKey(encryptedKey);
    }
}
