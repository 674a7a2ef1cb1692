/*
 * Implements the generic CRUD service by turning every query form (one property, Filters with Sort
 * or Pageable, or a raw map) into a parameter map and handing it to the injected CrudDao. Filters,
 * sort and paging go into the map under the DAO's reserved keys. When the DAO class carries
 * MyBatisMapper, dotted property names are split into nested maps and each level gets its own
 * filters and sort entries. Deletes by id, id array, property or map first load the matching
 * entities and then delete them one by one, throwing ServiceException when nothing matches.
 * setCrudDao must be called before any data method.
 */
package com.renbetec.gone.service.impl;

import com.renbetec.gone.dao.CrudDao;
import com.renbetec.gone.dao.MyBatisMapper;
import com.renbetec.gone.service.CrudService;
import com.renbetec.gone.service.ServiceException;
import com.renbetec.gone.spring.bind.domain.Filters;
import com.renbetec.gone.spring.bind.domain.Page;
import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort;
import com.renbetec.gone.spring.bind.domain.support.SimplePage;
import com.renbetec.gone.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * 基于 {@linkplain CrudDao} 的 Service实现
 *
 * @param <E> 实体类型
 * @param <ID> 主键类型
 */
@Transactional
public abstract class CrudServiceImpl<E, ID extends Serializable>
        implements CrudService<E, ID> {

    private static final Logger LOG = LoggerFactory.getLogger(CrudServiceImpl.class);

    private static final String PROP_DELIMITER = ".";

    private CrudDao<E, ID> crudDao;

    /**
     * Set once in the constructor from the concrete subclass's first type argument.
     */
    protected final Class<E> entityClass;

    public void setCrudDao(CrudDao<E, ID> crudDao) {
        this.crudDao = crudDao;
    }

    protected CrudDao<E, ID> getCrudDao() {
        return crudDao;
    }

    @Override
    public E find(ID id) {
        LOG.debug("find, id: {}", id);
        return crudDao.find(id);
    }

    @Override
    public E findOne(String property, Object value) {
        // A fresh map is built so that a dotted property such as "dept.name" is split by
        // findOne(Map) like any other key.
        Map<String, Object> params = createParamsMap();
        params.put(property, value);
        return findOne(params);
    }

    @Override
    public E findOne(Map<String, ?> params) {
        LOG.debug("findOne, params: {}", params);
        // The caller's map is replaced by a new nested copy only for a MyBatis mapper DAO;
        // otherwise the DAO receives the caller's map as is.
        params = needSplitCascadeProperty() ? resolveCascade(params) : params;
        return crudDao.findOne(params);
    }

    @Override
    public List<E> findMany(String property, Object value) {
        Map<String, Object> params = createParamsMap();
        params.put(property, value);
        return findMany(params);
    }

    @Override
    public List<E> findMany(Filters filters, Sort sort) {
        Map<String, Object> paramsMap = createParamsMap();
        // Filters and sort land in the same map, so one DAO call sees both; the paged overload
        // below also adds offset and page size.
        paramsMap = resolveFiltersToParamsMap(filters, paramsMap);
        paramsMap = resolveSortToParamsMap(sort, paramsMap);
        return findMany(paramsMap);
    }

    @Override
    public List<E> findMany(Filters filters, Pageable pageable) {
        Map<String, Object> paramsMap = createParamsMap();
        paramsMap = resolveFiltersToParamsMap(filters, paramsMap);
        paramsMap = resolvePageableToParamsMap(pageable, paramsMap);
        return findMany(paramsMap);
    }

    @Override
    public List<E> findMany(Map<String, ?> params) {
        LOG.debug("findMany, params: {}", params);
        params = needSplitCascadeProperty() ? resolveCascade(params) : params;
        return crudDao.findMany(params);
    }

    @Override
    public List<E> findAll() {
        return findMany(createParamsMap());
    }

    @Override
    public Page<E> findPage(Filters filters, Pageable pageable) {
        // The total is counted from the filters alone, without paging, and the list query is
        // skipped when it is zero; for example, count 0 gives an empty page that still carries the
        // pageable.
        int count = count(filters);
        List<E> data = (count > 0) ? findMany(filters, pageable) : Collections.<E>emptyList();
        return new SimplePage<E>(pageable, data, count);
    }

    /**
     * 支持参数 Map 方式的分页查询
     *
     * @param paramsMap 查询参数
     * @param pageable 分页请求
     *
     * @return 分页对象
     */
    public Page<E> findPage(Map<String, Object> paramsMap, Pageable pageable) {
        // Paging and sort keys are written into the caller's map, which is changed in place, and
        // that same map is then passed to both count and findMany.
        paramsMap = resolvePageableToParamsMap(pageable, paramsMap);
        int count = count(paramsMap);
        List<E> data = (count > 0) ? findMany(paramsMap) : Collections.<E>emptyList();
        return new SimplePage<E>(pageable, data, count);
    }

    @Override
    public int count() {
        return count(createParamsMap());
    }

    @Override
    public int count(String property, Object value) {
        Map<String, Object> paramsMap = createParamsMap();
        paramsMap.put(property, value);
        return count(paramsMap);
    }

    @Override
    public int count(Filters filters) {
        Map<String, Object> paramsMap = createParamsMap();
        paramsMap = resolveFiltersToParamsMap(filters, paramsMap);
        return count(paramsMap);
    }

    @Override
    public int count(Map<String, ?> params) {
        params = needSplitCascadeProperty() ? resolveCascade(params) : params;
        return crudDao.count(params);
    }

    @Override
    public void save(E e) {
        LOG.debug("save: {}", e);
        crudDao.save(e);
    }

    @Override
    public void update(E e) {
        LOG.debug("update: {}", e);
        crudDao.update(e);
    }

    @Override
    public void delete(E e) {
        crudDao.delete(e);
    }

    @Override
    public void delete(ID id) {
        LOG.debug("delete, id: {}", id);
        // The entity is loaded first so that removal always goes through delete(E); an unknown id
        // throws ServiceException.
        E e = find(id);
        if (null == e) {
            throw new ServiceException("data is not exists");
        }
        delete(e);
    }

    @Override
    public void delete(ID[] ids) {
        // Ids are handled in array order; the first id that is not found throws, and the ids after
        // it are not reached.
        for (ID id : ids) {
            delete(id);
        }
    }

    @Override
    public void delete(String property, Object value) {
        Map<String, Object> paramsMap = createParamsMap();
        paramsMap.put(property, value);
        delete(paramsMap);
    }

    @Override
    public void delete(Map<String, ?> params) {
        // Matches are found through findMany, so cascade splitting applies; an empty result
        // throws, otherwise each entity is passed to delete(E).
        List<E> many = findMany(params);
        if (null == many || many.size() < 1) {
            throw new ServiceException("data is not exists");
        }
        for (E one : many) {
            delete(one);
        }
    }

    protected Map<String, Object> resolvePageableToParamsMap(Pageable pageable, Map<String, Object> paramsMap) {
        // A null pageable leaves the map unchanged; otherwise offset, page size and the pageable's
        // own sort are added.
        if (null != pageable) {
            paramsMap.put(CrudDao.OFFSET_PROP, pageable.getOffset());
            paramsMap.put(CrudDao.MAX_RESULTS_PROP, pageable.getPageSize());
            paramsMap = resolveSortToParamsMap(pageable.getSort(), paramsMap);
        }
        return paramsMap;
    }

    /**
     * 解析级联查询参数
     * <p/>
     * 由于级联查询的方式是使用 "."，因此，需要解析 "." 。
     * 默认使用多层 Map 方式解析，如有其他需求请覆盖此方法
     *
     * @param paramsMap 原始 paramsMap
     * @return 返回解析后的 paramsMap
     */
    protected Map<String, Object> resolveCascade(Map<String, ?> paramsMap) {
        // Example: {"dept.name": "x", "age": 3} becomes {"dept": {"name": "x"}, "age": 3}, and
        // "dept.id" reuses the same "dept" sub-map; values themselves are not copied.
        Map<String, Object> cascadeParamsMap = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : paramsMap.entrySet()) {
            Map<String, Object> ref = cascadeParamsMap;
            String prop = entry.getKey();
            Object value = entry.getValue();
            for (int index; needSplitCascadeProperty() && -1 < (index = prop.indexOf(PROP_DELIMITER)); ) {
                String path = prop.substring(0, index);
                prop = prop.substring(index + 1);
                @SuppressWarnings("unchecked")
                Map<String, Object> subMap = (Map<String, Object>)ref.get(path);
                // If a plain key and a dotted key share a prefix, such as "dept" and "dept.name",
                // HashMap iteration order decides whether this cast meets a non-map value or the
                // sub-map is later overwritten.
                if (null == subMap) {
                    subMap = new HashMap<String, Object>();
                    ref.put(path, subMap);
                }
                ref = subMap;
            }
            ref.put(prop, value);
        }
        return cascadeParamsMap;
    }

    /**
     * 将 {@linkplain Filters} 类转换为 paramsMap 的一个键值对
     * <p/>
     * 默认实现使用键 `_filters` 来存储过滤器条件，级联属性按 "." 拆分到多层 Map 中。
     * 如有特殊需求请复写此方法。
     *
     * @param filters 过滤条件
     * @param paramsMap 参数 Map
     *
     * @return 返回解析后的 paramsMap
     */
    protected Map<String, Object> resolveFiltersToParamsMap(Filters filters, Map<String, Object> paramsMap) {
        // A null filters argument returns the map unchanged, even when that map is null.
        if (null == filters) {
            return paramsMap;
        }
        if (null == paramsMap) {
            paramsMap = createParamsMap();
        }
        boolean needSplit = needSplitCascadeProperty();
        for (Filters.Filter filter : filters) {
            Map<String, Object> ref = paramsMap;
            String prop = filter.getProperty();
            Filters.Operator op = filter.getOperator();
            Object values = filter.getValues();
            // For "dept.name" the filter goes into a Filters object stored under the filters key
            // inside the "dept" sub-map, not at the top level.
            for (int index; needSplit && -1 < (index = prop.indexOf(PROP_DELIMITER)); ) {
                String path = prop.substring(0, index);
                prop = prop.substring(index + 1);
                @SuppressWarnings("unchecked")
                Map<String, Object> subMap = (Map<String, Object>)ref.get(path);
                if (null == subMap) {
                    subMap = new HashMap<String, Object>();
                    ref.put(path, subMap);
                }
                ref = subMap;
            }
            Object o = ref.get(CrudDao.FILTERS_PROP);
            if (null == o) {
                ref.put(CrudDao.FILTERS_PROP, o = Filters.create());
            }
            // A value of another type already under the filters key is left untouched and this
            // filter is dropped; only the last path segment is renamed.
            if (o instanceof Filters) {
                Filters orig = (Filters) o;
                orig.add(transformDynamicPropertyIfNecessary(prop), op, (Object[])values);
            }
        }
        return paramsMap;
    }

    /**
     * 将 {@linkplain Sort} 类转换为 paramsMap 的一个键值对
     * <p/>
     * 默认使用键值 `_sort`，级联属性按 "." 拆分到多层 Map 中。
     * 如有特殊需求请复写此方法。
     *
     * @param sort 排序
     * @param paramsMap 参数 Map
     *
     * @return 返回解析后的 paramsMap
     */
    protected Map<String, Object> resolveSortToParamsMap(Sort sort, Map<String, Object> paramsMap) {
        if (null == sort) {
            return paramsMap;
        }
        if (null == paramsMap) {
            paramsMap = createParamsMap();
        }
        boolean needSplitProp = needSplitCascadeProperty();
        for (Sort.Order order : sort) {
            Map<String, Object> ref = paramsMap;
            String prop = order.getProperty();
            Sort.Direction dir = order.getDirection();
            // Works like the filter split: each nesting level holds its own Sort, and orders are
            // appended in the order the input sort yields them.
            for (int index; needSplitProp && -1 < (index = prop.indexOf(PROP_DELIMITER)); ) {
                String path = prop.substring(0, index);
                prop = prop.substring(index + 1);
                @SuppressWarnings("unchecked")
                Map<String, Object> subMap = (Map<String, Object>)ref.get(path);
                if (null == subMap) {
                    subMap = new HashMap<String, Object>();
                    ref.put(path, subMap);
                }
                ref = subMap;
            }
            Object o = ref.get(CrudDao.SORT_PROP);
            if (null == o) {
                ref.put(CrudDao.SORT_PROP, o = Sort.create());
            }
            if (o instanceof Sort) {
                Sort orig = (Sort) o;
                orig.add(dir, transformDynamicPropertyIfNecessary(prop));
            }
        }
        return paramsMap;
    }

    /**
     * 将动态参数名称转换下划线方式
     *
     * <p>{@code _filters}、{@code _sort}、{@code _offset}、{@code _maxResults} 这些保留键不做转换。
     *
     * @param property 参数名称
     *
     * @return 转换后的参数名称
     */
    protected String transformDynamicPropertyIfNecessary(String property) {
        // The four reserved keys pass through unchanged; every other name goes through
        // StringUtils.camelCaseToUnderscore.
        if (needTransformDynamicProperty() &&
                !(CrudDao.FILTERS_PROP.equals(property) || CrudDao.SORT_PROP.equals(property) ||
                        CrudDao.OFFSET_PROP.equals(property) || CrudDao.MAX_RESULTS_PROP.equals(property))) {
            String prop = StringUtils.camelCaseToUnderscore(property, true);
            LOG.debug("transform property {} --> {}", property, prop);
            return prop;
        } else {
            return property;
        }
    }

    /**
     * 当前 {@linkplain #crudDao} 是否需要拆分级联查询
     *
     * <p>默认返回结果主要通过实现类的的注解来判断的：
     * 如果使用了注解 {@linkplain com.renbetec.gone.dao.MyBatisMapper} 返回 true，否则返回 false
     *
     * <p>如果不希望级联属性被拆开，则需要复写此方法并使其返回 false。
     *
     * @return 如果需要拆分级联属性，则返回 true，否则返回 false
     */
    protected boolean needSplitCascadeProperty() {
        CrudDao<E, ID> dao = getCrudDao();
        // AnnotationUtils.findAnnotation also searches superclasses and interfaces, so a DAO that
        // implements an annotated mapper interface counts; with no DAO set, the result is false.
        return (null != dao) && (null != AnnotationUtils.findAnnotation(dao.getClass(), MyBatisMapper.class));
    }

    /**
     * 当前 {@linkplain #crudDao} 是否需要转换动态参数
     * <p/>
     * 默认返回的是 true，表示 {@linkplain Filters} 和 {@linkplain Sort} 参数的属性名称会
     * 转换为下划线方式的名称。
     * 如果不需要转换则需复写此方法并返回 false。
     *
     * @return 是否需要转换动态参数
     */
    protected boolean needTransformDynamicProperty() {
        return true;
    }

    /**
     * Every query builder starts from a new mutable map taken from here.
     */
    protected Map<String, Object> createParamsMap() {
        return new HashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    public CrudServiceImpl() {
        // Example: class UserServiceImpl extends CrudServiceImpl<User, Long> yields User.class; a
        // raw subclass, or a type variable or parameterized type as the first argument, fails, and
        // so does an intermediate subclass without its own type arguments.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof Class) {
            throw new IllegalStateException("Internal error: TypeReference constructed without actual type information");
        }

        type = ((ParameterizedType)type).getActualTypeArguments()[0];
        if (!(type instanceof Class)) {
            throw new IllegalStateException("type parameter must be a certain type");
        }

        this.entityClass = (Class<E>)type;
    }
}
