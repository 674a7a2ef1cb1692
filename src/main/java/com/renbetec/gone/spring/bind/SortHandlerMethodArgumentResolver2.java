/*
 * Resolves a Sort from two parallel request parameters, "sort" for properties and "order" for
 * directions by default, both split on the same delimiter. The i-th direction is paired with the
 * i-th property. getParameterName and getFallbackDirection come from the parent, so its qualifier
 * delimiter and fallback setting apply here too.
 */
package com.renbetec.gone.spring.bind;

import com.renbetec.gone.spring.bind.domain.Sort;
import com.renbetec.gone.spring.bind.domain.Sort.Direction;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

public class SortHandlerMethodArgumentResolver2 extends SortHandlerMethodArgumentResolver {

    private static final String DEFAULT_PROPERTIES_PARAMETER_NAME = "sort";

    private static final String DEFAULT_DIRECTION_PARAMETER_NAME = "order";

    private static final String DEFAULT_VALUE_DELIMITER = ",";

    private String propertiesParameterName = DEFAULT_PROPERTIES_PARAMETER_NAME;

    private String ordersParameterName = DEFAULT_DIRECTION_PARAMETER_NAME;

    private String valueDelimiter = DEFAULT_VALUE_DELIMITER;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return Sort.class.equals(parameter.getParameterType());
    }

    @Override
    public Sort resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        String propertiesStr = webRequest.getParameter(getParameterName(propertiesParameterName, parameter));
        String directionsStr = webRequest.getParameter(getParameterName(ordersParameterName, parameter));
        // String.split treats valueDelimiter as a regular expression. A missing parameter becomes
        // an empty array, while an empty "sort" value splits into one empty string and adds one
        // entry with an empty property.
        String[] properties = propertiesStr != null ? propertiesStr.split(valueDelimiter) : new String[0];
        String[] directions = directionsStr != null ? directionsStr.split(valueDelimiter) : new String[0];

        Sort sort = Sort.create();
        // The properties drive the loop. With sort=a,b,c and order=desc, a gets the parsed desc,
        // and b and c get the fallback direction. Directions beyond the number of properties are
        // ignored.
        for (int i = 0; i < properties.length; i++) {
            String prop = properties[i];
            Direction dir = (i < directions.length) ? Direction.forName(directions[i]) : null;
            dir = dir != null ? dir : getFallbackDirection();
            sort.add(dir, prop);
        }
        return sort;
    }

}
