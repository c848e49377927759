/*
 * Empty abstract base type with no fields or methods.
 */
package com.garvelin.devicesync.metersync;

public abstract class CommunicationParameters {

}
