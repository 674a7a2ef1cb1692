package com.renbetec.gone.entity;

import java.io.Serializable;

public interface Idable<ID extends Serializable> {
    /**
     * 获取主键标识
     * @return 主键标识
     */
    ID getId();

    /**
     * 设置主键标识
     * @param id 主键标识
     */
    void setId(ID id);
}
