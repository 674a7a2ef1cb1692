package com.renbetec.gone.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 用于实现CRUD功能的DAO接口
 *
 * <p>
 *      一般的，为某个实体创建一个对应的Dao，可以从这个接口继承之。
 *      该接口支持分页，排序以及对指定字段的条件查询，如果查询场景较为
 *      复杂，则应该创建对应的Specification以及相应的Dao接口
 * </p>
 */
public interface CrudDao<E, ID extends Serializable> {
    /**
     * 查询起始记录号属性
     */
    String OFFSET_PROP = "_offset";

    /**
     * 返回最大记录数属性
     */
    String MAX_RESULTS_PROP = "_maxResults";

    /**
     * 记录过滤条件属性
     */
    String FILTERS_PROP = "_filters";

    /**
     * 排序条件属性
     */
    String SORT_PROP = "_sort";

    /**
     * 按主键{@code ID}查询指定实体对象
     *
     * @param id 主键{@code ID}
     * @return 找到的实体对象，如果不存在则返回{@code null}
     */
    E find(ID id);

    /**
     * 查询单一实体对象，如果创建Dao对象时指定了泛型参数，则可以考虑使用此方法
     *
     * @param criteria 查询条件集合
     * @return 找到的实体对象，否则返回{@code null}
     */
    E findOne(Map<String, ?> criteria);

    /**
     * 查询符合条件的实体对象列表
     * @param criteria 查询条件集合
     * @return 实体对象列表
     */
    List<E> findMany(Map<String, ?> criteria);

    /**
     * 查找符合条件的实体总数
     * @param criteria 查询条件集合
     * @return 符合条件的实体总数
     */
    int count(Map<String, ?> criteria);

    /**
     * 保存指定的实体对象
     *
     * @param e 实体对象
     */
    void save(E e);

    /**
     * 更新指定的实体对象
     *
     * @param e 实体对象
     */
    void update(E e);

    /**
     * 删除指定的实体对象
     *
     * @param e 实体对象
     */
    void delete(E e);
}
