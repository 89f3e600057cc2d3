package cn.synoza.encryptionsdk.config;

import cn.synoza.encryptionsdk.constant.KeyProvider;
import lombok.Data;

/**
 * Defaults to true, the same fallback SynoZaCrypto uses without the YAML key.
 */
@Data
public class CryptoConfig {

    /**
     * 一次加密使用一个密钥
     */
    private boolean useUniqueDataKeyPerEncrypt = true;

    /**
     * 密钥提供方
     */
    private KeyProvider keyProvider;


}
