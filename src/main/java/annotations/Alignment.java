package annotations;

import java.lang.annotation.Documented;

/**
 * Marks a class that groups preference keys and the fields that describe them. Read by nothing at
 * run time.
 */
@Documented
public @interface Alignment {
}
