/*
 * A runtime-retained marker annotation for classes and functions, with no parameters.
 */
package com.garvelin.library.utilities

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExcludeFromJacocoGeneratedReport
