/*
 * Holds the id, number and name that every cached model object shares. All three are fixed at
 * construction. toString returns only the number, so a logged or printed object shows its code.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 模型缓存对象的基类：id、编码、名称
 */
public abstract class BaseCache {

    private final Long id;
    private final String number;
    private final String name;

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return number;
    }
}
