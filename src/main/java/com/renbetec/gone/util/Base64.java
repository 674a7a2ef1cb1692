package com.renbetec.gone.util;

/**
 * Base64 编码，URL 安全的编码结果可以作为 URL 路径中的一段
 */
public abstract class Base64 {

    /**
     * 使用 URL 安全的字母表编码
     *
     * @param bytes 原始数据
     * @return 编码后的字符串
     */
    public static String encodeToUrlSafeString(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().encodeToString(bytes);
    }

    /**
     * 解码
     *
     * @param text    编码后的字符串
     * @param urlSafe 是否为 URL 安全的字母表
     * @return 原始数据
     */
    public static byte[] decode(String text, boolean urlSafe) {
        return (urlSafe ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(text);
    }
}
