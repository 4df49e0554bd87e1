package com.ralrolor.mobihelp.data.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Annotation used to declare key for JSON objects.
 * Can be used for classes only.
 */
public @interface JsonClass {
    /**
     * Outer json key the class is wrapped under and looked up by in JsonClassRegistry.
     */
    String value();
}
