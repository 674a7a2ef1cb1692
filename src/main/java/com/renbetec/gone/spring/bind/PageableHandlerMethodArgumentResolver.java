package com.renbetec.gone.spring.bind;

import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort;
import com.renbetec.gone.spring.bind.domain.Sort.Direction;
import com.renbetec.gone.spring.bind.domain.support.PageRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * A resolver for {@link Pageable} method parameters.
 * <p>
 * The request parameter names can be configured with {@link #setPageParameterName(String)} and
 * {@link #setSizeParameterName(String)}; a {@link Qualifier} on the parameter prefixes them.
 */
public class PageableHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private static final String DEFAULT_PAGE_PARAMETER = "page";

    private static final String DEFAULT_SIZE_PARAMETER = "size";

    private static final String DEFAULT_QUALIFIER_DELIMITER = "_";

    private static final int DEFAULT_MAX_PAGE_SIZE = Integer.MAX_VALUE;

    private static final Pageable DEFAULT_FALLBACK_PAGEABLE = new PageRequest();

    private SortHandlerMethodArgumentResolver sortResolver;

    private Pageable fallbackPageable = DEFAULT_FALLBACK_PAGEABLE;

    private String pageParameterName = DEFAULT_PAGE_PARAMETER;

    private String sizeParameterName = DEFAULT_SIZE_PARAMETER;

    private String qualifierDelimiter = DEFAULT_QUALIFIER_DELIMITER;

    private int maxPageSize = DEFAULT_MAX_PAGE_SIZE;

    public PageableHandlerMethodArgumentResolver() {

        this.sortResolver = new SortHandlerMethodArgumentResolver2();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.web.method.support.HandlerMethodArgumentResolver#supportsParameter(org.
     * springframework.core.MethodParameter)
     */
    public boolean supportsParameter(MethodParameter parameter) {

        return Pageable.class.equals(parameter.getParameterType());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.web.method.support.
     * HandlerMethodArgumentResolver#resolveArgument(org.springframework
     * .core.MethodParameter, org.springframework.web.method.support.ModelAndViewContainer,
     * org.springframework.web.context.request.NativeWebRequest,
     * org.springframework.web.bind.support.WebDataBinderFactory)
     */
    public Pageable resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) throws Exception {

        // Only a PageableDefault on the parameter itself is read here; one placed on the method is
        // not consulted.
        Pageable defaultPageable = parameter.hasParameterAnnotation(PageableDefault.class) ? getDefaultPageableFrom(parameter)
                : this.fallbackPageable;

        String pageStr = webRequest.getParameter(getParameterName(this.pageParameterName, parameter));
        String sizeStr = webRequest.getParameter(getParameterName(this.sizeParameterName, parameter));

        // Missing, non-numeric or negative values become 0, which the next step treats as absent.
        // For example, "page=-3" or "page=abc" both yield the default page.
        int page = parseAndApplyBoundaries(pageStr, 0, Integer.MAX_VALUE);
        int size = parseAndApplyBoundaries(sizeStr, 0, Integer.MAX_VALUE);
        // A copy, so that a caller adding to the resolved sort leaves the default as it is.
        Sort defaultSort = Sort.create().and(defaultPageable.getSort());

        // fill default values
        page = (page > 0) ? page : defaultPageable.getPage();
        size = (size > 0) ? size : defaultPageable.getPageSize();
        // The cap is applied after defaults are filled, so a default size above maxPageSize is cut
        // as well.
        size = (size > this.maxPageSize) ? this.maxPageSize : size;

        // Without the annotation, mergeSort is false and a non-empty request sort fully replaces
        // the default.
        boolean mergeSort = parameter.hasParameterAnnotation(PageableDefault.class)
                && parameter.getParameterAnnotation(PageableDefault.class).mergeSort();

        Sort sort = sortResolver.resolveArgument(parameter, mavContainer, webRequest, binderFactory);
        // An empty or null request sort always yields the default sort. Otherwise the request sort
        // is combined with the default only when merging.
        sort = (sort == null || sort.size() == 0) ? defaultSort : (!mergeSort ? sort : sort.and(defaultSort));

        return new PageRequest(page, size, sort);
    }

    Pageable getDefaultPageableFrom(MethodParameter parameter) {

        PageableDefault defaults = parameter.getParameterAnnotation(PageableDefault.class);
        int page = defaults.page();
        int pageSize = defaults.size();
        Sort sort = parseSortDefinition(defaults.sort());

        // Only the size is validated; the default page is passed on unchecked.
        if (pageSize < 1) {
            throw new IllegalStateException("page size < 1");
        }

        return new PageRequest(page, pageSize, sort);
    }

    /**
     * Returns the name of the request parameter to lookup the parameter from.
     */
    public String getParameterName(String source, MethodParameter parameter) {

        Qualifier qualifier;
        StringBuilder segment = new StringBuilder();
        // Example: Qualifier "foo" with the default delimiter reads "foo_page" and "foo_size".
        if (parameter != null && (qualifier = parameter.getParameterAnnotation(Qualifier.class)) != null) {
            segment.append(qualifier.value());
            segment.append(this.qualifierDelimiter);
        }
        segment.append(source);
        return segment.toString();
    }

    private static int parseAndApplyBoundaries(String value, int lower, int upper) {

        try {
            int parsed = Integer.parseInt(value);
            // Values are clamped to [lower, upper], and text that is not an integer yields lower.
            // For example, with bounds 0 and MAX_VALUE, "-5" gives 0.
            return parsed < lower ? lower : parsed > upper ? upper : parsed;
        } catch (NumberFormatException e) {
            return lower;
        }
    }

    private static final char SORT_DEFINITION_DELIMITER = '-';

    private static final Direction SORT_DEFINITION_FALLBACK_DIRECTION = Direction.ASC;

    /**
     * Parses sort definitions in the form {@code property} or {@code property-direction}.
     * 
     * @param orders the sort definitions
     * @return the sort built from the given definitions
     */
    protected Sort parseSortDefinition(String[] orders) {

        Sort sort = new Sort();
        for (String order : orders) {
            if (StringUtils.hasText(order)) {
                // lastIndexOf lets property names contain "-": "a-b-desc" gives property "a-b" and
                // direction text "desc". A leading "-" (idx 0) stays part of the property.
                int idx = order.lastIndexOf(SORT_DEFINITION_DELIMITER);
                Direction direction = null;
                if (idx > 0 && idx < order.length() - 1) {
                    direction = Direction.forName(order.substring(idx + 1));
                }
                // A trailing "-", or direction text that Direction.forName maps to null, falls
                // back to ascending.
                direction = (direction != null) ? direction : SORT_DEFINITION_FALLBACK_DIRECTION;
                String property = (idx > 0) ? order.substring(0, idx) : order;
                sort.add(direction, property);
            }
        }
        return sort;
    }

    /**
     * Setter to configure this instance to produce a default {@link Pageable} if no parameters can
     * be found.
     * 
     * @param fallbackPageable the fallbackPageable to set, {@literal null} restores the default
     */
    public void setFallbackPageable(Pageable fallbackPageable) {

        this.fallbackPageable = (fallbackPageable != null) ? fallbackPageable : DEFAULT_FALLBACK_PAGEABLE;
    }

    /**
     * Returns the default {@link Pageable} to be used in case no further information is available.
     * 
     * @return the fallbackPageable
     */
    public Pageable getFallbackPageable() {

        return fallbackPageable;
    }

    /**
     * Setter to configure the request parameter to lookup the page information from. Defaults to
     * {@code page}.
     * 
     * @param pageParameterName the pageParameterName to set, {@literal null} restores the default.
     */
    public void setPageParameterName(String pageParameterName) {

        this.pageParameterName = (pageParameterName != null) ? pageParameterName : DEFAULT_PAGE_PARAMETER;
    }

    /**
     * Returns the parameter name to lookup the page information from.
     * 
     * @return the pageParameterName
     */
    public String getPageParameterName() {

        return pageParameterName;
    }

    /**
     * Setter to configure the request parameter to lookup the page size information from. Defaults
     * to {@code size}.
     * 
     * @param sizeParameterName the sizeParameterName to set, {@literal null} restores the default.
     */
    public void setSizeParameterName(String sizeParameterName) {

        this.sizeParameterName = (sizeParameterName != null) ? sizeParameterName : DEFAULT_SIZE_PARAMETER;
    }

    /**
     * Returns the parameter name to lookup the page size information from.
     * 
     * @return the parameter name for the size parameter
     */
    public String getSizeParameterName() {

        return sizeParameterName;
    }

    /**
     * Setter to configure a cap on the page size. Default is {@link Integer#MAX_VALUE}.
     * 
     * @param maxPageSize the maximum page size to be accepted; values {@literal <= 0} restore
     *            {@link Integer#MAX_VALUE}
     */
    public void setMaxPageSize(int maxPageSize) {

        this.maxPageSize = (maxPageSize > 0) ? maxPageSize : Integer.MAX_VALUE;
    }

    /**
     * Returns the maximum page size to be accepted. Can be configured by setting the
     * {@code maxPageSize} property. Default is {@link Integer#MAX_VALUE}.
     * 
     * @return the maximum page size
     */
    public int getMaxPageSize() {

        return maxPageSize;
    }

    /**
     * Setter to configure the delimiter between qualifier and parameter name.
     * 
     * @param qualifierDelimiter the delimiter, {@literal null} restores the default
     */
    public void setQualifierDelimiter(String qualifierDelimiter) {

        this.qualifierDelimiter = (qualifierDelimiter != null) ? qualifierDelimiter : DEFAULT_QUALIFIER_DELIMITER;
    }

    /**
     * Returns the qualifier delimiter. Default value is {@code _}.
     * 
     * @return the qualifierDelimiter
     */
    public String getQualifierDelimiter() {

        return qualifierDelimiter;
    }
}
