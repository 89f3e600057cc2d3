/*
 * Checks the failure paths of DefaultDataEncryptionKeyGenerator. toBeAvailable on an empty
 * DataEncryptionKey, a second encryptSecretKey on the same key, and construction with an unknown
 * algorithm name are each expected to throw KeyGeneratorException.
 */
package cn.synoza.encryptionsdk.generator;

import cn.synoza.encryptionsdk.exception.KeyGeneratorException;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.synoza.encryptionsdk.model.KeyConfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class DataEncryptionKeyGeneratorTest {

    @Test
    void refusesUnusableOrAlreadyEncryptedKeys() {
        DataEncryptionKeyGenerator generator =
                new DefaultDataEncryptionKeyGenerator(KeyConfig.builder().algorithm("AES").keySize(128).build());
        assertThrows(KeyGeneratorException.class, () -> generator.toBeAvailable(DataEncryptionKey.builder().build()));

        DataEncryptionKey dek = generator.generateKey();
        // The first encryptSecretKey call must succeed; only the repeat on the same dek is
        // expected to fail.
        generator.encryptSecretKey(dek);
        assertThrows(KeyGeneratorException.class, () -> generator.encryptSecretKey(dek));
    }

    @Test
    void unknownAlgorithmIsAKeyGeneratorException() {
        KeyConfig config = KeyConfig.builder().algorithm("NO-SUCH-ALGORITHM").keySize(128).build();
        // The exception is expected from the constructor itself, not on first use.
        assertThrows(KeyGeneratorException.class, () -> new DefaultDataEncryptionKeyGenerator(config));
    }
}
