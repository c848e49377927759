/*
 * Abstract subclass of InsulinPenManager that passes null to the manager's constructor and exposes
 * one public static map shared by all code.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseInsulinDevice extends InsulinPenManager {

    /**
     * Shared static registry.
     */
    public static final Map registry = new HashMap();

    private static boolean initialized = false;

    protected BaseInsulinDevice() {
        super(null);
    }

}
