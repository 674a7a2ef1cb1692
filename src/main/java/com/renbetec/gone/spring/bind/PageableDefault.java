package com.renbetec.gone.spring.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link PageableDefault} directly maps onto the properties of a {@link Pageable} instance with
 * default values. Add this to a method or to the {@link Pageable} parameter.
 *
 */
@Inherited
@Target({
        // The resolver reads this only from the parameter. A size below 1 is rejected when the
        // defaults are read, while page is taken as given. Request values of 0 or less, or missing
        // ones, fall back to these.
        ElementType.PARAMETER, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface PageableDefault {

    /**
     * The default page the {@link PageableHandlerMethodArgumentResolver} should fall back to in
     * case no page number information can be found.
     * 
     * @return a page value
     */
    int page() default 1;

    /**
     * The default page size the {@link PageableHandlerMethodArgumentResolver} should fall back to
     * in case no page size information can be found.
     * 
     * @return a page size value
     */
    int size() default 20;

    /**
     * The default sort definitions, each in the form {@code property} or
     * {@code property-direction}.
     */
    String[] sort() default {};

    /**
     * Whether current sort parameters should be merged with default sort configuration.<br>
     * Default is true
     * 
     * @return a boolean value
     */
    boolean mergeSort() default true;

}
