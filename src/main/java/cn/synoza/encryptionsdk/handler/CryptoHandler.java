/*
 * Encrypts and decrypts byte arrays with a symmetric key. The header's algorithm supplies the
 * cipher name, the IV length and whether AAD is used. Both doEncrypt and doDecrypt go through
 * initCipher, which builds the parameter spec, initialises a new Cipher, feeds the encryption
 * context as AAD and leaves the single doFinal call to the caller. The header is shared mutable
 * state: when it has no IV, a random one is generated and written back into it, so that header or
 * its IV must be kept for decryption.
 */
package cn.synoza.encryptionsdk.handler;

import cn.synoza.encryptionsdk.exception.CryptoException;
import cn.synoza.encryptionsdk.model.CryptoHeader;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 加解密处理器类，封装了对称加解密操作
 *
 * @see cn.synoza.encryptionsdk.constant.CryptoAlgorithm
 */
public class CryptoHandler {
    // 安全随机数生成器, 用于初始化向量
    private final static SecureRandom SECURE_RANDOM = new SecureRandom();

    // 基础加密操作
    private Cipher initCipher(int opMode, SecretKey secretKey, CryptoHeader cryptoHeader) {
        try {
            // 加解密
            Cipher cipher = Cipher.getInstance(cryptoHeader.getAlgorithm().getCryptoName());
            // This call may write a newly generated IV into the header, and decryption must use
            // that same IV.
            cipher.init(opMode, secretKey, getParameterSpec(cryptoHeader));
            // 处理AAD
            handleAad(cipher, cryptoHeader);
            // The returned Cipher already holds the AAD, which the Cipher only accepts before any
            // data, so update or doFinal must come after it.
            return cipher;
        } catch (Exception e) {
            // Any mode other than ENCRYPT_MODE is labelled as decryption, and the original JCE
            // exception is kept as the cause.
            String mode = (opMode == Cipher.ENCRYPT_MODE) ? "加密" : "解密";
            throw new CryptoException(mode + "初始化失败", e);
        }
    }

    private void handleAad(Cipher cipher, CryptoHeader cryptoHeader) {
        // 只对支持AAD的算法和非空的加密上下文进行处理
        if (cryptoHeader.getAlgorithm().isWithAad()
                && CollUtil.isNotEmpty(cryptoHeader.getEncryptionContext())) {
            try {
                // The context map is serialised to JSON and its UTF-8 bytes become the AAD, so
                // decryption needs a map that serialises to the same JSON. A null or empty map, or
                // an algorithm without AAD, adds nothing.
                String contextJson = JSONUtil.toJsonStr(cryptoHeader.getEncryptionContext());
                byte[] contextBytes = contextJson.getBytes(StandardCharsets.UTF_8);
                cipher.updateAAD(contextBytes);
            } catch (Exception e) {
                throw new CryptoException("AAD 处理失败", e);
            }
        }
    }

    /**
     * 根据加密算法类型创建对应的参数规范 根据不同的加密算法生成相应的参数规范：
     *
     * <ul>
     * <li>GCM 模式：使用 128 位 TAG 长度和给定的初始化向量
     * <li>其他模式：使用简单的 IV 参数
     * </ul>
     *
     * @param cryptoHeader 加密头，包含算法类型信息
     * @return 适用的算法参数规范
     */
    public AlgorithmParameterSpec getParameterSpec(CryptoHeader cryptoHeader) {
        byte[] iv = resolveIv(cryptoHeader);
        switch (cryptoHeader.getAlgorithm()) {
            case AES_GCM_NOPADDING_128:
            case AES_GCM_NOPADDING_256:
                // 128 is the GCM tag length in bits, so encryption appends a 16-byte tag; 20 bytes
                // of plaintext give 36 bytes of output.
                return new GCMParameterSpec(128, iv);
            default:
                return new IvParameterSpec(iv);
        }
    }

    private byte[] resolveIv(CryptoHeader cryptoHeader) {
        byte[] iv = cryptoHeader.getCipherIv();
        // A null IV and a zero-length IV both count as missing.
        if (ArrayUtil.isEmpty(iv)) {
            iv = generateSecureIv(cryptoHeader.getAlgorithm().getIvLen());
            cryptoHeader.setCipherIv(iv);
        }
        return iv;
    }

    private byte[] generateSecureIv(int length) {
        byte[] iv = new byte[length];
        SECURE_RANDOM.nextBytes(iv);
        return iv;
    }

    /**
     * 执行加密操作
     *
     * @param dek 数据加密密钥
     * @param plainText 待加密的明文数据
     * @param cryptoHeader 加密头信息
     * @return 加密后的密文
     * @throws CryptoException 当加密过程发生错误时抛出
     */
    public byte[] doEncrypt(byte[] plainText, SecretKey dek, CryptoHeader cryptoHeader) {
        try {
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, dek, cryptoHeader);
            return cipher.doFinal(plainText);
        } catch (Exception e) {
            throw new CryptoException("加密执行失败", e);
        }
    }

    /**
     * 执行解密操作
     *
     * @param dek 数据加密密钥
     * @param cipherText 待解密的密文
     * @param cryptoHeader 加密头信息
     * @return 解密后的明文数据
     * @throws CryptoException 当解密过程发生错误时抛出
     */
    public byte[] doDecrypt(byte[] cipherText, SecretKey dek, CryptoHeader cryptoHeader) {
        try {
            Cipher cipher = initCipher(Cipher.DECRYPT_MODE, dek, cryptoHeader);
            // With GCM, a different key, IV or AAD, or altered ciphertext, fails the tag check in
            // doFinal and is rethrown here as CryptoException.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw new CryptoException("解密执行失败", e);
        }
    }
}
