/*
 * Abstract base type for care program models; it declares no members and holds no state.
 */
package com.garvelin.data.gkmodels.careprograms;

abstract public class CareProgramBase
{
}
