package com.renbetec.gone.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具，hasText、hasLength 等继承自 Spring 的 {@link org.springframework.util.StringUtils}
 */
public abstract class StringUtils extends org.springframework.util.StringUtils {

    /**
     * 去除每个值两端的空白，并丢弃 {@code null} 和空白的值
     *
     * @param values 值数组，可为 {@code null}
     * @return 清理后的数组，不会为 {@code null}
     */
    public static String[] clean(String[] values) {
        List<String> cleaned = new ArrayList<>();
        if (null != values) {
            for (String value : values) {
                if (hasText(value)) {
                    cleaned.add(value.trim());
                }
            }
        }
        return cleaned.toArray(new String[0]);
    }

    /**
     * 将驼峰名称转换为下划线名称，如 "createdDate" 转换为 "created_date"
     *
     * @param camelCase 驼峰名称
     * @param lowerCase {@code true} 转换为小写，否则转换为大写
     * @return 下划线名称
     */
    public static String camelCaseToUnderscore(String camelCase, boolean lowerCase) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                buffer.append('_');
            }
            buffer.append(lowerCase ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return buffer.toString();
    }
}
