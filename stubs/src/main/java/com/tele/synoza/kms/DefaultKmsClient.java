package com.tele.synoza.kms;

import cn.synoza.encryptionsdk.util.SynoZaApiSignUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.tele.synoza.kms.model.DecryptRequest;
import com.tele.synoza.kms.model.EncryptRequest;
import com.tele.synoza.kms.model.GenerateDataKeyRequest;
import com.tele.synoza.kms.model.GetDataKeyRequest;
import com.tele.synoza.kms.response.DecryptResponse;
import com.tele.synoza.kms.response.EncryptResponse;
import com.tele.synoza.kms.response.GenerateDataKeyResponse;
import com.tele.synoza.kms.response.GetDataKeyResponse;

import lombok.AllArgsConstructor;

/**
 * KMS SDK 的替身（stand-in）：把请求以 JSON POST 到 endpoint 上对应的路径，用 SynoZaApiSignUtil 签名，
 * 应答不成功时抛出 IllegalStateException
 */
@AllArgsConstructor
public class DefaultKmsClient {
    private final DefaultProfile profile;

    public GenerateDataKeyResponse httpPost(GenerateDataKeyRequest request) {
        return post("/generateDataKey", request, GenerateDataKeyResponse.class);
    }

    public GetDataKeyResponse httpPost(GetDataKeyRequest request) {
        return post("/getDataKey", request, GetDataKeyResponse.class);
    }

    public EncryptResponse httpPost(EncryptRequest request) {
        return post("/encrypt", request, EncryptResponse.class);
    }

    public DecryptResponse httpPost(DecryptRequest request) {
        return post("/decrypt", request, DecryptResponse.class);
    }

    private <T> T post(String path, Object request, Class<T> responseType) {
        HttpRequest httpRequest = HttpRequest.post(profile.getEndpoint() + path).body(JSONUtil.toJsonStr(request));
        SynoZaApiSignUtil.setSign(httpRequest, profile.getAk(), profile.getSk());
        try (HttpResponse response = httpRequest.execute()) {
            if (!response.isOk()) {
                throw new IllegalStateException("KMS 请求失败 " + path + ": " + response.getStatus() + " " + response.body());
            }
            return JSONUtil.toBean(response.body(), responseType);
        }
    }
}
