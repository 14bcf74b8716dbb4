/*
 * Holds the AWS key pair and region as a Spring bean; Spring Boot fills each field through its
 * setter, and since nothing checks or defaults them, a getter returns null for any unset setting.
 */
package com.selvizo.yak.deploy.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * AWS credentials and region, bound from the settings aws.ak, aws.sk and aws.region-id.
 */
@Configuration
@ConfigurationProperties(prefix = "aws")
public class AwsBaseConfiguration {

    private String ak;
    private String sk;
    /**
     * Relaxed binding maps the kebab-case key region-id onto this field.
     */
    private String regionId;

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }
}
