package com.renbetec.gone.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据记录审计接口
 *
 * <p>
 *     考虑到使用MyBatis，在实体设计中引入审计能够得到数据基本信息
 *     记录，这只是一个基本的审计方案，其中范型 {@code U} 用来标识
 *     该操作者，根据实际需要使用
 * </p>
 */
public interface Auditable<U, ID extends Serializable> extends Idable<ID> {
    /**
     * 获取实体创建者
     *
     * @return 实体创建者
     */
    U getCreatedBy();

    /**
     * 设置实体创建者
     * @param createdBy 实体创建者
     */
    void setCreatedBy(U createdBy);

    /**
     * 获取实体创建时间
     * @return 实体创建时间
     */
    Date getCreatedDate();

    /**
     * 设置实体创建时间
     * @param createdDate 实体创建时间
     */
    void setCreatedDate(Date createdDate);

    /**
     * 获取实体的最近更新操作者
     * @return 实体最近更新操作者
     */
    U getLastModifiedBy();

    /**
     * 设置实体的最近更新操作者
     * @param lastModifiedBy 实体最近更新操作者
     */
    void setLastModifiedBy(U lastModifiedBy);

    /**
     * 获取实体的最近更新时间
     * @return 实体的最近更新时间
     */
    Date getLastModifiedDate();

    /**
     * 设置实体的最近更新时间
     * @param lastModifiedDate 实体的最近更新时间
     */
    void setLastModifiedDate(Date lastModifiedDate);
}
