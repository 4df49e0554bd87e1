package com.ralrolor.mobihelp.data.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Annotation that is used to specify setters in a class for json fields
 */
public @interface JsonSetter {
    /**
     * Json key whose value is passed to this setter; a JsonGetter getter with the same key is
     * also required.
     */
    String value();
}
