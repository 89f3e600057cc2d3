/*
 * Obtains and wraps data keys through a remote KMS client configured from crypto-config.yaml.
 * generateKey either asks the KMS for a new data key under cmkId, getting back the plaintext, the
 * ciphertext and an id, or, when a dekId is configured, fetches that key's ciphertext alone.
 * decryptSecretKey sends the ciphertext to the KMS to recover the plaintext key. encryptSecretKey
 * sends the plaintext to be wrapped under cmkId. All key bytes travel as Base64 text and are
 * stored as raw bytes on the DataEncryptionKey.
 */
package cn.synoza.encryptionsdk.generator;

import cn.synoza.encryptionsdk.config.SynoZaKmsConfig;
import cn.synoza.encryptionsdk.exception.KeyGeneratorException;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.synoza.encryptionsdk.model.KeyConfig;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.yaml.YamlUtil;

import com.tele.synoza.kms.DefaultKmsClient;
import com.tele.synoza.kms.DefaultProfile;
import com.tele.synoza.kms.model.DecryptRequest;
import com.tele.synoza.kms.model.EncryptRequest;
import com.tele.synoza.kms.model.GenerateDataKeyRequest;
import com.tele.synoza.kms.model.GetDataKeyRequest;
import com.tele.synoza.kms.response.DecryptResponse;
import com.tele.synoza.kms.response.EncryptResponse;
import com.tele.synoza.kms.response.GenerateDataKeyResponse;
import com.tele.synoza.kms.response.GetDataKeyResponse;
import com.tele.synoza.kms.responseData.DecryptResponseData;
import com.tele.synoza.kms.responseData.EncryptResponseData;
import com.tele.synoza.kms.responseData.GenerateDataKeyResponseData;
import com.tele.synoza.kms.responseData.GetDataKeyResponseData;

import javax.crypto.spec.SecretKeySpec;

/**
 * @className KmsEndpointDataEncryptionKeyGenerator
 * @description KMS中的密钥生成器
 */
public class KmsEndpointDataEncryptionKeyGenerator implements DataEncryptionKeyGenerator {

    /**
     * Built once per instance from the ak, sk and endpoint values; every KMS request goes through
     * it.
     */
    private final DefaultKmsClient defaultKmsClient;
    /**
     * Read once per instance from synoza.crypto.kms in crypto-config.yaml, or an empty config if
     * that path is missing; ak, sk and endpoint then build the client.
     */
    private final SynoZaKmsConfig kmsConfig = JSONUtil.getByPath(YamlUtil.loadByPath("crypto-config.yaml", JSONObject.class), "synoza.crypto.kms", new SynoZaKmsConfig());
    /**
     * Supplies the algorithm name given to each SecretKeySpec and the key size used in generation
     * requests.
     */
    private final KeyConfig keyConfig;

    /**
     * Field initializers run before this body, so kmsConfig is already loaded when the profile is
     * built.
     */
    public KmsEndpointDataEncryptionKeyGenerator(KeyConfig keyConfig) {
        DefaultProfile defaultProfile = new DefaultProfile(kmsConfig.getAk(), kmsConfig.getSk(), kmsConfig.getEndpoint());
        this.defaultKmsClient = new DefaultKmsClient(defaultProfile);
        this.keyConfig = keyConfig;
    }

