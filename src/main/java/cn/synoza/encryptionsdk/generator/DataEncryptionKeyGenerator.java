/*
 * Contract for producing data keys and moving them between plaintext and wrapped (encrypted) form.
 * The two default methods build on the three abstract ones: one discards the plaintext after
 * making sure a wrapped copy exists, the other restores the plaintext on demand.
 */
package cn.synoza.encryptionsdk.generator;

import cn.synoza.encryptionsdk.exception.KeyGeneratorException;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.hutool.core.util.ArrayUtil;

/**
 * @className DataEncryptionKeyGenerator
 * @description 密钥生成器
 */
public interface DataEncryptionKeyGenerator {
    /**
     * 生成数据密钥
     *
     * @return 数据密钥
     */
    DataEncryptionKey generateKey();

    /**
     * 解密密钥
     */
    void decryptSecretKey(DataEncryptionKey dek);

    /**
     * 密钥加密
     *
     * @param dek
     */
    void encryptSecretKey(DataEncryptionKey dek);

    /**
     * Wraps the key first when no ciphertext exists yet, so the plaintext dropped afterwards can
     * later be recovered through decryptSecretKey.
     */
    default void cleanPlainKey(DataEncryptionKey dek) {
        if (ArrayUtil.isEmpty(dek.getEncryptedDataKey())) {
            encryptSecretKey(dek);
        }
        dek.setSecretKey(null);
    }

    /**
     * Returns at once if a plaintext key is present; otherwise it unwraps the key, failing early
     * when there is neither ciphertext nor a dekId to go on.
     */
    default void toBeAvailable(DataEncryptionKey dek) {
        if (dek.getSecretKey() != null) {
            return;
        }
        if (ArrayUtil.isEmpty(dek.getEncryptedDataKey()) && dek.getDekId() == null) {
            throw new KeyGeneratorException("dek不可用，且不存在dekId或加密dek");
        }
        decryptSecretKey(dek);
    }
}
