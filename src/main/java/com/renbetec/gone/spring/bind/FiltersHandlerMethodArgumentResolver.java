/*
 * Builds a Filters argument for controller methods from request parameters. Each parameter whose
 * name starts with the prefix plus any @Qualifier value is stripped of that prefix, then of a
 * trailing type letter and a trailing two-letter operator. Parameters with no values are dropped
 * unless the operator is NU or NN. The remaining name is checked against the deny and allow lists
 * of a FiltersConfig found on the parameter or its method, then renamed through the transform
 * entries, and its values are converted by ensureType before being added.
 */
package com.renbetec.gone.spring.bind;

import com.renbetec.gone.spring.bind.domain.Filters;
import com.renbetec.gone.spring.bind.domain.Filters.Operator;
import com.renbetec.gone.util.Castor;
import com.renbetec.gone.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * A resolver for {@link Filters} arguments built from request parameters.
 * <p>
 * Parameters are named {@code search_<qualifier><name>[_<operator>][_<type>]}, where the optional
 * operator has two letters and the optional type is one {@link FieldType} letter. Names may be
 * restricted and remapped by the {@link FiltersConfig} annotation.
 * 
 * @see FiltersConfig
 * @see FieldType
 */
public class FiltersHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private static final String DEFAULT_QUALIFIER_DELIMITER = "_";

    private static final String DEFAULT_FILTER_PREFIX = "search_";

    private static final char DEFAULT_EXPRESSION_DELIMITER = '_';

    private static final String DEFAULT_PARAMETER_MAPPING_DELIMITER = ":";

    public enum FieldType {

        B, I, L, F, N, S, D; // S is default

        /**
         * Matches case-insensitively, so "n" and "N" both give N; an unknown letter or any other
         * failure gives null, which keeps the letter in the keyword name.
         */
        public static FieldType forName(String name) {

            try {
                return valueOf(name.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static final Operator DEFAULT_FALLBACK_SEARCH_OPERATOR = Operator.EQ;

    private static final FieldType DEFAULT_FALLBACK_SEARCH_TYPE = FieldType.S;

    private String qualifierDelimiter = DEFAULT_QUALIFIER_DELIMITER;

    private String filterPrefix = DEFAULT_FILTER_PREFIX;

    private char expressionDelimiter = DEFAULT_EXPRESSION_DELIMITER;

    private String parameterTransformDelimiter = DEFAULT_PARAMETER_MAPPING_DELIMITER;

    private Operator fallbackOperator = DEFAULT_FALLBACK_SEARCH_OPERATOR;

    private FieldType fallbackFieldType = DEFAULT_FALLBACK_SEARCH_TYPE;

    public boolean supportsParameter(MethodParameter parameter) {

        return Filters.class.equals(parameter.getParameterType());
    }

    public Filters resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) throws Exception {

        FiltersConfig settings = getSearchKeywordSetting(parameter);
        Map<String, String[]> paramMap = webRequest.getParameterMap();
        // The qualifier value is appended directly, so @Qualifier("u") reads parameters starting
        // with "search_u".
        String prefix = this.filterPrefix + getQualifierPrefix(parameter);

        // All four settings stay null when neither the parameter nor its method carries
        // FiltersConfig, which turns off every later check and mapping.
        List<String> allowList = (settings != null) ? Lists.newArrayList(settings.allow()) : null;
        List<String> denyList = (settings != null) ? Lists.newArrayList(settings.deny()) : null;
        Map<String, String> transformMap = (settings != null) ? parseParameterMapping(settings.transform()) : null;
        String[] dateFormats = (settings != null) ? settings.dateFormats() : null;

        Filters filters = Filters.create();
        int prefixLen = prefix.length();
        for (Map.Entry<String, String[]> param : paramMap.entrySet()) {
            String name = param.getKey();
            String[] values = StringUtils.clean(param.getValue());
            StringBuilder expr;

            // Names no longer than the prefix, names with another prefix and names containing
            // whitespace are skipped.
            if (name.length() < prefixLen + 1 || !name.startsWith(prefix) || name.matches(".*\\s+.*")) {
                continue;
            }

            // extract expr
            expr = new StringBuilder(name);
            expr.delete(0, prefixLen);
            FieldType fieldType = null;
            Operator operator = null;
            int length = expr.length();
            // The type segment is stripped before the operator, so a name carries the operator
            // first and then the type. Example: "search_price_GT_N" gives type N, operator GT and
            // name "price". A letter that FieldType.forName rejects stays part of the keyword name.
            if (length > 2 && this.expressionDelimiter == expr.charAt(length - 2)) {
                // get fieldType
                fieldType = FieldType.forName(expr.substring(length - 1));
                if (fieldType != null) {
                    expr.delete(length - 2, length);
                    length = expr.length();
                }
            }

            // Example: after the type step, "price_GT" has "_" three characters from the end, so
            // "GT" is tried; a null result or an IllegalArgumentException from Operator.forName
            // leaves the text in the name.
            if (length > 3 && this.expressionDelimiter == expr.charAt(length - 3)) {
                try {
                    // get operator
                    operator = Operator.forName(expr.substring(length - 2));
                    if (operator != null) {
                        expr.delete(length - 3, length);
                    }
                } catch (IllegalArgumentException ignore) { /* Not an operator */
                }
            }

            // no values no condition?
            if (values.length < 1 && Operator.NU != operator && Operator.NN != operator) {
                continue;
            } else {
                name = expr.toString();
            }

            // default
            fieldType = (fieldType != null) ? fieldType : this.fallbackFieldType;
            operator = (operator != null) ? operator : this.fallbackOperator;

            // validate
            if ((denyList != null && denyList.size() > 0 && denyList.contains(name))
                    || (allowList != null && allowList.size() > 0 && !allowList.contains(name))) {
                continue;
            }

            // transform names
            if (transformMap != null) {
                String s = transformMap.get(name);
                name = (s != null) ? s : name;
            }

            // ensure expected value type
            filters.add(name, operator, ensureType(values, fieldType, operator, dateFormats));
        }

        return filters;
    }

    private String getQualifierPrefix(MethodParameter parameter) {

        Qualifier qualifier;
        StringBuilder buffer = new StringBuilder();
        if (parameter != null && (qualifier = parameter.getParameterAnnotation(Qualifier.class)) != null) {
            buffer.append(qualifier.value());
        }
        return buffer.toString();
    }

    /**
     * An annotation on the parameter wins over one on the method; the result is null when neither
     * is present.
     */
    private FiltersConfig getSearchKeywordSetting(MethodParameter parameter) {

        FiltersConfig settings = parameter.getParameterAnnotation(FiltersConfig.class);
        settings = (settings != null) ? settings : parameter.getMethodAnnotation(FiltersConfig.class);
        return settings;
    }

    /**
     * Each entry splits at the delimiter, e.g. "q:title" maps q to title. An entry that does not
     * give exactly two parts after StringUtils.clean throws IllegalStateException on every request
     * that reaches this resolver. A repeated name keeps its last mapping.
     */
    private Map<String, String> parseParameterMapping(String[] mapping) {

        Map<String, String> parameterMapping = Maps.newLinkedHashMap();
        for (String string : mapping) {
            String[] split = string.split(this.parameterTransformDelimiter);
            split = StringUtils.clean(split);
            if (2 != split.length) {
                throw new IllegalStateException("search keyword parameter transform: " + string);
            }
            parameterMapping.put(split[0], split[1]);
        }
        return parameterMapping;
    }

    /**
     * Returns one converted value per input value, in the same order.
     */
    private Object[] ensureType(Object[] values, FieldType fieldType, Operator operator, String... dateFormats) {

        // LK takes a pattern, so its values stay strings whatever type letter came with them.
        fieldType = (Operator.LK != operator) ? fieldType : FieldType.S; // like value must be String
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            switch (fieldType) {
                case B:
                    converted[i] = Castor.asBoolean(values[i]);
                    break;
                case I:
                    converted[i] = Castor.asInt(values[i]);
                    break;
                case L:
                    converted[i] = Castor.asLong(values[i]);
                    break;
                case F:
                    converted[i] = Castor.asFloat(values[i]);
                    break;
                case N:
                    converted[i] = Castor.asDouble(values[i]);
                    break;
                case D:
                    // try many formats
                    if (dateFormats != null) {
                        String text = Castor.asString(values[i]);
                        for (String format : dateFormats) {
                            try {
                                converted[i] = new SimpleDateFormat(format).parse(text);
                                break;
                            } catch (ParseException ignore) { /* do nothing */ }
                        }
                    }
                    // When no pattern matched or none was configured, Castor.asDate receives the
                    // raw value.
                    converted[i] = (converted[i] != null) ? converted[i] : Castor.asDate(values[i]);
                    break;
                case S:
                default:
                    converted[i] = Castor.asString(values[i]);
                    converted[i] = operator.wrapValueIfNecessary(values[i]);
            }
        }
        return converted;
    }

}
