/*
 * Holds one public static int that is not final, so any code can read or overwrite it.
 */
package res.ids;

public abstract class StringRes {

    public static int stringResId = 2132018812;
}
