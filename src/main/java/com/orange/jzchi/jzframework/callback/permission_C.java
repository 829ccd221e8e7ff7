/*
 * Callback with one method for each outcome of a request, each given the permission string.
 */
package com.orange.jzchi.jzframework.callback;

public interface permission_C {
    public abstract void requestSuccess(String permission);

    public abstract void requestFalse(String permission);
}
