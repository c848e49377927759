package com.garvelin.util.exception

import com.fenlevio.fensalor.error.EngineError

/**
 * The device engine reported an error; error tells which step failed and its code.
 */
class FensalorDeviceException(val error: EngineError) : DeviceException(error.toString())
