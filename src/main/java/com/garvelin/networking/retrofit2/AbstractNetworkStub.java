/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.garvelin.networking.retrofit2;

public abstract class AbstractNetworkStub {

}
