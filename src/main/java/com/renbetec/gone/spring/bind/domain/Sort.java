/*
 * Ordered list of sort orders, each a direction paired with a property. Orders are appended
 * fluently with add and combined with and. Iteration and toString follow insertion order, and
 * orders are never removed.
 */
package com.renbetec.gone.spring.bind.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Sort implements Iterable<Sort.Order>, Serializable {
    private static final long serialVersionUID = 1L;

    public static enum Direction {
        ASC, DESC;

        /**
         * Matching ignores case. A null or unknown name yields null instead of an exception:
         * "desc" gives DESC, while "down" and null both give null.
         */
        public static Direction forName(String name) {
            try {
                return valueOf(name.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Direction direction;

        private final String property;

        public Order(Direction direction, String property) {
            this.direction = direction;
            this.property = property;
        }

        public Direction getDirection() {
            return direction;
        }

        public String getProperty() {
            return property;
        }

        @Override
        public String toString() {
            // Renders the property followed by the direction, for example "createdDate DESC".
            return property + " " + direction;
        }
    }

    private List<Order> orders = new ArrayList<>();

    public static Sort create() {
        return new Sort();
    }

    /**
     * Unlike and, this changes the current sort and returns the same instance.
     */
    public Sort add(Direction direction, String property) {
        orders.add(new Order(direction, property));
        return this;
    }

    //返回合并后的新排序，不修改当前对象
    public Sort and(Sort sort) {
        // A null argument returns this same instance, not a copy.
        if (sort == null) {
            return this;
        }
        Sort these = new Sort();
        these.orders.addAll(orders);
        these.orders.addAll(sort.orders);
        return these;
    }

    public int size() {
        return orders.size();
    }

    @Override
    public Iterator<Order> iterator() {
        return orders.iterator();
    }

    @Override
    public String toString() {
        return orders.toString();
    }
}
