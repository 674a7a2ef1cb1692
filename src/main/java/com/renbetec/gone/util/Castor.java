package com.renbetec.gone.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 将请求参数值转换为指定类型，{@code null} 或空白的值转换为 {@code null}
 */
public abstract class Castor {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static String asString(Object value) {
        return (null == value) ? null : value.toString();
    }

    public static Boolean asBoolean(Object value) {
        String s = text(value);
        return (null == s) ? null : Boolean.valueOf(s);
    }

    public static Integer asInt(Object value) {
        String s = text(value);
        return (null == s) ? null : Integer.valueOf(s);
    }

    public static Long asLong(Object value) {
        String s = text(value);
        return (null == s) ? null : Long.valueOf(s);
    }

    public static Float asFloat(Object value) {
        String s = text(value);
        return (null == s) ? null : Float.valueOf(s);
    }

    public static Double asDouble(Object value) {
        String s = text(value);
        return (null == s) ? null : Double.valueOf(s);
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
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException ignore) { /* try next format */ }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    private static String text(Object value) {
        String s = asString(value);
        return StringUtils.hasText(s) ? s.trim() : null;
    }
}
