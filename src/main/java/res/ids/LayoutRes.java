/*
 * Holds one public static int that is not final, so any code can read or overwrite it.
 */
package res.ids;

public abstract class LayoutRes {

    public static int layoutResId = 2130968903;
}
