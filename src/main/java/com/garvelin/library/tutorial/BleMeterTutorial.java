/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package com.garvelin.library.tutorial;

public interface BleMeterTutorial {
}
