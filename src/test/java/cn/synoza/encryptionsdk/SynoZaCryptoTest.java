package cn.synoza.encryptionsdk;

import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;
import cn.synoza.encryptionsdk.exception.CryptoException;
import cn.synoza.encryptionsdk.model.CryptoMaterials;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SynoZaCryptoTest {
    /**
     * 32 字节，满足 CBC NoPadding 的整块要求
     */
    private static final byte[] PLAIN = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

    @Test
    void encryptThenDecryptForEveryAlgorithm() {
        for (CryptoAlgorithm algorithm : CryptoAlgorithm.values()) {
            SynoZaCrypto crypto = new SynoZaCrypto(new CryptoMaterials(algorithm, Collections.singletonMap("name", "u")));
            byte[] cipherText = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();
            assertArrayEquals(PLAIN, crypto.decrypt(cipherText), algorithm.name());
        }
    }

    @Test
    void encryptFileThenDecryptFile(@TempDir Path dir) {
        File input = FileUtil.writeBytes(PLAIN, dir.resolve("in.txt").toFile());
        File encrypted = dir.resolve("in.txt.enc").toFile();
        File output = dir.resolve("out.txt").toFile();
        SynoZaCrypto crypto = new SynoZaCrypto(new CryptoMaterials(CryptoAlgorithm.SM4_CBC_PKCS5_128));
        crypto.encryptFile(input, encrypted);
        crypto.decryptFile(encrypted, output);
        assertArrayEquals(PLAIN, FileUtil.readBytes(output));
    }

    @Test
    void demoMainDecryptsTheFileItEncrypted() {
        SynoZaCrypto.main(new String[0]);
        assertArrayEquals(FileUtil.readBytes(new File("input.txt")), FileUtil.readBytes(new File("output.txt")));
    }

    @Test
    void gcmRejectsOtherContextAndAlteredCiphertext() {
        CryptoMaterials materials = new CryptoMaterials(CryptoAlgorithm.AES_GCM_NOPADDING_256, Collections.singletonMap("name", "a"));
        SynoZaCrypto crypto = new SynoZaCrypto(materials);
        byte[] cipherText = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();

        materials.getCryptoHeader().setEncryptionContext(Collections.singletonMap("name", "b"));
        assertThrows(CryptoException.class, () -> crypto.decrypt(cipherText));

        materials.getCryptoHeader().setEncryptionContext(Collections.singletonMap("name", "a"));
        byte[] altered = cipherText.clone();
        altered[0] ^= 1;
        assertThrows(CryptoException.class, () -> crypto.decrypt(altered));
        assertArrayEquals(PLAIN, crypto.decrypt(cipherText));
    }

    @Test
    void eachEncryptTakesANewKey() {
        SynoZaCrypto crypto = new SynoZaCrypto(new CryptoMaterials(CryptoAlgorithm.SM4_GCM_NOPADDING_128));
        byte[] first = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();
        byte[] second = crypto.encrypt(PLAIN).getCryptoBody().getCipherText();
        assertArrayEquals(PLAIN, crypto.decrypt(second));
        assertThrows(CryptoException.class, () -> crypto.decrypt(first));
    }
}
