package com.tele.synoza.kms;

import cn.synoza.encryptionsdk.config.SynoZaKmsConfig;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.net.url.UrlQuery;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.yaml.YamlUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KMS 服务的替身（stand-in），仅供本地演示与测试：按 crypto-config.yaml 中 synoza.crypto.kms 的 ak、sk、
 * endpoint 端口和 cmkId 启动，校验 SynoZaApiSignUtil 的签名，用启动时随机生成的主密钥（AES/GCM）加解密；
 * 主密钥与数据密钥只存于内存，重启即失效
 */
public class StandInKmsServer {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final SynoZaKmsConfig kmsConfig = JSONUtil.getByPath(YamlUtil.loadByPath("crypto-config.yaml", JSONObject.class), "synoza.crypto.kms", new SynoZaKmsConfig());
    private final SecretKey masterKey = new SecretKeySpec(randomBytes(32), "AES");
    /**
     * dataKeyId -> Base64 密文数据密钥
     */
    private final Map<String, String> dataKeys = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start();
        System.out.println("Stand-in KMS listening on " + server.getAddress());
    }

    /**
     * 在配置的 endpoint 上启动，调用方以 stop(0) 停止
     */
    public static HttpServer start() throws IOException {
        StandInKmsServer kms = new StandInKmsServer();
        URI endpoint = URI.create(kms.kmsConfig.getEndpoint());
        HttpServer server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        server.createContext("/", kms::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = IoUtil.readBytes(exchange.getRequestBody());
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (verifySign(exchange.getRequestHeaders(), exchange.getRequestURI().getRawQuery(), body)) {
                answer.set("data", answer(exchange.getRequestURI().getPath(), JSONUtil.parseObj(StrUtil.utf8Str(body))));
            } else {
                status = 401;
                answer.set("message", "签名校验失败");
            }
        } catch (Exception e) {
            status = 400;
            answer.set("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * 按 Eop-Authorization（"ak Headers=a;b Signature=..."）中列出的顺序重建待签名字符串并比对签名
     */
    private boolean verifySign(Headers headers, String rawQuery, byte[] body) {
        String[] authorization = StrUtil.nullToEmpty(headers.getFirst("Eop-Authorization")).split(" ");
        if (authorization.length != 3 || !authorization[0].equals(kmsConfig.getAk())) {
            return false;
        }
        String signOfHeader = Arrays.stream(StrUtil.removePrefix(authorization[1], "Headers=").split(";"))
                .map(name -> String.format("%s:%s\n", name, headers.getFirst(name)))
                .collect(Collectors.joining(""));
        Map<CharSequence, CharSequence> queryMap = UrlQuery.of(rawQuery, CharsetUtil.CHARSET_UTF_8).getQueryMap();
        String signOfQuery = queryMap.keySet().stream().map(String::valueOf)
                .sorted().map(key -> String.format("%s=%s", key, queryMap.get(key)))
                .collect(Collectors.joining("&"));
        String signStr = String.format("%s\n%s\n%s", signOfHeader, signOfQuery, SecureUtil.sha256().digestHex(body));

        String requestTime = headers.getFirst("eop-date");
        byte[] kTime = SecureUtil.hmacSha256(kmsConfig.getSk()).digest(requestTime);
        byte[] kAk = SecureUtil.hmacSha256(kTime).digest(kmsConfig.getAk());
        byte[] kDate = SecureUtil.hmacSha256(kAk).digest(StrUtil.sub(requestTime, 0, 8));
        String signature = SecureUtil.hmacSha256(kDate).digestBase64(signStr, false);
        return signature.equals(StrUtil.removePrefix(authorization[2], "Signature="));
    }

    private JSONObject answer(String path, JSONObject request) throws GeneralSecurityException {
        switch (path) {
            case "/generateDataKey": {
                checkCmk(request.getStr("cmkUuid"));
                byte[] dataKey = randomBytes(request.getInt("numberOfBytes"));
                String ciphertextBlob = Base64.encode(crypt(Cipher.ENCRYPT_MODE, dataKey));
                String dataKeyId = IdUtil.fastSimpleUUID();
                dataKeys.put(dataKeyId, ciphertextBlob);
                System.out.println("New dataKeyId: " + dataKeyId);
                return new JSONObject().set("plaintext", Base64.encode(dataKey))
                        .set("ciphertextBlob", ciphertextBlob).set("dataKeyId", dataKeyId);
            }
            case "/getDataKey": {
                String dataKeyId = request.getStr("dataKeyId");
                String ciphertext = dataKeys.get(StrUtil.nullToEmpty(dataKeyId));
                if (ciphertext == null) {
                    throw new IllegalArgumentException("未知的 dataKeyId: " + dataKeyId);
                }
                return new JSONObject().set("dataKeyId", dataKeyId).set("ciphertext", ciphertext);
            }
            case "/encrypt":
                checkCmk(request.getStr("cmkUuid"));
                return new JSONObject().set("ciphertextBlob",
                        Base64.encode(crypt(Cipher.ENCRYPT_MODE, Base64.decode(request.getStr("plaintext")))));
            case "/decrypt":
                return new JSONObject().set("plaintext",
                        Base64.encode(crypt(Cipher.DECRYPT_MODE, Base64.decode(request.getStr("ciphertextBlob")))));
            default:
                throw new IllegalArgumentException("未知的接口: " + path);
        }
    }

    private void checkCmk(String cmkUuid) {
        if (!kmsConfig.getCmkId().equals(cmkUuid)) {
            throw new IllegalArgumentException("未知的 cmk: " + cmkUuid);
        }
    }

    /**
     * 密文为 12 字节 IV 加 GCM 密文
     */
    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = randomBytes(12);
            cipher.init(mode, masterKey, new GCMParameterSpec(128, iv));
            return ArrayUtil.addAll(iv, cipher.doFinal(data));
        }
        cipher.init(mode, masterKey, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }
}
