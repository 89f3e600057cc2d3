package com.tele.synoza.kms;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * KMS SDK 的替身（stand-in）：KMS 的访问凭证与 endpoint
 */
@Getter
@AllArgsConstructor
public class DefaultProfile {
    private String ak;
    private String sk;
    private String endpoint;
}
