/*
 * Names the two sources a master key (CMK) can come from, each paired with the same text as its
 * name.
 */
package cn.synoza.encryptionsdk.constant;

/**
 * 密码提供者，CMK可使用方式
 */
public enum KeyProvider {
    //CMK从本地已配置秘钥中获取
    LOCAL_CMK("LOCAL_CMK"),
    //CMK存于KMS中，需相关密钥信息配置后使用
    KMS_CMK("KMS_CMK");
    private final String provider;

    public String getProvider() {
        return provider;
    }

    KeyProvider(String provider) {
        this.provider = provider;
    }
}
