/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.mids.adapter;

public abstract class FeedbackAdapterStubB {
}
