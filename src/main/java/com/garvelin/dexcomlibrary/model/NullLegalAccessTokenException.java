/*
 * Checked exception with no fields or message of its own.
 */
package com.garvelin.dexcomlibrary.model;

public class NullLegalAccessTokenException extends Exception
{
}
