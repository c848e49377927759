/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package com.garvelin.library.tasks;

public abstract class TaskBase {
}
