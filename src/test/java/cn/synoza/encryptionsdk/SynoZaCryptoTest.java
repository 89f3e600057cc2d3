/*
 * Tests SynoZaCrypto round trips for every CryptoAlgorithm, between two instances through files,
 * and through the demo main. Two tests keep a reference to the CryptoMaterials they pass in and
 * then change or read its CryptoHeader, so they rely on the instance using that same header object
 * when it encrypts and decrypts.
 */
package cn.synoza.encryptionsdk;

import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;
import cn.synoza.encryptionsdk.exception.CryptoException;
import cn.synoza.encryptionsdk.model.CryptoMaterials;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SynoZaCryptoTest {
    /**
     * 32 字节，满足 CBC NoPadding 的整块要求
     */
    private static final byte[] PLAIN = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

    @Test
    void encryptThenDecryptForEveryAlgorithm() {
        // Looping over values() also covers any constant added to CryptoAlgorithm, and the
        // algorithm name is passed as the assertion message so a failure names the constant.
        for (CryptoAlgorithm algorithm : CryptoAlgorithm.values()) {
            SynoZaCrypto crypto = new SynoZaCrypto(new CryptoMaterials(algorithm, Collections.singletonMap("name", "u")));
            byte[] cipherText = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();
            assertArrayEquals(PLAIN, crypto.decrypt(cipherText), algorithm.name());
        }
    }

    @Test
    void encryptFileThenDecryptFileInAnotherInstance(@TempDir Path dir) {
        File input = FileUtil.writeBytes(PLAIN, dir.resolve("in.txt").toFile());
        File encrypted = dir.resolve("in.txt.enc").toFile();
        File output = dir.resolve("out.txt").toFile();
        // Separate instances with separate materials make this pass only if decryptFile can
        // recover the key without the state of the encrypting instance.
        new SynoZaCrypto(new CryptoMaterials(CryptoAlgorithm.SM4_CBC_PKCS5_128)).encryptFile(input, encrypted);
        new SynoZaCrypto(new CryptoMaterials(CryptoAlgorithm.SM4_CBC_PKCS5_128)).decryptFile(encrypted, output);
        assertArrayEquals(PLAIN, FileUtil.readBytes(output));
    }

    @Test
    void demoMainDecryptsTheFileItEncrypted() {
        SynoZaCrypto.main(new String[0]);
        // Both files resolve against the working directory, not a temp dir, so this test depends
        // on where the tests run and on main leaving both files there.
        assertArrayEquals(FileUtil.readBytes(new File("input.txt")), FileUtil.readBytes(new File("output.txt")));
    }

    @Test
    void gcmRejectsOtherContextAndAlteredCiphertext() {
        CryptoMaterials materials = new CryptoMaterials(CryptoAlgorithm.AES_GCM_NOPADDING_256, Collections.singletonMap("name", "a"));
        SynoZaCrypto crypto = new SynoZaCrypto(materials);
        byte[] cipherText = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();

        // This is the same header object the instance holds, so decrypt is expected to see the new
        // context and reject the cipher text with CryptoException.
        materials.getCryptoHeader().setEncryptionContext(Collections.singletonMap("name", "b"));
        assertThrows(CryptoException.class, () -> crypto.decrypt(cipherText));

        materials.getCryptoHeader().setEncryptionContext(Collections.singletonMap("name", "a"));
        byte[] altered = cipherText.clone();
        // Flipping one bit of the last byte must make decrypt throw rather than return altered
        // data.
        altered[altered.length - 1] ^= 1;
        assertThrows(CryptoException.class, () -> crypto.decrypt(altered));
        // With the context restored, the unaltered cipher text still decrypts, which shows the
        // earlier failures came from the two changes alone.
        assertArrayEquals(PLAIN, crypto.decrypt(cipherText));
    }

    @Test
    void eachEncryptTakesANewKeyAndEveryCiphertextDecrypts() {
        CryptoMaterials materials = new CryptoMaterials(CryptoAlgorithm.SM4_GCM_NOPADDING_128);
        SynoZaCrypto crypto = new SynoZaCrypto(materials);
        byte[] first = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();
        DataEncryptionKey firstKey = materials.getCryptoHeader().getEncryptionKey();
        byte[] second = crypto.encrypt("second".getBytes(StandardCharsets.UTF_8)).getCryptoBody().getCipherText();
        // assertNotSame checks identity, so this shows that encrypt stored a new key object in the
        // header, not that the key bytes differ.
        assertNotSame(firstKey, materials.getCryptoHeader().getEncryptionKey());
        // The first cipher text must still decrypt after the header's key has been replaced.
        assertArrayEquals(PLAIN, crypto.decrypt(first));
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), crypto.decrypt(second));
    }
}
