/*
 * Declares an empty abstract class with no members, so only its subclasses can be instantiated.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

public abstract class ConnectMarkerD
{

}
