package com.ralrolor.mobihelp.data.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Annotation that marks the getters of json fields
 */
public @interface JsonGetter {
    /**
     * Json key the getter's value is written under; it also pairs the getter with the JsonSetter
     * of the same key.
     */
    String value();
}
