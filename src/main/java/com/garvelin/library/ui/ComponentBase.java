/*
 * Declares an empty abstract base class with a no-argument constructor that does nothing.
 */
package com.garvelin.library.ui;

public abstract class ComponentBase {

    public ComponentBase()
    {}
}
