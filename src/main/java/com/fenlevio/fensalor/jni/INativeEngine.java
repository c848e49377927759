package com.fenlevio.fensalor.jni;

import java.util.List;

public interface INativeEngine {
    /**
     * The list is raw-typed, so its element type is not checked at compile time.
     */
    public void start(List list);

    public void stop();
}
