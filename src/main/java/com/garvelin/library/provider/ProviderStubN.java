/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.garvelin.library.provider;

public abstract class ProviderStubN {
}
