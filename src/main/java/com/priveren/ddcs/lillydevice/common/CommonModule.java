/*
 * Declares no members and does nothing on its own.
 */
package com.priveren.ddcs.lillydevice.common;

public class CommonModule {
}
