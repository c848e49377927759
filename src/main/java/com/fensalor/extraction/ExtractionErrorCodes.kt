/*
 * Pairs extraction failure kinds with numeric error codes; unexpected device data is 10.
 */
package com.fensalor.extraction

enum class ExtractionErrorCodes(val errorCode: Int) {
  ERROR_CODE_UNEXPECTED_DATA_FROM_DEVICE(10)
}
