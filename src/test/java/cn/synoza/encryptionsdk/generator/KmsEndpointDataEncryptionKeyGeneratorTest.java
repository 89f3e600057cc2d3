/*
 * Runs KmsEndpointDataEncryptionKeyGenerator against the local KMS HTTP server returned by
 * StandInKmsServer.start, which binds to the endpoint named in crypto-config.yaml. Both tests
 * therefore need that port free and the generator set up for the same endpoint and credentials.
 */
package cn.synoza.encryptionsdk.generator;

import cn.synoza.encryptionsdk.SynoZaCrypto;
import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;
import cn.synoza.encryptionsdk.handler.CryptoHandler;
import cn.synoza.encryptionsdk.model.CryptoHeader;
import cn.synoza.encryptionsdk.model.CryptoMaterials;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.synoza.encryptionsdk.model.KeyConfig;

import com.sun.net.httpserver.HttpServer;
import com.tele.synoza.kms.StandInKmsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * 经配置的 endpoint 上的 KMS 替身
 */
class KmsEndpointDataEncryptionKeyGeneratorTest {
    private static HttpServer kms;

    @BeforeAll
    static void startKms() throws IOException {
        kms = StandInKmsServer.start();
    }

    @AfterAll
    static void stopKms() {
        // stop(0) closes at once without waiting for exchanges in progress, which frees the port
        // for a later run.
        kms.stop(0);
    }

    private static KmsEndpointDataEncryptionKeyGenerator generator() {
        // Each call builds a fresh generator for 256-bit AES keys, the key size named by the
        // AES_GCM_NOPADDING_256 header in the first test.
        return new KmsEndpointDataEncryptionKeyGenerator(KeyConfig.builder().algorithm("AES").keySize(256).build());
    }

    @Test
    void encryptThenDecryptThroughKms() {
        CryptoHeader header = CryptoHeader.builder().algorithm(CryptoAlgorithm.AES_GCM_NOPADDING_256).build();
        SynoZaCrypto crypto = new SynoZaCrypto(new CryptoMaterials(header, generator(), new CryptoHandler()));
        // Passing two texts through one instance also checks a second round trip, and the second
        // text is multi-byte UTF-8.
        for (String text : new String[]{"Hello, World!", "第二段明文"}) {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(plain, crypto.decrypt(crypto.encrypt(plain).getCryptoBody().getCipherText()));
        }
    }

    @Test
    void encryptSecretKeyThenDecryptSecretKey() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        DataEncryptionKey dek = DataEncryptionKey.builder().secretKey(key).build();
        KmsEndpointDataEncryptionKeyGenerator generator = generator();
        generator.encryptSecretKey(dek);
        // With the key cleared, the assertion holds only if decryptSecretKey restores the key
        // without the original SecretKey object.
        dek.setSecretKey(null);
        generator.decryptSecretKey(dek);
        // Compares the encoded key bytes, not the key objects.
        assertArrayEquals(key.getEncoded(), dek.getSecretKey().getEncoded());
    }
}
