package com.renbetec.gone.spring.bind;

import com.renbetec.gone.spring.bind.domain.Sort;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@link SortDefault} annotation allows to configure the default {@link Sort} on a method
 * parameter.
 * 
 * @see PageableDefault#sort()
 */
@Deprecated
@Inherited
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SortDefault {

    /**
     * The sort definitions.
     * 
     * @return An array of field names.
     */
    String[] value();

    /**
     * The default direction for fields in this definition.
     * 
     * @return The direction of the annotated value.
     */
    Sort.Direction dir() default Sort.Direction.ASC;

    /**
     * Annotation to allow defining multiple {@link SortDefault} elements on one parameter.
     * 
     */
    @Inherited
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    @interface SortDefaults {

        /**
         * The default annotations.
         * 
         * @return An array of the concerned annotations.
         */
        SortDefault[] value();
    }
}
