/*
 * Tests the two sort resolvers' handling of directions: SortHandlerMethodArgumentResolver reads a
 * direction after the last hyphen of each entry, while SortHandlerMethodArgumentResolver2 pairs
 * the comma-separated order parameter with the properties in turn.
 */
package com.renbetec.gone.spring.bind;

import static org.junit.Assert.assertEquals;

import com.renbetec.gone.spring.bind.domain.Sort;

import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

public class SortHandlerMethodArgumentResolverTest {

    @SuppressWarnings("unused")
    private void handler(Sort sort) {
    }

    /**
     * A null order adds no order parameter at all, which differs from sending an empty one.
     */
    private static String resolve(SortHandlerMethodArgumentResolver resolver, String sort, String order) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("sort", sort);
        if (order != null) {
            request.addParameter("order", order);
        }
        MethodParameter parameter = new MethodParameter(
                SortHandlerMethodArgumentResolverTest.class.getDeclaredMethod("handler", Sort.class), 0);
        return resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null).toString();
    }

    @Test
    public void readsDirectionsAfterTheProperties() throws Exception {
        // d-e-DESC splits at its last hyphen, keeping d-e as the property; the unrecognised suffix
        // in c-up is removed and c falls back to ASC.
        assertEquals("[a DESC, b ASC, c ASC, d-e DESC]",
                resolve(new SortHandlerMethodArgumentResolver(), "a-desc,b,c-up,d-e-DESC", null));
    }

    @Test
    public void readsDirectionsFromTheOrderParameter() throws Exception {
        // Two directions for three properties: a and b take desc and asc in order, and c, left
        // without one, gets ASC.
        assertEquals("[a DESC, b ASC, c ASC]", resolve(new SortHandlerMethodArgumentResolver2(), "a,b,c", "desc,asc"));
    }
}
