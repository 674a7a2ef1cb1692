/*
 * Holds an ordered, mutable list of query conditions, each made of a property, an SQL-style
 * operator and one or more values. Operator maps each constant to its SQL keyword through
 * toString, and for the LIKE family it adds % wildcards to values. Filter applies that wrapping
 * lazily as its values are iterated, and it accepts an array, a collection, an enumeration or a
 * single object. Filters offers chainable builders that append through add, plus removal and
 * lookup by property, and an and() that merges into a new instance.
 */
package com.renbetec.gone.spring.bind.domain;

import com.renbetec.gone.util.Castor;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Filters implements Iterable<Filters.Filter> {

    /**
     * toString gives each constant's SQL text, not its name. forName goes the other way by
     * constant name, so "cn" yields CN while "LIKE" yields null.
     */
    public static enum Operator {
        EQ("="), NE("<>"), GT(">"), LT("<"), GE(">="), LE("<="),
        /**
         * LK wraps its value the same way CN does, so like("name", "abc") matches %abc%.
         */
        LK("LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return CN.wrapValueIfNecessary(value);
            }
        },
        /**
         * NU and NN discard their value because their SQL takes no operand. Filter.iterator yields
         * a single null for them without calling this method.
         */
        NU("IS NULL") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return null;
            }
        },
        NN("IS NOT NULL") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return null;
            }
        },
        /**
         * A trailing % is appended unless one is already there: "ab" becomes "ab%" and "ab%" is
         * unchanged. If Castor.asString returns null, null is returned.
         */
        BW("LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                String s = Castor.asString(value);
                return (null != s) && !s.endsWith("%") ? s + "%" : s;
            }
        },
        /**
         * The negated forms reuse the wrapping of their positive counterpart (BN of BW, EN of EW,
         * NC of CN); only the SQL text differs.
         */
        BN("NOT LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return BW.wrapValueIfNecessary(value);
            }
        },
        EW("LIKE") {

            @Override
            public Object wrapValueIfNecessary(Object value) {
                String s = Castor.asString(value);
                return (null != s) && !s.startsWith("%") ? "%" + s : s;
            }
        },
        EN("NOT LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return EW.wrapValueIfNecessary(value);
            }
        },
        CN("LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                // EW runs first, then BW: "ab" becomes "%ab" and then "%ab%". Each step checks its
                // own end, so "%ab%" is left as is.
                return BW.wrapValueIfNecessary(EW.wrapValueIfNecessary(value));
            }
        },
        NC("NOT LIKE") {
            @Override
            public Object wrapValueIfNecessary(Object value) {
                return CN.wrapValueIfNecessary(value);
            }
        };

        private final String op;

        private Operator(String op) {
            this.op = op;
        }

        /**
         * This default serves EQ through LE and returns the value untouched.
         */
        public Object wrapValueIfNecessary(Object value) {
            return value;
        }

        /**
         * The match is case-insensitive on the constant name. A null name also ends as null,
         * because the NullPointerException from toUpperCase is caught.
         */
        public static Operator forName(String name) {
            try {
                return valueOf(name.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return this.op;
        }
    }

    public static class Filter implements Iterable<Object> {

        private String property;

        private Operator operator;

        private Object values;   //values 可能是个数组，也可能是个集合…

        /**
         * Only the operator is validated. values is stored as given, without copying.
         */
        public Filter(String property, Operator operator, Object values) {
            if (null == operator) {
                throw new IllegalArgumentException("operator must be not null");
            }
            this.property = property;
            this.operator = operator;
            this.values = values;
        }

        public String getProperty() {
            return property;
        }

        public Operator getOperator() {
            return operator;
        }

        public Object getValues() {
            return values;
        }

        @Override
        public Iterator<Object> iterator() {
            // NU and NN yield exactly one null element, whatever values holds.
            if (isNullOp(operator)) {
                return Iterators.forArray(new Object[]{null});
            }
            // For every other operator, null values iterate as empty.
            final Object values = this.values != null ? this.values : new Object[]{};
            final Function<Object, Object> func = new Function<Object, Object>() {
                @Override
                public Object apply(Object input) {
                    return operator.wrapValueIfNecessary(input);
                }
            };
            // Collections and enumerations are transformed lazily, so each element passes through
            // wrapValueIfNecessary only when it is read. An Enumeration can be traversed only
            // once, so a second iteration over the same Filter finds no elements.
            if (values instanceof Collection) {
                return Iterators.transform(((Collection) values).iterator(), func);
            }
            if (values instanceof Enumeration) {
                return Iterators.transform(Iterators.forEnumeration((Enumeration<?>) values), func);
            }
            final Class<?> clazz = values.getClass();
            // java.lang.reflect.Array also handles primitive arrays such as int[], boxing each
            // element. The varargs factories pass an Object[].
            if (clazz.isArray()) {
                // UnmodifiableIterator makes remove unsupported. len is captured once, when the
                // iterator is created.
                return new UnmodifiableIterator<Object>() {
                    private int index = 0;
                    private int len = Array.getLength(values);
                    @Override
                    public boolean hasNext() {
                        return index < len;
                    }

                    @Override
                    public Object next() {
                        return func.apply(Array.get(values, index++));
                    }
                };
            }
            // For example, a String "x" under BW yields the single element "x%".
            return Iterators.forArray(new Object[]{func.apply(values)});   //如果只是一个对象
        }

        private boolean isNullOp(Operator op) {
            return Operator.NU == op || Operator.NN == op;
        }

        @Override
        public String toString() {
            // The values are shown after wrapping: contains("name", "ab") prints "Filter: name
            // LIKE [%ab%]".
            return "Filter: " + property + " " + operator + " " + Iterators.toString(iterator());
        }

        /**
         * These factories store all the varargs as one filter's values: eq("id", 1, 2) makes one
         * filter over {1, 2}, not two filters.
         */
        public static Filter eq(String property, Object... values) {
            return new Filter(property, Operator.EQ, values);
        }

        public static Filter ne(String property, Object... values) {
            return new Filter(property, Operator.NE, values);
        }

        public static Filter gt(String property, Object... values) {
            return new Filter(property, Operator.GT, values);
        }

        public static Filter lt(String property, Object... values) {
            return new Filter(property, Operator.LT, values);
        }

        public static Filter ge(String property, Object... values) {
            return new Filter(property, Operator.GE, values);
        }

        public static Filter le(String property, Object... values) {
            return new Filter(property, Operator.LE, values);
        }

        public static Filter like(String property, Object... values) {
            return new Filter(property, Operator.LK, values);
        }

        public static Filter isNull(String property) {
            return new Filter(property, Operator.NU, null);
        }

        public static Filter isNotNull(String property) {
            return new Filter(property, Operator.NN, null);
        }

        public static Filter beginsWith(String property, Object... values) {
            return new Filter(property, Operator.BW, values);
        }

        public static Filter notBeginsWith(String property, Object... values) {
            return new Filter(property, Operator.BN, values);
        }

        public static Filter endsWith(String property, Object... values) {
            return new Filter(property, Operator.EW, values);
        }

        public static Filter notEndsWith(String property, Object... values) {
            return new Filter(property, Operator.EN, values);
        }

        public static Filter contains(String property, Object... values) {
            return new Filter(property, Operator.CN, values);
        }

        public static Filter notContains(String property, Object... values) {
            return new Filter(property, Operator.NC, values);
        }
    }

    /**
     * Insertion order is kept and duplicate properties are allowed. Lookup and removal act on the
     * first match only.
     */
    private List<Filter> filters = new ArrayList<>();

    public static Filters create() {
        return new Filters();
    }

    /**
     * Called with no arguments, this builds the empty instance that create() returns.
     */
    public Filters(Filter... filters) {
        for (Filter filter : filters) {
            add(filter);
        }
    }

    /**
     * Copies the Filter references into a fresh list. Later adds and removes on either instance
     * don't affect the other, but the Filter objects themselves are shared.
     */
    public Filters(Filters filters) {
        if (filters != null) {
            for (Filter filter : filters) {
                add(filter);
            }
        }
    }

    /**
     * Removes and returns only the first filter whose property equals the argument, or returns
     * null if none matches. equals is called on property, so the argument must not be null.
     */
    public Filter remove(String property) {
        Iterator<Filter> it = iterator();
        while (it.hasNext()) {
            Filters.Filter f = it.next();
            if (property.equals(f.getProperty())) {
                it.remove();
                return f;
            }
        }
        return null;
    }

    public Filters eq(String property, Object... values) {
        return add(Filter.eq(property, values));
    }

    public Filters ne(String property, Object... values) {
        return add(Filter.ne(property, values));
    }

    public Filters gt(String property, Object... values) {
        return add(Filter.gt(property, values));
    }

    public Filters lt(String property, Object... values) {
        return add(Filter.lt(property, values));
    }

    public Filters ge(String property, Object... values) {
        return add(Filter.ge(property, values));
    }

    public Filters le(String property, Object... values) {
        return add(Filter.le(property, values));
    }

    public Filters like(String property, Object... values) {
        return add(Filter.like(property, values));
    }

    public Filters isNull(String property) {
        return add(Filter.isNull(property));
    }

    public Filters isNotNull(String property) {
        return add(Filter.isNotNull(property));
    }

    public Filters beginsWith(String property, Object... values) {
        return add(Filter.beginsWith(property, values));
    }

    public Filters notBeginsWith(String property, Object... values) {
        return add(Filter.notBeginsWith(property, values));
    }

    public Filters endsWith(String property, Object... values) {
        return add(Filter.endsWith(property, values));
    }

    public Filters notEndsWith(String property, Object... values) {
        return add(Filter.notEndsWith(property, values));
    }

    public Filters contains(String property, Object... values) {
        return add(Filter.contains(property, values));
    }

    public Filters notContains(String property, Object... values) {
        return add(Filter.notContains(property, values));
    }

    /**
     * Every builder ends here. Returning this lets calls chain, for example
     * Filters.create().eq("a", 1).isNull("b").
     */
    public Filters add(Filter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * A null op fails in the Filter constructor with IllegalArgumentException.
     */
    public Filters add(String property, Operator op, Object... values) {
        return add(new Filter(property, op, values));
    }

    //返回合并后的新条件集合，不修改当前对象
    public Filters and(Filters filters) {
        // With a null argument, the receiver itself is returned rather than a copy.
        if (filters == null) {
            return this;
        }
        Filters these = new Filters(this);
        for (Filter filter : filters) {
            these.add(filter);
        }
        return these;
    }

    public void clear() {
        filters.clear();
    }

    public int size() {
        return filters.size();
    }

    /**
     * Returns the first filter for the property, or null. Unlike remove, equals is called on each
     * stored filter's property.
     */
    public Filter getFilterFor(String property) {
        for (Filter filter : filters) {
            if (filter.getProperty().equals(property)) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public Iterator<Filter> iterator() {
        // This is the backing list's own iterator, so its remove changes this instance;
        // remove(String) depends on that.
        return filters.iterator();
    }

}
