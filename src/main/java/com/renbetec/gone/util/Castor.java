/*
 * Each conversion reduces the value to its trimmed toString text and then applies a parser.
 * Numeric parsers throw NumberFormatException on bad text. Boolean.valueOf yields false for any
 * text other than true, in any letter case.
 */
package com.renbetec.gone.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * 将请求参数值转换为指定类型，{@code null} 或空白的值转换为 {@code null}
 */
public abstract class Castor {

    /**
     * The full date-time pattern must come first. SimpleDateFormat.parse ignores trailing text, so
     * the date-only pattern would accept date-time text and drop its time.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static String asString(Object value) {
        // Unlike the other conversions, blank text is returned as is rather than as null.
        return (null == value) ? null : value.toString();
    }

    public static Boolean asBoolean(Object value) {
        return parse(value, Boolean::valueOf);
    }

    public static Integer asInt(Object value) {
        return parse(value, Integer::valueOf);
    }

    public static Long asLong(Object value) {
        return parse(value, Long::valueOf);
    }

    public static Float asFloat(Object value) {
        return parse(value, Float::valueOf);
    }

    public static Double asDouble(Object value) {
        return parse(value, Double::valueOf);
    }

    /**
     * 日期值原样返回，文本按 "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd" 依次解析
     *
     * @param value 值
     * @return 日期
     * @throws IllegalArgumentException 文本不是日期
     */
    public static Date asDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = text(value);
        if (null == s) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is created per attempt, because SimpleDateFormat instances are
                // not thread-safe.
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException ignore) { /* try next format */ }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    private static <T> T parse(Object value, Function<String, T> parser) {
        String s = text(value);
        return (null == s) ? null : parser.apply(s);
    }

    private static String text(Object value) {
        String s = asString(value);
        // hasText is false for null, empty and whitespace-only text.
        return StringUtils.hasText(s) ? s.trim() : null;
    }
}
