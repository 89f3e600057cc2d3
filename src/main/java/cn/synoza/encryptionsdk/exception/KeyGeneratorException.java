/*
 * Unchecked exception for key generation and key wrapping failures, raised either with a message
 * alone or with the underlying cause.
 */
package cn.synoza.encryptionsdk.exception;

/**
 * @className KeyGeneratorException
 * @description 密钥生成异常
 */
public class KeyGeneratorException extends RuntimeException {

    public KeyGeneratorException(String message, Exception e) {
        super(message, e);
    }

    public KeyGeneratorException(String message) {
        super(message);
    }
}
