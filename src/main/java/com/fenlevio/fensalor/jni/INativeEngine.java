package com.fenlevio.fensalor.jni;

import com.fenlevio.fensalor.extractor.Extractor;

import java.util.List;

public interface INativeEngine {
    /**
     * Starts the engine with the extractors it may run.
     */
    public void start(List<Extractor> list);

    public void stop();
}
