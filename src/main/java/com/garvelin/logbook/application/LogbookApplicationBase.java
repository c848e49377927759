/*
 * Empty abstract base type with no members, so it adds no state or behaviour to anything that
 * extends it.
 */
package com.garvelin.logbook.application;

public abstract class LogbookApplicationBase {

}
