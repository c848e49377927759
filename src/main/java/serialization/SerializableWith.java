/*
 * Annotation visible at run time that names a serializer class, defaulting to KSerializer itself.
 */
package serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SerializableWith {

    Class with() default KSerializer.class;

}
