/*
 * Tests how FiltersHandlerMethodArgumentResolver turns request parameters named search_ plus a
 * property, with optional operator and type suffixes, into typed Filter objects. Each test picks
 * one parameter of the handler method by index, fills a mock request with name/value pairs and
 * resolves it without a model container or binder factory. Index 0 is unannotated, index 1 carries
 * a FiltersConfig with allow and deny lists, a property rename and a date format, and index 2 a
 * Qualifier that sets a parameter prefix.
 */
package com.renbetec.gone.spring.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renbetec.gone.spring.bind.domain.Filters;
import com.renbetec.gone.spring.bind.domain.Filters.Filter;
import com.renbetec.gone.spring.bind.domain.Filters.Operator;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

public class FiltersHandlerMethodArgumentResolverTest {

    /**
     * Never called; only its parameters and their annotations are read, through MethodParameter by
     * index.
     */
    @SuppressWarnings("unused")
    private void handler(Filters plain,
            @FiltersConfig(allow = {"age", "name", "born"}, deny = "name", transform = "age:user_age",
                    dateFormats = "dd/MM/yyyy") Filters configured,
            @Qualifier("u_") Filters qualified) {
    }

    /**
     * params alternates name and value, so an odd count throws on params[i + 1]; results go into a
     * TreeMap keyed by property, which gives alphabetical keySet strings and keeps only the last
     * filter for a repeated property.
     */
    private Map<String, Filter> resolve(int index, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        Method method = getClass().getDeclaredMethod("handler", Filters.class, Filters.class, Filters.class);
        MethodParameter parameter = new MethodParameter(method, index);
        FiltersHandlerMethodArgumentResolver resolver = new FiltersHandlerMethodArgumentResolver();
        // Checks support first, so a parameter the resolver would not accept fails here rather
        // than inside resolveArgument.
        assertTrue(resolver.supportsParameter(parameter));
        Map<String, Filter> byProperty = new TreeMap<>();
        for (Filter filter : resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null)) {
            byProperty.put(filter.getProperty(), filter);
        }
        return byProperty;
    }

    private static void assertFilter(Filter filter, Operator operator, Object... values) {
        assertEquals(operator, filter.getOperator());
        // With no expected values, as for NU, the filter's values must be an empty array, not
        // null.
        assertArrayEquals(values, (Object[]) filter.getValues());
    }

    @Test
    public void bindsTypesAndOperatorsFromParameterNames() throws Exception {
        // Among these, search_blank has only a blank value, search_ has no property and other
        // lacks the search_ prefix.
        Map<String, Filter> filters = resolve(0, "search_age_GT_I", "18", "search_name_LK", "bo",
                "search_user_id", " 5 ", "search_deleted_NU", "", "search_blank", "  ", "search_", "x", "other", "x",
                "search_at_D", "2026-12-16 08:30:00", "search_plan_x", "b", "search_price_n", "2.5");
        // Those three are dropped; plan_x keeps its _x because x is not read as a suffix, while
        // price loses _n, which is read as a number type.
        assertEquals("[age, at, deleted, name, plan_x, price, user_id]", filters.keySet().toString());
        assertFilter(filters.get("age"), Operator.GT, 18);
        // LK wraps the value in percent signs on both sides.
        assertFilter(filters.get("name"), Operator.LK, "%bo%");
        // No type suffix keeps the value a String, trimmed from " 5 " to "5", and _id stays part
        // of the property name.
        assertFilter(filters.get("user_id"), Operator.EQ, "5");
        assertFilter(filters.get("plan_x"), Operator.EQ, "b");
        assertFilter(filters.get("price"), Operator.EQ, 2.5);
        assertFilter(filters.get("deleted"), Operator.NU);
        // The input's seconds are zero, so it equals a date parsed only to the minute.
        assertFilter(filters.get("at"), Operator.EQ, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-16 08:30"));
    }

    @Test
    public void appliesFiltersConfig() throws Exception {
        Map<String, Filter> filters = resolve(1, "search_age_I", "30", "search_name", "bob", "search_city", "x",
                "search_born_GE_D", "16/12/2026");
        // name is denied, city is not in the allow list, and age is renamed to user_age, so only
        // born and user_age remain.
        assertEquals("[born, user_age]", filters.keySet().toString());
        assertFilter(filters.get("user_age"), Operator.EQ, 30);
        // 16/12/2026 matches the configured dd/MM/yyyy format.
        assertFilter(filters.get("born"), Operator.GE, new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16"));
        // a value the configured formats don't take falls back to the default date conversion
        assertFilter(resolve(1, "search_born_D", "2026-12-15").get("born"), Operator.EQ,
                new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-15"));
    }

    @Test
    public void readsOnlyParametersWithTheQualifierPrefix() throws Exception {
        // With the u_ qualifier only search_u_ parameters count and the prefix is stripped, so
        // search_u_name gives name=ann and plain search_name is ignored.
        Map<String, Filter> filters = resolve(2, "search_u_name", "ann", "search_name", "bob");
        assertEquals("[name]", filters.keySet().toString());
        assertFilter(filters.get("name"), Operator.EQ, "ann");
    }
}
