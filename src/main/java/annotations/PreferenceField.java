package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that names a stored preference and its type. Read by nothing at run time.
 */
@Documented
@Target(ElementType.FIELD)
public @interface PreferenceField {
}
