/*
 * Tests the generic CRUD service over a hand-written DAO that records the criteria maps it
 * receives and answers with fixed data. The checks cover paging arithmetic and the keys the
 * service puts into criteria: _filters, _sort, _offset and _maxResults. They also cover
 * camelCase-to-underscore conversion, nesting of dotted paths only for MyBatisMapper DAOs, and
 * refusal to delete an unknown id.
 */
package com.renbetec.gone.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbetec.gone.dao.CrudDao;
import com.renbetec.gone.dao.MyBatisMapper;
import com.renbetec.gone.service.ServiceException;
import com.renbetec.gone.spring.bind.domain.Filters;
import com.renbetec.gone.spring.bind.domain.Page;
import com.renbetec.gone.spring.bind.domain.Sort;
import com.renbetec.gone.spring.bind.domain.Sort.Direction;
import com.renbetec.gone.spring.bind.domain.support.PageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrudServiceImplTest {

    static class User {
    }

    static class UserService extends CrudServiceImpl<User, Long> {
    }

    /**
     * find knows only id 1. findMany always returns that one user, and count returns whatever
     * total is set, so page data size and record count vary independently.
     */
    static class RecordingDao implements CrudDao<User, Long> {
        final List<Map<String, ?>> counted = new ArrayList<>();
        final List<Map<String, ?>> listed = new ArrayList<>();
        final List<User> deleted = new ArrayList<>();
        final User known = new User();
        int total;

        public User find(Long id) {
            // Long == long unboxes, so any Long with value 1 matches.
            return id == 1L ? known : null;
        }

        public User findOne(Map<String, ?> criteria) {
            return null;
        }

        public List<User> findMany(Map<String, ?> criteria) {
            listed.add(criteria);
            return Collections.singletonList(known);
        }

        public int count(Map<String, ?> criteria) {
            counted.add(criteria);
            return total;
        }

        public void save(User user) {
        }

        public void update(User user) {
        }

        public void delete(User user) {
            deleted.add(user);
        }
    }

    /**
     * Differs from RecordingDao only by the annotation, so the nesting behaviour depends on it
     * alone.
     */
    @MyBatisMapper
    static class MapperDao extends RecordingDao {
    }

    private static UserService serviceOver(RecordingDao dao) {
        UserService service = new UserService();
        service.setCrudDao(dao);
        return service;
    }

    /**
     * Appends each item's toString followed by a semicolon. Works for both Filters and Sort, since
     * both are iterable.
     */
    private static String describe(Object filtersOrSort) {
        StringBuilder buffer = new StringBuilder();
        for (Object item : (Iterable<?>) filtersOrSort) {
            buffer.append(item).append(';');
        }
        return buffer.toString();
    }

    @Test
    public void findPageCountsThenListsWithPagingSortAndFilters() {
        RecordingDao dao = new RecordingDao();
        dao.total = 41;
        Filters filters = Filters.create().gt("createdDate", 5);
        // Page 3 of size 20 with 41 records: 41/20 rounds up to 3 pages. The offset is (3-1)*20 =
        // 40, so pages are numbered from 1.
        Page<User> page = serviceOver(dao).findPage(filters,
                new PageRequest(3, 20, Sort.create().add(Direction.DESC, "createdDate")));

        assertEquals(41, page.getRecordCount());
        assertEquals(3, page.getTotalPages());
        assertEquals(1, page.getData().size());
        Map<String, ?> counted = dao.counted.get(0);
        // The count query receives only the filters, with no paging or sort keys.
        assertEquals("[_filters]", counted.keySet().toString());
        assertEquals("Filter: created_date > [5];", describe(counted.get("_filters")));
        Map<String, ?> listed = dao.listed.get(0);
        assertEquals(40, listed.get("_offset"));
        assertEquals(20, listed.get("_maxResults"));
        assertEquals("created_date DESC;", describe(listed.get("_sort")));
        assertEquals("Filter: created_date > [5];", describe(listed.get("_filters")));
        // Only the criteria carry created_date. The caller's filters still hold createdDate.
        assertEquals("createdDate", filters.iterator().next().getProperty());

        dao.total = 0;
        // With zero records the data comes back empty without another findMany call, since the
        // listed count stays 1.
        assertTrue(serviceOver(dao).findPage(filters, new PageRequest()).getData().isEmpty());
        assertEquals(1, dao.listed.size());
    }

    @Test
    public void splitsCascadePropertiesForMyBatisMappers() {
        RecordingDao dao = new MapperDao();
        UserService service = serviceOver(dao);
        service.findMany(Filters.create().eq("user.name", "bob"), Sort.create().add(Direction.ASC, "user.createdDate"));
        service.findMany("role.id", 7);

        // user.name and user.createdDate are grouped under a nested user map with the prefix
        // stripped, each group getting its own _filters and _sort.
        Map<?, ?> user = (Map<?, ?>) dao.listed.get(0).get("user");
        assertEquals("Filter: name = [bob];", describe(user.get("_filters")));
        assertEquals("created_date ASC;", describe(user.get("_sort")));
        assertEquals("{role={id=7}}", dao.listed.get(1).toString());

        RecordingDao plain = new RecordingDao();
        serviceOver(plain).findMany("role.id", 7);
        // Without the annotation, the dotted key passes through unchanged.
        assertEquals("{role.id=7}", plain.listed.get(0).toString());
    }

    @Test
    public void deleteByIdRefusesAnUnknownId() {
        RecordingDao dao = new RecordingDao();
        UserService service = serviceOver(dao);
        // For id 1 the lookup finds the known user and passes it to the DAO's delete. For id 2 it
        // finds nothing, and ServiceException is thrown before any delete.
        service.delete(1L);
        assertEquals(Collections.singletonList(dao.known), dao.deleted);
        try {
            service.delete(2L);
            fail();
        } catch (ServiceException expected) {
            assertEquals(1, dao.deleted.size());
        }
    }
}
