/*
 * Unchecked exception for failed encryption or decryption, always carrying the causing exception.
 */
package cn.synoza.encryptionsdk.exception;

/**
 * @className CryptoException
 * @description 加解密操作异常
 */
public class CryptoException extends RuntimeException {

    public CryptoException(String message, Exception e) {
        super(message, e);
    }
}
