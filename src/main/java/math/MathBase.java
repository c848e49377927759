/*
 * Empty abstract class in the math package that declares no members.
 */
package math;

abstract class MathBase { }
