// Stand-in for the pump-link SDK's design-by-contract checks (no registry serves that SDK).
package com.garvelin.devicesync.minimed.util;

public final class Contract {

    public static void pre(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Precondition failed");
        }
    }

    public static void preNonNull(Object value) {
        pre(value != null);
    }

    public static void preString(String value) {
        pre(value != null && value.length() > 0);
    }

    public static void post(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Postcondition failed");
        }
    }

    private Contract() {
    }
}
