package com.garvelin.devicesync.metersync;

/**
 * Holds values that control combined rx parsing, e.g., if bytes rxed from combined device should be dropped.
 */
class ParseResponseResult {
  /**
   * The defaults consume nothing, keep parsing and report no protocol error.
   */
  public int consumeByteCount = 0;
  public boolean stopParsing = false;
  public MeterSyncProtocol.SyncProtocolError protocolError = MeterSyncProtocol.SyncProtocolError.NONE;

  public ParseResponseResult() {}
}
