/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.garvelin.library.fragment;

public abstract class FragmentBase {


}
