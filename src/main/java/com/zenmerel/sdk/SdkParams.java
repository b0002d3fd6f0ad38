/*
 * Static store of configuration strings that EventReporter reads into each report body and its
 * URL. Every field is null until its setter runs; getters return the last value set, and a null
 * value joined into the URL shows as the text null.
 */
package com.zenmerel.sdk;

public class SdkParams {
    private static String channel;
    private static String gid;
    private static String projCode;
    private static String region;
    /**
     * EventReporter appends a query string starting with ? directly to this value.
     */
    private static String baseUrl;
    private static String sdkVersion;

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        SdkParams.channel = channel;
    }

    public static String getGid() {
        return SdkParams.gid;
    }

    public static void setGid(String gid) {
        SdkParams.gid = gid;
    }

    public static String getProjCode() {
        return SdkParams.projCode;
    }

    public static void setProjCode(String projCode) {
        SdkParams.projCode = projCode;
    }

    public static String getRegion() {
        return SdkParams.region;
    }

    public static void setRegion(String region) {
        SdkParams.region = region;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        SdkParams.baseUrl = baseUrl;
    }

    public static String getSdkVersion() {
        return SdkParams.sdkVersion;
    }

    public static void setSdkVersion(String sdkVersion) {
        SdkParams.sdkVersion = sdkVersion;
    }
}
