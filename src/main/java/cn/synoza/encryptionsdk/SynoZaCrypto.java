/*
 * Encrypts and decrypts byte arrays and files with the header, cipher handler and key generator
 * held in a CryptoMaterials object, and registers the BouncyCastle provider once when the class
 * loads. encrypt picks or generates a data key, runs the handler, then puts the encrypted key and
 * IV in front of the output. decrypt splits that prefix off again, so each message carries its own
 * key. The file methods read a whole file into memory and pass it through these two methods. The
 * header inside the materials is shared, mutable state that every encrypt call updates.
 */
package cn.synoza.encryptionsdk;

import cn.synoza.encryptionsdk.constant.CryptoAlgorithm;
import cn.synoza.encryptionsdk.exception.CryptoException;
import cn.synoza.encryptionsdk.generator.DataEncryptionKeyGenerator;
import cn.synoza.encryptionsdk.handler.CryptoHandler;
import cn.synoza.encryptionsdk.model.CryptoBody;
import cn.synoza.encryptionsdk.model.CryptoHeader;
import cn.synoza.encryptionsdk.model.CryptoMaterials;
import cn.synoza.encryptionsdk.model.CryptoResult;
import cn.synoza.encryptionsdk.model.DataEncryptionKey;
import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.yaml.YamlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 通用加解密类
 *
 */
@NoArgsConstructor
@AllArgsConstructor
public class SynoZaCrypto {

