/*
 * Declares a lookup that returns a component typed as the requested class.
 */
package com.garvelin.dexcomlibrary.componentinterface;

public interface ComponentStore
{
    public <T> T getComponent(Class<T> classOfT);
}
