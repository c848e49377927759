/*
 * Abstract base type that declares no fields or methods of its own.
 */
package com.garvelin.mids.core;

public abstract class MidsStateBase
{
	
}
