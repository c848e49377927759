/*
 * Empty abstract base type with no members, so it adds no state or behaviour to anything that
 * extends it.
 */
package com.garvelin.logbook.activity.ftue;

public abstract class FtueBase {

}
