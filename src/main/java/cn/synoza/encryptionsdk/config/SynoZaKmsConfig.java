/*
 * Holds access keys, endpoint, master key id and data key id for a key service; Lombok generates
 * accessors.
 */
package cn.synoza.encryptionsdk.config;

import lombok.Data;

@Data
public class SynoZaKmsConfig {
    /**
     * AK
     */
    private String ak;
    /**
     * SK
     */
    private String sk;
    /**
     * 目标区域的 endpoint
     */
    private String endpoint;
    /**
     * 密钥id
     */
    private String cmkId;

    /**
     * 数据密钥id
     */
    private String dekId;

}
