/*
 * Base holder for a request path: subclasses assign mUrl, and getUrl returns it.
 */
package com.garvelin.serversync;

public abstract class NonSsv2SyncParams {
    protected String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
