/*
 * Extends ApiListener with abstract cancel, completion and connectivity-error hooks.
 */
package com.garvelin.networking;

abstract public class UploadListener<Result> extends ApiListener<Result> {

    abstract public void onCancel();
    abstract public void onPostExecute();
    abstract public void onConnectivityError(Exception e);

}
