/*
 * Routes every log call through one replaceable LogProxy held in a static field. Each static
 * method turns its message object into a string with toString and forwards it, with the tag and
 * optional throwable, to the proxy method of the same name. Whatever the proxy returns is passed
 * straight back. Until initialize installs a proxy, the default one discards every message and
 * returns 0.
 */
package com.garvelin.dexcomlibrary.logger;

public class DexLog {

    /**
     * Five levels, each in a plain form and a throwable form; the int results come back unchanged
     * through the static wrappers.
     */
    public interface LogProxy {

        int d(String tag, String msg);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg);

        int w(String tag, String msg);

        int d(String tag, String msg, Throwable tr);

        int e(String tag, String msg, Throwable tr);

        int i(String tag, String msg, Throwable tr);

        int v(String tag, String msg, Throwable tr);

        int w(String tag, String msg, Throwable tr);
    }

    /**
     * Default proxy: every method ignores its arguments and returns 0, so logging before
     * initialize produces no output.
     */
    private static LogProxy s_proxy = new LogProxy() {
        @Override
        public int d(String tag, String msg) {
            return 0;
        }

        @Override
        public int e(String tag, String msg) {
            return 0;
        }

        @Override
        public int i(String tag, String msg) {
            return 0;
        }

        @Override
        public int v(String tag, String msg) {
            return 0;
        }

        @Override
        public int w(String tag, String msg) {
            return 0;
        }

        @Override
        public int d(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int e(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int i(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int v(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int w(String tag, String msg, Throwable tr) {
            return 0;
        }
    };

    /**
     * msg.toString() runs before the proxy is reached, so a null msg throws NullPointerException
     * even with the default proxy; the same holds for every wrapper below.
     */
    public static int d(String tag, Object msg) {
        return s_proxy.d(tag, msg.toString());
    }

    public static int e(String tag, Object msg) {
        return s_proxy.e(tag, msg.toString());
    }

    public static int i(String tag, Object msg) {
        return s_proxy.i(tag, msg.toString());
    }

    public static int v(String tag, Object msg) {
        return s_proxy.v(tag, msg.toString());
    }

    public static int w(String tag, Object msg) {
        return s_proxy.w(tag, msg.toString());
    }

    public static int d(String tag, Object msg, Throwable tr) {
        return s_proxy.d(tag, msg.toString(), tr);
    }

    public static int e(String tag, Object msg, Throwable tr) {
        return s_proxy.e(tag, msg.toString(), tr);
    }

    public static int i(String tag, Object msg, Throwable tr) {
        return s_proxy.i(tag, msg.toString(), tr);
    }

    public static int v(String tag, Object msg, Throwable tr) {
        return s_proxy.v(tag, msg.toString(), tr);
    }

    public static int w(String tag, Object msg, Throwable tr) {
        return s_proxy.w(tag, msg.toString(), tr);
    }

    /**
     * Replaces the proxy for all later calls from any caller; the argument is stored as given, so
     * passing null makes every later logging call throw NullPointerException.
     */
    public static void initialize(LogProxy proxy) {
        s_proxy = proxy;
    }
}
