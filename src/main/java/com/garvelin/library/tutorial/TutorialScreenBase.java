/*
 * Empty abstract base class declaring no members or behavior.
 */
package com.garvelin.library.tutorial;

public abstract class TutorialScreenBase {
}
