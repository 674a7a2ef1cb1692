package com.renbetec.gone.service;

import com.renbetec.gone.spring.bind.domain.Filters;
import com.renbetec.gone.spring.bind.domain.Page;
import com.renbetec.gone.spring.bind.domain.Pageable;
import com.renbetec.gone.spring.bind.domain.Sort;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * CRUD 服务
 *
 * @param <E> 实体类
 * @param <ID> 实体主键类
 */
public interface CrudService<E, ID extends Serializable> {

    /**
     * 查找实体
     *
     * @param id 实体主键
     * @return 实体，或 {@code null}
     */
    E find(ID id);

    /**
     * 查找一个实体
     *
     * @param property 字段
     * @param value 字段值
     *
     * @return 实体， 或 {@code null}
     */
    E findOne(String property, Object value);

    /**
     * 查找一个实体
     *
     * @param params 查询参数
     * @return 实体，或 {@code null}
     */
    E findOne(Map<String, ?> params);

    /**
     * 查找实体列表
     *
     * @param property 键
     * @param value 键对应的值
     * @return 返回列表
     */
    List<E> findMany(String property, Object value);

    /**
     * 查找实体列表
     *
     * @param filters 过滤条件
     * @param sort 排序
     * @return 返回列表
     */
    List<E> findMany(Filters filters, Sort sort);

    /**
     * 查找实体列表
     *
     * @param filters 过滤条件
     * @param pageable 分页，可传递排序
     * @return 返回列表
     */
    List<E> findMany(Filters filters, Pageable pageable);

    /**
     * 批量查找
     *
     * @param params 查询参数
     * @return 返回列表
     */
    List<E> findMany(Map<String, ?> params);

    /**
     * 查找所有
     *
     * @return 返回列表
     */
    List<E> findAll();

    /**
     * 分页查找
     *
     * @param filters 过滤条件
     * @param pageable 分页，可传递排序
     * @return 返回分页
     */
    Page<E> findPage(Filters filters, Pageable pageable);

    /**
     * 统计查询结果总数量
     *
     * @param filters 查询条件
     * @return 返回查询结果总数量
     */
    int count(Filters filters);

    /**
     * 统计查询结果总数量
     *
     * @param property 字段
     * @param value 字段值
     *
     * @return 返回总数
     */
    int count(String property, Object value);

    /**
     * 统计查询结果总数量
     *
     * @param params 查询参数
     * @return 返回查询结果总数量
     */
    int count(Map<String, ?> params);

    /**
     * 统计总数量
     *
     * @return 返回总数量
     */
    int count();

    /**
     * 保存实体
     *
     * @param e 实体
     */
    void save(E e);

    /**
     * 更新实体
     *
     * @param e 实体
     */
    void update(E e);

    /**
     * 删除实体
     *
     * @param e 实体
     */
    void delete(E e);

    /**
     * 删除实体
     *
     * @param id 实体主键
     */
    void delete(ID id);

    /**
     * 批量删除
     *
     * @param ids 实体主键列表
     */
    void delete(ID[] ids);

    /**
     * 删除一条
     * @param property 字段
     * @param value 字段值
     */
    void delete(String property, Object value);

    /**
     * 批量删除
     *
     * @param params 查询条件
     */
    void delete(Map<String, ?> params);
}
