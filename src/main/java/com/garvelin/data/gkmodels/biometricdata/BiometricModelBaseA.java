/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.garvelin.data.gkmodels.biometricdata;

public abstract class BiometricModelBaseA {


}
