/*
 * Collects filter conditions one by one and returns them as an array, which the query services
 * combine with AND.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个添加、并列（and）的过滤条件
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /**
     * Each call returns a new array, and an empty builder gives an empty array.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
