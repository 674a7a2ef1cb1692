package com.renbetec.gone.spring.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures how search keywords from the request parameters are bound to a filters argument.
 * <ul>
 * <li>The search keywords may be restricted by providing a list of allowed names.</li>
 * <li>Search keywords may be excluded by providing a list of denied names.</li>
 * <li>Date formats used to parse date fields may be given.</li>
 * <li>Search keyword names may be mapped to other field names.</li>
 * </ul>
 */
@Target({
        // Read from the parameter first and from the method only when the parameter has none.
        // Empty allow and deny lists impose no restriction.
        ElementType.METHOD, ElementType.PARAMETER
})
@Retention(RetentionPolicy.RUNTIME)
public @interface FiltersConfig {

    /**
     * An allow list of search keywords. If defined only those search keywords are taken into
     * account.
     * 
     * @return Array of the allowed search keyword names.
     */
    String[] allow() default {};

    /**
     * A deny list of search keywords. If defined those search keywords are excluded from search.
     * 
     * @return Array of the denied search keyword names.
     */
    String[] deny() default {};

    /**
     * Date patterns tried in order to parse values of date fields. If none matches, the default
     * date conversion is used.
     * 
     * @return Array of date formats.
     */
    String[] dateFormats() default {};

    /**
     * Maps search keyword names to field names, each entry in the form {@code name:field}.
     * 
     * @return Array of search keyword name mappings.
     */
    String[] transform() default {};

}
