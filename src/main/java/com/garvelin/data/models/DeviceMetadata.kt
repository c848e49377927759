/*
 * Empty open base type that DialoqMetadata and LillyTempoMetadata extend.
 */
package com.garvelin.data.models

open class DeviceMetadata
