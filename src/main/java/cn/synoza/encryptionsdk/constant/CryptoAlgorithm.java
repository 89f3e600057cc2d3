/*
 * Each constant bundles what one cipher setup needs: a key algorithm name and key size in bits for
 * generating keys, a JCA transformation string, an IV length in bytes, and whether the mode
 * authenticates additional data. Only the GCM entries combine a 12-byte IV with AAD support. The
 * CBC and CTR entries use 16 bytes, one cipher block. SM4 appears only with 128-bit keys.
 */
package cn.synoza.encryptionsdk.constant;

/**
 * 支持使用的加密算法
 */
public enum CryptoAlgorithm {
    //加密算法,密钥长度
    AES_GCM_NOPADDING_128("AES", 128, "AES/GCM/NoPadding", 12, true),
    AES_GCM_NOPADDING_256("AES", 256, "AES/GCM/NoPadding", 12, true),
    AES_CBC_NOPADDING_128("AES", 128, "AES/CBC/NoPadding", 16, false),
    AES_CBC_NOPADDING_256("AES", 256, "AES/CBC/NoPadding", 16, false),
    AES_CBC_PKCS5_128("AES", 128, "AES/CBC/PKCS5Padding", 16, false),
    AES_CBC_PKCS5_256("AES", 256, "AES/CBC/PKCS5Padding", 16, false),
    AES_CTR_NOPADDING_128("AES", 128, "AES/CTR/NoPadding", 16, false),
    AES_CTR_NOPADDING_256("AES", 256, "AES/CTR/NoPadding", 16, false),

    SM4_GCM_NOPADDING_128("SM4", 128, "SM4/GCM/NoPadding", 12, true),
    SM4_CBC_NOPADDING_128("SM4", 128, "SM4/CBC/NoPadding", 16, false),
    SM4_CBC_PKCS5_128("SM4", 128, "SM4/CBC/PKCS5Padding", 16, false),
    SM4_CTR_NOPADDING_128("SM4", 128, "SM4/CTR/NoPadding", 16, false);
    private final String keyName;
    private final int keySize;
    private final String cryptoName;
    /**
     * IV length in bytes, for example 12 for AES_GCM_NOPADDING_256 and 16 for SM4_CBC_PKCS5_128.
     */
    private final int ivLen;
    /**
     * True only for the GCM entries.
     */
    private final boolean withAad;

    public String getKeyName() {
        return keyName;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getCryptoName() {
        return cryptoName;
    }

    public int getIvLen() {
        return ivLen;
    }

    public boolean isWithAad() {
        return withAad;
    }

    CryptoAlgorithm(String keyName, int keySize, String cryptoName, int ivLen, boolean withAad) {
        this.keyName = keyName;
        this.keySize = keySize;
        this.cryptoName = cryptoName;
        this.ivLen = ivLen;
        this.withAad = withAad;
    }
}
