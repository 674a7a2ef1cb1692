/*
 * Resolves a Spring MVC controller argument of type Sort from a single request parameter.
 * supportsParameter claims any parameter declared exactly as Sort. resolveArgument then reads the
 * parameter whose name getParameterName builds from the base name plus an optional @Qualifier
 * prefix. It splits the value on commas and turns each entry into a property and a direction. The
 * delimiters, base name and fallback direction are mutable fields read on every call, so setter
 * changes apply to later requests.
 */
package com.renbetec.gone.spring.bind;

import com.renbetec.gone.spring.bind.domain.Sort;
import com.renbetec.gone.spring.bind.domain.Sort.Direction;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class SortHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private static final String DEFAULT_SORT_PARAMETER_NAME = "sort";

    private static final String DEFAULT_PROPERTY_DIRECTION_DELIMITER = "-";

    private static final String DEFAULT_QUALIFIER_DELIMITER = "_";

    private static final Direction DEFAULT_FALLBACK_DIRECTION = Direction.ASC;

    private String sortParameterName = DEFAULT_SORT_PARAMETER_NAME;

    private String qualifierDelimiter = DEFAULT_QUALIFIER_DELIMITER;

    private String propertyDirectionDelimiter = DEFAULT_PROPERTY_DIRECTION_DELIMITER;

    private Direction fallbackDirection = DEFAULT_FALLBACK_DIRECTION;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // This is an exact class match, so subclasses of Sort and other types are left to other
        // resolvers.
        return Sort.class.equals(parameter.getParameterType());
    }

    @Override
    public Sort resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // With @Qualifier("a") and the defaults, the parameter read is "a_sort"; without a
        // qualifier it is "sort". A missing or empty parameter yields an empty Sort rather than
        // null.
        String ordersStr = webRequest.getParameter(getParameterName(sortParameterName, parameter));
        Sort sort = Sort.create();
        if (StringUtils.hasLength(ordersStr)) {
            String[] orders = ordersStr.split(",");
            for (String order : orders) {
                // lastIndexOf keeps a property name that contains the delimiter whole:
                // "user-name-desc" gives idx 9, property "user-name" and direction text "desc".
                int idx = order.lastIndexOf(propertyDirectionDelimiter);
                Direction direction = null;
                //xx-yy 或 xx
                if (idx > 0 && idx < order.length() - 1) {
                    direction = Direction.forName(order.substring(idx + 1));
                }
                // Entries with no direction part, and direction text for which forName returns
                // null, get fallbackDirection, which is ASC unless a setter changes it.
                direction = direction != null ? direction : fallbackDirection;
                // A leading delimiter (idx 0) keeps the whole entry as the property, so "-name" is
                // added as "-name" with the fallback direction.
                String property = idx > 0 ? order.substring(0, idx) : order;
                sort.add(direction, property);
            }
        }
        return sort;
    }

    protected String getParameterName(String source, MethodParameter parameter) {
        StringBuilder segment = new StringBuilder();
        Qualifier qualifier = null;
        if ((null != parameter) && (null != (qualifier = parameter.getParameterAnnotation(Qualifier.class)))) {
            segment.append(qualifier.value());
            segment.append(qualifierDelimiter);
        }
        segment.append(source);
        return segment.toString();
    }

    public String getSortParameterName() {
        return sortParameterName;
    }

    public void setSortParameterName(String sortParameterName) {
        this.sortParameterName = sortParameterName;
    }

    public String getQualifierDelimiter() {
        return qualifierDelimiter;
    }

    public void setQualifierDelimiter(String qualifierDelimiter) {
        this.qualifierDelimiter = qualifierDelimiter;
    }

    public String getPropertyDirectionDelimiter() {
        return propertyDirectionDelimiter;
    }

    public void setPropertyDirectionDelimiter(String propertyDirectionDelimiter) {
        this.propertyDirectionDelimiter = propertyDirectionDelimiter;
    }

    public Direction getFallbackDirection() {
        return fallbackDirection;
    }

    public void setFallbackDirection(Direction fallbackDirection) {
        this.fallbackDirection = fallbackDirection;
    }

}
