/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.library.servertasks.reminders;

public abstract class AbstractReminderBase {}
