/*
 * Signs an outgoing Hutool HttpRequest in place from an access key and a secret key. It adds a
 * request id header and a timestamp header. It then builds a three-part string from those headers,
 * the sorted query parameters and a SHA-256 hex digest of the body. It signs that string with a
 * key derived by chaining HMAC-SHA256 over the timestamp, access key and date, and puts the
 * signature in an authorization header. The URL and body must be set before calling, because both
 * go into the signature.
 */
package cn.synoza.encryptionsdk.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.net.url.UrlBuilder;
import cn.hutool.core.net.url.UrlQuery;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 天翼云客户端通用封装，处理了天翼云要求的签名规则
 */


public class SynoZaApiSignUtil {

    /**
     * These two header names appear verbatim in the signed string and in the authorization header,
     * so renaming either changes every signature.
     */
    private static final String HEADER_NAME_REQUEST_DATE = "eop-date";
    private static final String HEADER_NAME_REQUEST_ID = "synoza-eop-request-id";
    private static final String HEADER_NAME_EOP_AUTHORIZATION = "Eop-Authorization";
    public static final String HEADER_NAME_CUSTOM_INFO = "customInfo";

    /**
     * 对请求设置签名
     *
     * @param request
     */
    public static void setSign(HttpRequest request, String ak, String sk) {

        // 请求Header设置
        Date date = new Date();
        // Both strings come from one Date, so the timestamp header and the date used in key
        // derivation always describe the same moment.
        String requestTime = DateUtil.format(date, "yyyyMMdd'T'HHmmss'Z'"); // e.g. 20190507T103643Z
        String requestDate = DateUtil.format(date, "yyyyMMdd"); // e.g. 20190507
        String requestId = IdUtil.fastUUID();
        //统一设置ctyun-eop-request-id
        request.header(HEADER_NAME_REQUEST_ID, requestId);
        //统一设置请求时间
        request.header(HEADER_NAME_REQUEST_DATE, requestTime);


        /* 构建待签名字符串 */
        // header部分
        String signOfHeader = Stream.of(HEADER_NAME_REQUEST_ID, HEADER_NAME_REQUEST_DATE)
                .sorted().map(name -> String.format("%s:%s\n", name, request.header(name)))
                .collect(Collectors.joining(""));
        // url参数部分
        UrlBuilder builder = UrlBuilder.ofHttp(request.getUrl(), CharsetUtil.CHARSET_UTF_8);
        UrlQuery query = builder.getQuery();
        Map<CharSequence, CharSequence> queryMap = query.getQueryMap();
        Set<CharSequence> queryKeys = queryMap.keySet();
        // Keys are sorted lexicographically and joined as key=value with ampersands. A URL without
        // a query yields an empty segment.
        String signOfQuery = queryKeys.stream()
                .sorted().map(key -> String.format("%s=%s", key, queryMap.get(key)))
                .collect(Collectors.joining("&"));

        // body部分
        String signOfBody = SecureUtil.sha256().digestHex(request.bodyBytes());
        // 三段拼接
        String signStr = String.format("%s\n%s\n%s", signOfHeader, signOfQuery, signOfBody);


        /* 计算签名 */
        byte[] kTime = SecureUtil.hmacSha256(sk).digest(requestTime);
        // The secret key is the HMAC key over the timestamp, each result then keys the next HMAC
        // over the access key and date, and the final key signs signStr.
        byte[] kAk = SecureUtil.hmacSha256(kTime).digest(ak);
        byte[] kDate = SecureUtil.hmacSha256(kAk).digest(requestDate);
        // false selects standard rather than URL-safe Base64, so the value may contain plus, slash
        // and padding characters.
        String signature = SecureUtil.hmacSha256(kDate).digestBase64(signStr, false);


        /* 设置授权信息 */
        // e.g. synoza-test Headers=eop-date;synoza-eop-request-id Signature=KBVVWkmsdx9qEh8w6mQA1PiPUmhCFNS+23BuuO2fveE=
        String authorization = new StringBuilder()
                .append(ak)
                .append(" Headers=").append(HEADER_NAME_REQUEST_DATE).append(";").append(HEADER_NAME_REQUEST_ID)
                .append(" Signature=").append(signature)
                .toString();
        request.header(HEADER_NAME_EOP_AUTHORIZATION, authorization);
    }


}
