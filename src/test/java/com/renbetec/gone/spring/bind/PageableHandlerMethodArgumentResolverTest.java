/*
 * Tests how PageableHandlerMethodArgumentResolver reads page, size, sort and order, falls back to
 * a PageableDefault annotation, caps the page size, and keeps sorts from being shared between
 * results. Each result is flattened to a page/size/offset sort string; pages start at 1, so offset
 * is (page - 1) * size.
 */
package com.renbetec.gone.spring.bind;

import static org.junit.Assert.assertEquals;

import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort.Direction;
import com.renbetec.gone.spring.bind.domain.support.PageRequest;

import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

public class PageableHandlerMethodArgumentResolverTest {
    /**
     * One resolver per test instance; JUnit 4 creates a new instance for each test method, so
     * setMaxPageSize in one test does not reach the others.
     */
    private final PageableHandlerMethodArgumentResolver resolver = new PageableHandlerMethodArgumentResolver();

    @SuppressWarnings("unused")
    private void handler(Pageable plain, @PageableDefault(page = 2, size = 5, sort = "id-desc") Pageable merged,
            @PageableDefault(sort = "id", mergeSort = false) Pageable unmerged) {
    }

    /**
     * Splits on & and on the first = only; pieces without =, such as the empty query, are skipped,
     * and values are not URL-decoded.
     */
    private Pageable resolvePageable(int index, String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                request.addParameter(kv[0], kv[1]);
            }
        }
        Method method = getClass().getDeclaredMethod("handler", Pageable.class, Pageable.class, Pageable.class);
        return resolver.resolveArgument(new MethodParameter(method, index), null, new ServletWebRequest(request), null);
    }

    private String resolve(int index, String query) throws Exception {
        Pageable p = resolvePageable(index, query);
        return p.getPage() + "/" + p.getPageSize() + "/" + p.getOffset() + " " + p.getSort();
    }

    @Test
    public void readsPageSizeSortAndOrder() throws Exception {
        // No parameters give page 1, size 20, offset 0 and an empty sort.
        assertEquals("1/20/0 []", resolve(0, ""));
        // Page 3 of size 10 gives offset 20; the single order=desc goes to the first property,
        // name, and age gets ASC.
        assertEquals("3/10/20 [name DESC, age ASC]", resolve(0, "page=3&size=10&sort=name,age&order=desc"));
    }

    @Test
    public void fallsBackToPageableDefaultAndMergesItsSort() throws Exception {
        // A non-numeric page and a negative size fall back to the annotation's page 2 and size 5,
        // so offset is (2 - 1) * 5 = 5.
        assertEquals("2/5/5 [id DESC]", resolve(1, "page=abc&size=-1"));
        // The request's sort comes first with the default id DESC appended; page 4 gives offset
        // 15.
        assertEquals("4/5/15 [name ASC, id DESC]", resolve(1, "page=4&sort=name"));
        // With mergeSort false, a request sort replaces the default, which applies only when no
        // sort is sent.
        assertEquals("1/20/0 [name ASC]", resolve(2, "sort=name"));
        assertEquals("1/20/0 [id ASC]", resolve(2, ""));
    }

    @Test
    public void capsPageSizeAtMaxPageSize() throws Exception {
        resolver.setMaxPageSize(50);
        assertEquals("1/50/0 []", resolve(0, "size=500"));
    }

    @Test
    public void sharesNoDefaultSortBetweenRequests() throws Exception {
        // Adding an order to one result's sort must not appear in the next resolution, nor in
        // another PageRequest.
        resolvePageable(0, "").getSort().add(Direction.DESC, "id");
        assertEquals("1/20/0 []", resolve(0, ""));
        new PageRequest().getSort().add(Direction.DESC, "id");
        assertEquals("[]", new PageRequest(2, 10).getSort().toString());
    }
}