    static {
        // 添加BouncyCastle提供器
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Read from crypto-config.yaml once per instance, with true when the path is absent; because
     * it is final and initialized, the Lombok all-args constructor takes only cryptoMaterials.
     */
    private final boolean useUniqueDataKeyPerEncrypt = JSONUtil.getByPath(YamlUtil.loadByPath("crypto-config.yaml", JSONObject.class), "synoza.crypto.useUniqueDataKeyPerEncrypt", true);

    /**
     * The Lombok all-args constructor throws NullPointerException if this is null.
     */
    @NonNull
    private CryptoMaterials cryptoMaterials;

    /**
     * 加密数据
     *
     * @param plainText 明文数据
     * @return 加密结果
     */
    public CryptoResult encrypt(byte[] plainText) {
        // All three objects come from the same materials, so every call on this instance shares
        // one header.
        CryptoHeader cryptoHeader = cryptoMaterials.getCryptoHeader();
        CryptoHandler cryptoHandler = cryptoMaterials.getCryptoHandler();
        DataEncryptionKeyGenerator keyGenerator  = cryptoMaterials.getKeyGenerator();

        // 一次加密使用一个密钥
        if (useUniqueDataKeyPerEncrypt) {
            // Clearing the key makes orElseGet below generate a fresh one; when the flag is false,
            // the first call generates a key and later calls reuse the one stored at the end of
            // the previous call.
            cryptoHeader.setEncryptionKey(null);
        }
        DataEncryptionKey dek = Optional.ofNullable(cryptoHeader.getEncryptionKey())
                .orElseGet(keyGenerator::generateKey);

        // The secret key is read only between toBeAvailable and cleanPlainKey, so doEncrypt must
        // stay between these two calls.
        keyGenerator.toBeAvailable(dek);

        // 执行加密
        byte[] ciphertext = cryptoHandler.doEncrypt(
                plainText,
                dek.getSecretKey(),
                cryptoHeader
        );

        // 加密后清理明文密钥
        keyGenerator.cleanPlainKey(dek);

        // The key is stored back in the shared header because the next encrypt reads it from there.
        cryptoHeader.setEncryptionKey(dek);
        // 密文前附加密数据密钥（长度 + 内容）与 IV，解密时由密文本身还原，不依赖共享的加密头
        byte[] encryptedDataKey = dek.getEncryptedDataKey();
        // The IV is read after doEncrypt, so the IV written is the one in the header once the
        // handler returns.
        byte[] cipherIv = cryptoHeader.getCipherIv();
        // Layout is a 4-byte key length, the key, the IV, then the ciphertext; for example a
        // 32-byte encrypted key, a 16-byte IV and 16 bytes of ciphertext give 4 + 32 + 16 + 16 =
        // 68 bytes.
        byte[] message = ByteBuffer.allocate(Integer.BYTES + encryptedDataKey.length + cipherIv.length + ciphertext.length)
                .putInt(encryptedDataKey.length).put(encryptedDataKey).put(cipherIv).put(ciphertext).array();
        // 封装结果
        CryptoBody cryptoBody = CryptoBody.builder()
                .cipherText(message)
                .build();

        // The header passed here is the object held in cryptoMaterials, which later encrypt calls
        // change.
        return CryptoResult.builder()
                .cryptoBody(cryptoBody)
                .cryptoHeader(cryptoHeader)
                .build();
    }

    /**
     * 解密数据
     *
     * @param cipherText 密文数据
     * @return 解密结果
     */
    public byte[] decrypt(byte[] cipherText) {
        // 获取保存的加密上下文（算法与加密上下文需确保与加密时完全一致）
        DataEncryptionKeyGenerator keyGenerator  = cryptoMaterials.getKeyGenerator();
        CryptoHeader cryptoHeader = cryptoMaterials.getCryptoHeader();
        CryptoHandler cryptoHandler = cryptoMaterials.getCryptoHandler();
        // 加密数据密钥与 IV 取自密文本身（见 encrypt），故任一次加密的密文都可解密
        ByteBuffer buffer = ByteBuffer.wrap(cipherText);
        // A message shorter than its stated parts makes ByteBuffer throw, and a negative length
        // prefix fails when the array is created.
        byte[] encryptedDataKey = new byte[buffer.getInt()];
        // The IV length comes from this instance's algorithm, not from the message, so it must
        // match the algorithm used to encrypt.
        byte[] cipherIv = new byte[cryptoHeader.getAlgorithm().getIvLen()];
        buffer.get(encryptedDataKey).get(cipherIv);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // Only the encrypted key bytes are set here; the secret key is read after toBeAvailable on
        // the next step.
        DataEncryptionKey dek = DataEncryptionKey.builder().encryptedDataKey(encryptedDataKey).build();

        // toBuilder builds a new header carrying the message's IV, so the shared header's IV is
        // left unchanged by decryption.
        keyGenerator.toBeAvailable(dek);
        // 执行解密
        byte[] decrypt = cryptoHandler.doDecrypt(
                data,
                dek.getSecretKey(),
                cryptoHeader.toBuilder().cipherIv(cipherIv).build()
        );
        // 解密后清理明文密钥
        keyGenerator.cleanPlainKey(dek);

        return decrypt;
    }

    /**
     * 提供文件加密功能
     *
     * @param inputFile  要加密的文件
     * @param outputFile 加密后的文件保存路径
     */
    public void encryptFile(File inputFile, File outputFile) {
        // Any failure, including a missing input file, is rethrown as CryptoException with the
        // cause attached.
        try {
            // 读取输入文件内容
            try (FileInputStream inputStream = new FileInputStream(inputFile);
                 // 写入到加密后的文件
                 FileOutputStream outputStream = new FileOutputStream(outputFile)
            ) {
                // The whole file is gathered in 1024-byte reads into memory before encryption, so
                // its size is bounded by the heap.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                // 将读取的文件内容转换为字节数组
                byte[] fileData = baos.toByteArray();
                // Only the body is written; the header is not saved, since the body already
                // carries the key and IV.
                byte[] cipherText = encrypt(fileData).getCryptoBody().getCipherText();

                // The ciphertext carries the encrypted data key and IV, so decryptFile works in
                // any instance with the same algorithm, context and key settings.
                outputStream.write(cipherText);
            }
        } catch (Exception e) {
            throw new CryptoException("加密文件内容出错", e);
        }
    }

    /**
     * 解密文件内容
     *
     * @param inputFile  要解密的文件
     * @param outputFile 解密后的文件保存路径
     */
    public void decryptFile(File inputFile, File outputFile) {
        // Opening the output stream empties any existing output file even if decryption then
        // fails.
        try {
            // 读取输入文件内容
            try (FileInputStream inputStream = new FileInputStream(inputFile);
                 // 写入到解密后的文件
                 FileOutputStream outputStream = new FileOutputStream(outputFile)
            ) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                // 将读取的文件内容转换为字节数组
                byte[] encryptedData = baos.toByteArray();
                // decrypt reads the length-prefixed key and IV that encryptFile wrote.
                byte[] decrypt = decrypt(encryptedData);
                outputStream.write(decrypt);
            }
        } catch (Exception e) {
            throw new CryptoException("解密文件内容出错", e);
        }
    }

    /**
     * Demonstrates a round trip on a string and then on a file, using SM4 in CBC mode.
     */
    public static void main(String[] args) {
        Map<String, String> encryptionContext = new HashMap<>();
        encryptionContext.put("name", "example-user");
        SynoZaCrypto synozaCrypto = new SynoZaCrypto(new CryptoMaterials(CryptoAlgorithm.SM4_CBC_PKCS5_128, encryptionContext));
        CryptoResult cryptoResult = synozaCrypto.encrypt("Hello, World!".getBytes());
        byte[] cipherText = cryptoResult.getCryptoBody().getCipherText();
        System.out.println(Base64.getEncoder().encodeToString(cipherText));
        byte[] decrypt = synozaCrypto.decrypt(cipherText);
        System.out.println(new String(decrypt));

        // 文件加密
        File inputFile = new File("input.txt");
        // This appends, so each run adds another copy of the text to input.txt and encrypts the
        // whole file.
        FileUtil.appendUtf8String("Hello, World!", inputFile);
        File outputFile = new File("output.txt.enc");
        File decryptedFile = new File("output.txt");

        synozaCrypto.encryptFile(inputFile, outputFile);
        // This decrypts with the key and IV stored in output.txt.enc.
        synozaCrypto.decryptFile(outputFile, decryptedFile);
    }

}
