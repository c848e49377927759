package com.garvelin.library.servertasks;

import java.io.File;

import org.apache.http.entity.FileEntity;

/**
 * A {@link org.apache.http.HttpEntity} which wraps a {@link FileEntity} and updates a listener as bytes are written to the entity.
 */
public class ProgressFileEntity extends ProgressHttpEntityWrapper {

    /**
     * FileEntity reports the file's size as content length, so progress is a share of the file
     * size.
     */
    public ProgressFileEntity(final File file, final String contentType, final HttpWriteListener listener) {
        super(new FileEntity(file, contentType), listener);
    }

}