    @Override
    public DataEncryptionKey generateKey() {
        // At least one of cmkId or dekId must be non-blank before anything is requested.
        if (StrUtil.isAllBlank(kmsConfig.getCmkId(), kmsConfig.getDekId())) {
            throw new KeyGeneratorException("从kms生成数据密钥需要配置cmkId");
        }
        // With no dekId, a fresh data key is created under cmkId; otherwise the existing key named
        // by dekId is fetched.
        if (StrUtil.isEmpty(kmsConfig.getDekId())) {
            GenerateDataKeyRequest generateDataKeyRequest = new GenerateDataKeyRequest();
            generateDataKeyRequest.setCmkUuid(kmsConfig.getCmkId());
            // The key spec joins the algorithm and the bit size, so AES with 256 gives "AES_256",
            // and the byte count is 256 / 8 = 32.
            generateDataKeyRequest.setKeySpec(String.format("%s_%s", keyConfig.getAlgorithm(), keyConfig.getKeySize()));
            generateDataKeyRequest.setNumberOfBytes(String.valueOf(keyConfig.getKeySize() / Byte.SIZE));
            // Every KMS call here is a remote HTTP POST; the response type matches the request.
            GenerateDataKeyResponse generateDataKeyResponse = defaultKmsClient.httpPost(generateDataKeyRequest);
            GenerateDataKeyResponseData generateDataKeyResponseData = generateDataKeyResponse.getData();
            String ciphertextBlob = generateDataKeyResponseData.getCiphertextBlob();
            String plaintext = generateDataKeyResponseData.getPlaintext();
            String dataKeyId = generateDataKeyResponseData.getDataKeyId();
            // This branch returns the plaintext key, the ciphertext and the id together, so
            // toBeAvailable returns immediately for it.
            return DataEncryptionKey.builder().secretKey(new SecretKeySpec(Base64.decode(plaintext), keyConfig.getAlgorithm())).encryptedDataKey(Base64.decode(ciphertextBlob)).dekId(dataKeyId).build();
        } else {
            GetDataKeyRequest getDataKeyRequest = new GetDataKeyRequest();
            getDataKeyRequest.setDataKeyId(kmsConfig.getDekId());
            GetDataKeyResponse getDataKeyResponse = defaultKmsClient.httpPost(getDataKeyRequest);
            GetDataKeyResponseData data = getDataKeyResponse.getData();
            String dataKeyId = data.getDataKeyId();
            String ciphertext = data.getCiphertext();
            // This branch returns only the id and the ciphertext, with no plaintext key, so the
            // key must go through toBeAvailable or decryptSecretKey before use.
            return DataEncryptionKey.builder().dekId(dataKeyId).encryptedDataKey(Base64.decode(ciphertext)).build();
        }
    }

    @Override
    public void decryptSecretKey(DataEncryptionKey dek) {
        if (ArrayUtil.isEmpty(dek.getEncryptedDataKey())) {
            throw new KeyGeneratorException("缺少加密dek数据");
        }
        // Only the Base64 ciphertext is sent, with no cmkId; the Base64 plaintext that comes back
        // becomes a key named by keyConfig's algorithm.
        String cipherDekBase64Str = Base64.encode(dek.getEncryptedDataKey());
        DecryptRequest decryptRequest = new DecryptRequest();
        decryptRequest.setCiphertextBlob(cipherDekBase64Str);
        DecryptResponse decryptResponse = defaultKmsClient.httpPost(decryptRequest);
        DecryptResponseData decryptResponseData = decryptResponse.getData();
        String plaintext = decryptResponseData.getPlaintext();
        dek.setSecretKey(new SecretKeySpec(Base64.decode(plaintext), keyConfig.getAlgorithm()));
    }

    @Override
    public void encryptSecretKey(DataEncryptionKey dek) {
        // Refuses to wrap a second time, so an existing ciphertext is never replaced.
        if (ArrayUtil.isNotEmpty(dek.getEncryptedDataKey())) {
            throw new KeyGeneratorException("已存在密文数据密钥，无需加密");
        }
        EncryptRequest encryptRequest = new EncryptRequest();
        // Wraps under the configured cmkId; the key's encoded bytes go out as Base64, and the
        // returned Base64 blob is decoded and stored.
        encryptRequest.setCmkUuid(kmsConfig.getCmkId());
        encryptRequest.setPlaintext(Base64.encode(dek.getSecretKey().getEncoded()));
        EncryptResponse encryptResponse = defaultKmsClient.httpPost(encryptRequest);
        EncryptResponseData encryptResponseData = encryptResponse.getData();
        String ciphertextBlob = encryptResponseData.getCiphertextBlob();
        dek.setEncryptedDataKey(Base64.decode(ciphertextBlob));
    }
}
