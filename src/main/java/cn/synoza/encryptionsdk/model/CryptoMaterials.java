/*
 * Bundles the header, data-key generator and CryptoHandler that one encryption or decryption
 * needs. The algorithm-taking constructor builds a header from the algorithm and the optional
 * context. It then picks the key generator from the keyProvider value read from
 * crypto-config.yaml, and creates a new handler. Both generator choices get a KeyConfig built the
 * same way, from the algorithm's key name and key size.
 */
package cn.synoza.encryptionsdk.model;

import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;
import cn.synoza.encryptionsdk.constant.KeyProvider;
import cn.synoza.encryptionsdk.generator.DataEncryptionKeyGenerator;
import cn.synoza.encryptionsdk.generator.DefaultDataEncryptionKeyGenerator;
import cn.synoza.encryptionsdk.generator.KmsEndpointDataEncryptionKeyGenerator;
import cn.synoza.encryptionsdk.handler.CryptoHandler;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.yaml.YamlUtil;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * 加密材料类，用于管理和存储加密相关的所有组件和配置信息
 *
 * <p><strong>注意</strong>:本类提供加解密过程中需要的所有材料和组件的集中管理,
 *
 * <ul>
 *   <li>加密头管理：维护加密消息的元数据和配置信息
 *   <li>密钥生成：提供数据加密密钥的生成能力
 *   <li>加解密处理：封装底层的加解密操作
 * </ul>
 *
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class CryptoMaterials {
    // 读取配置文件中的密钥提供者
    private final KeyProvider keyProvider =
            JSONUtil.getByPath(YamlUtil.loadByPath("crypto-config.yaml", JSONObject.class),
                    "synoza.crypto.keyProvider",
                    KeyProvider.KMS_CMK);

    /**
     * 加密头，包含加密操作所需的元数据、算法配置和密钥信息
     *
     * @param cryptoHeader 加密头实例，不能为 null
     */
    @NonNull
    private CryptoHeader cryptoHeader;

    /**
     * 数据加密密钥的生成器，用于生成加密密钥
     *
     * @param keyGenerator 数据密钥生成器实例，不能为 null
     */
    @NonNull
    private DataEncryptionKeyGenerator keyGenerator;

    /**
     * 加解密处理器，实现实际的加解密操作
     *
     * @param cryptoHandler 加解密处理器实例，不能为 null
     */
    @NonNull
    private CryptoHandler cryptoHandler;

    /**
     * Each call builds its own header, so an IV that the handler later writes into it is not
     * shared with instances created by other calls.
     */
    public CryptoMaterials(CryptoAlgorithm algorithm, Map<String, String> encryptionContext) {
        this.cryptoHeader = CryptoHeader.builder()
            .algorithm(algorithm)
            .encryptionContext(encryptionContext)
            .build();
        // keyProvider is already set here, because field initializers run before the constructor
        // body.
        switch (keyProvider){
            case LOCAL_CMK:
                this.keyGenerator =
                    new DefaultDataEncryptionKeyGenerator(
                        KeyConfig.builder()
                            .algorithm(algorithm.getKeyName())
                            .keySize(algorithm.getKeySize())
                            .build());
                break;
            // Only LOCAL_CMK selects the local generator. Any other value, including the KMS_CMK
            // default used when the YAML lacks the path, selects the KMS endpoint generator.
            default:
                this.keyGenerator =
                    new KmsEndpointDataEncryptionKeyGenerator(
                        KeyConfig.builder()
                            .algorithm(algorithm.getKeyName())
                            .keySize(algorithm.getKeySize())
                            .build());
                break;
        }
        this.cryptoHandler = new CryptoHandler();
    }

    public CryptoMaterials(CryptoAlgorithm algorithm) {
        // A null context means handleAad adds no AAD for this header.
        this(algorithm, null);
    }
}
