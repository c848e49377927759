/*
 * Carries everything one successful transmitter connection produced: identity and sync time, the
 * current and backfilled glucose, calibration bounds, command responses, and diagnostic, motion
 * and battery data. The constructor is private, so instances come only from the nested Builder,
 * whose chained setters fill fields that build then hands over in one call. The builder swaps a
 * missing backfill list for an empty one. The four data-stream bounds are kept as plain seconds,
 * with null becoming 0, and are wrapped in a new TransmitterTime on every read. Apart from those
 * bounds, every field is set once in the constructor and has no setter.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord;
import com.garvelin.dexcomlibrary.model.CalBounds;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.model.TransmitterBattery;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

import java.util.ArrayList;
import java.util.List;

public class EvConnectionSuccess {

  private final TransmitterInfo m_transmitterInfo;
  private final BluetoothDeviceRecord m_deviceRecord;
  private final TransmitterSyncTime m_transmitterSyncTime;
  private final TransmitterTime m_sessionSignature;
  private final Glucose m_glucose;
  private final CalBounds m_calBounds;
  private final CgmCommandResponses m_commandResponses;
  private final List<Glucose> m_backfillGlucose;
  private final boolean m_isTransmitterLowBattery;
  private final TransmitterTime m_backfillMinStartTime;
  /**
   * These four stream bounds hold seconds, not TransmitterTime objects, and 0 marks a bound that
   * was never supplied. They are not final, but they are assigned only in the constructor.
   */
  private long m_privateDataStreamStart;
  private long m_privateDataStreamEnd;
  private long m_motionDataStreamStart;
  private long m_motionDataStreamEnd;
  private String m_diagnosticManifest;
  private String m_diagnosticEncryptionInfo;
  private CalibrationType m_calType;
  private TransmitterBattery m_transmitterBattery;
  private String m_diagnosticData;
  private List<MotionDataRecord> m_motionDataRecords;

  /**
   * Each call builds a new TransmitterTime from the stored seconds. An absent bound comes back as
   * TransmitterTime(0), not null, so callers see no difference between a missing bound and one at
   * second zero.
   */
  public TransmitterTime getMotionDataStreamEnd() {
    return new TransmitterTime(m_motionDataStreamEnd);
  }

  public TransmitterTime getMotionDataStreamStart() {
    return new TransmitterTime(m_motionDataStreamStart);
  }

  public TransmitterTime getPrivateDataStreamEnd() {
    return new TransmitterTime(m_privateDataStreamEnd);
  }

  public TransmitterTime getPrivateDataStreamStart() {
    return new TransmitterTime(m_privateDataStreamStart);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("EV_CONNECTION_SUCCESS:").append('\n');
    sb.append('{').append('\n');
    sb.append("connectionSyncTime=").append(m_transmitterSyncTime == null ? "null" : m_transmitterSyncTime.toString()).append('\n');
    sb.append("sessionSignature=").append(m_sessionSignature).append('\n');
    sb.append("transmitterInfo=").append(m_transmitterInfo == null ? "null" : m_transmitterInfo.toString()).append('\n');
    sb.append("deviceRecord=").append(m_deviceRecord == null ? "null" : m_deviceRecord.toString()).append('\n');
    sb.append("glucose=").append(m_glucose == null ? "null" : m_glucose.toString()).append('\n');
    sb.append("calBounds=").append(m_calBounds == null ? "null" : m_calBounds.toString()).append('\n');
    sb.append("commandResponses=").append(m_commandResponses).append('\n');
    sb.append("isTransmitterLowBattery=").append(m_isTransmitterLowBattery);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Reached only through Builder.build. Lists and other objects are stored as the same references
   * that were passed in.
   */
  private EvConnectionSuccess(TransmitterInfo transmitterInfo, BluetoothDeviceRecord deviceRecord,
                              TransmitterSyncTime transmitterSyncTime, TransmitterTime sessionSignature,
                              Glucose glucose, CalBounds calBounds, CgmCommandResponses commandResponses,
                              List<Glucose> backfillGlucose, String diagnosticManifest, String diagnosticEncryptionInfo,
                              TransmitterTime  privateDataStreamStart, TransmitterTime privateDataStreamEnd,
                              String diagnosticData, TransmitterTime backfillMinStartTime,
                              TransmitterTime motionDataStreamStart, TransmitterTime motionDataStreamEnd,
                              List<MotionDataRecord> motionDataRecords, boolean isTransmitterLowBattery,
                              CalibrationType sessionCalType, TransmitterBattery transmitterBattery) {

    m_transmitterInfo = transmitterInfo;
    m_deviceRecord = deviceRecord;
    m_transmitterSyncTime = transmitterSyncTime;
    m_sessionSignature = sessionSignature;
    m_glucose = glucose;
    m_calBounds = calBounds;
    m_commandResponses = commandResponses;
    m_backfillGlucose = backfillGlucose;
    m_backfillMinStartTime = backfillMinStartTime;
    m_isTransmitterLowBattery = isTransmitterLowBattery;
    m_diagnosticManifest = diagnosticManifest;
    m_diagnosticEncryptionInfo = diagnosticEncryptionInfo;
    m_calType = sessionCalType;
    m_transmitterBattery = transmitterBattery;
    m_diagnosticData = diagnosticData;
    // Each TransmitterTime bound is reduced to its seconds count, or 0 when null. For example, a
    // start whose getTimeInSeconds is 3600 is stored as 3600, and getPrivateDataStreamStart later
    // returns a new TransmitterTime(3600).
    if (privateDataStreamStart == null) {
      m_privateDataStreamStart = 0;
    } else {
      m_privateDataStreamStart = privateDataStreamStart.getTimeInSeconds();
    }
    if (privateDataStreamEnd == null) {
      m_privateDataStreamEnd = 0;
    } else {
      m_privateDataStreamEnd = privateDataStreamEnd.getTimeInSeconds();
    }
    m_motionDataRecords = motionDataRecords;
    if (motionDataStreamStart == null) {
      m_motionDataStreamStart = 0;
    } else {
      m_motionDataStreamStart = motionDataStreamStart.getTimeInSeconds();
    }
    if (motionDataStreamEnd == null) {
      m_motionDataStreamEnd = 0;
    } else {
      m_motionDataStreamEnd = motionDataStreamEnd.getTimeInSeconds();
    }
  }

  /**
   * Never null when built through Builder, which substitutes an empty list. The stored list itself
   * is returned, so changes a caller makes to it show up in this object.
   */
  public List<Glucose> getBackfillGlucose() {
    return m_backfillGlucose;
  }

  /**
   * Null when the builder never set it, since no default is applied.
   */
  public TransmitterTime getBackfillMinStartTime() {
    return m_backfillMinStartTime;
  }

  public CalBounds getCalBounds() {
    return m_calBounds;
  }

  public CalibrationType getCalType() { return m_calType; }

  public CgmCommandResponses getCommandResponses() {
    return m_commandResponses;
  }

  public BluetoothDeviceRecord getDeviceRecord() {
    return m_deviceRecord;
  }

  public String getDiagnosticData() { return m_diagnosticData; }

  public String getDiagnosticEncryptionInfo() { return m_diagnosticEncryptionInfo; }

  public String getDiagnosticManifest() { return m_diagnosticManifest; }

  public Glucose getGlucose() {
    return m_glucose;
  }

  /**
   * Unlike the backfill list, this one has no empty default and is null when setMotionData was
   * never called.
   */
  public List<MotionDataRecord> getMotionDataRecords() { return m_motionDataRecords; }

  public TransmitterTime getSessionSignature() {
    return m_sessionSignature;
  }

  public TransmitterBattery getTransmitterBattery() { return m_transmitterBattery; }

  public TransmitterInfo getTransmitterInfo() {
    return m_transmitterInfo;
  }

  public TransmitterSyncTime getTransmitterSyncTime() {
    return m_transmitterSyncTime;
  }

  public boolean isTransmitterLowBattery() {
    return m_isTransmitterLowBattery;
  }

  /**
   * Every setter returns this so calls can be chained, and any field left unset reaches the object
   * as null, or false for the low-battery flag.
   */
  public static class Builder {

    private TransmitterInfo m_transmitterInfo;
    private BluetoothDeviceRecord m_deviceRecord;
    private TransmitterSyncTime m_transmitterSyncTime;
    private TransmitterTime m_sessionSignature;
    private Glucose m_glucose;
    private CalBounds m_calBounds;
    private CgmCommandResponses m_commandResponses;
    private List<Glucose> m_backfillGlucose;
    private boolean m_isTransmitterLowBattery;
    private String m_diagnosticManifest;
    private String m_diagnosticEncryptionInfo;
    private CalibrationType m_calibrationType;
    private TransmitterBattery m_transmitterBattery;
    private String m_diagnosticData;
    private TransmitterTime m_privateDataStreamStart;
    private TransmitterTime m_privateDataStreamEnd;
    private TransmitterTime m_motionDataStreamStart;
    private TransmitterTime m_motionDataStreamEnd;
    private List<MotionDataRecord> m_motionDataRecords;
    private TransmitterTime m_backfillMinStartTime;

    /**
     * The substituted empty list is also stored back in the builder, so a second build from the
     * same builder shares that list instance.
     */
    public EvConnectionSuccess build() {

      if(m_backfillGlucose == null) {
        m_backfillGlucose = new ArrayList<>();
      }

      return new EvConnectionSuccess(m_transmitterInfo, m_deviceRecord, m_transmitterSyncTime,
                                     m_sessionSignature, m_glucose, m_calBounds, m_commandResponses,
                                     m_backfillGlucose, m_diagnosticManifest, m_diagnosticEncryptionInfo,
                                     m_privateDataStreamStart, m_privateDataStreamEnd,  m_diagnosticData,
                                     m_backfillMinStartTime, m_motionDataStreamStart, m_motionDataStreamEnd,
                                     m_motionDataRecords, m_isTransmitterLowBattery, m_calibrationType,
                                     m_transmitterBattery);
    }

    public Builder setBackfillGlucose(List<Glucose> glucoseList) {
      m_backfillGlucose = glucoseList;
      return this;
    }

    public Builder setBackfillMinStartTime(TransmitterTime backfillMinStartTime) {
      m_backfillMinStartTime = backfillMinStartTime;
      return this;
    }

    public Builder setCalBounds(CalBounds calBounds) {
      m_calBounds = calBounds;
      return this;
    }

    public Builder setCommandResponses(CgmCommandResponses commandResponses) {
      m_commandResponses = commandResponses;
      return this;
    }

    public Builder setDeviceRecord(BluetoothDeviceRecord deviceRecord) {
      m_deviceRecord = deviceRecord;
      return this;
    }

    /**
     * The diagnostic payload and the private stream bounds are always set together. Calling this
     * again replaces all three, and a null bound later reads as time zero.
     */
    public Builder setDiagnosticData(String diagnosticData, TransmitterTime privateDataStreamStart,
                                     TransmitterTime privateDataStreamEnd) {
      m_privateDataStreamStart = privateDataStreamStart;
      m_privateDataStreamEnd = privateDataStreamEnd;
      m_diagnosticData = diagnosticData;
      return this;
    }

    public Builder setDiagnosticEncryptionInfo(String encryptionInfo) {
      m_diagnosticEncryptionInfo = encryptionInfo;
      return this;
    }

    public Builder setDiagnosticManifest(String manifest) {
      m_diagnosticManifest = manifest;
      return this;
    }

    public Builder setGlucose(Glucose glucose) {
      m_glucose = glucose;
      return this;
    }

    /**
     * Stays false unless this is called.
     */
    public Builder setIsTransmitterLowBattery(boolean isTransmitterLowBattery) {
      m_isTransmitterLowBattery = isTransmitterLowBattery;
      return this;
    }

    /**
     * The motion records and their stream bounds are set as one group, just like the diagnostic
     * data, and a null bound later reads as time zero.
     */
    public Builder setMotionData(List<MotionDataRecord> motionDataRecords,
                                 TransmitterTime motionStart, TransmitterTime motionEnd) {
      m_motionDataStreamStart = motionStart;
      m_motionDataStreamEnd = motionEnd;
      m_motionDataRecords = motionDataRecords;
      return this;
    }

    public Builder setSessionCalType(CalibrationType calType) {
      m_calibrationType = calType;
      return this;
    }

    public Builder setSessionSignature(TransmitterTime sessionSignature) {
      m_sessionSignature = sessionSignature;
      return this;
    }

    public Builder setTransmitterBattery(TransmitterBattery transmitterBattery) {
      m_transmitterBattery = transmitterBattery;
      return this;
    }

    public Builder setTransmitterInfo(TransmitterInfo transmitterInfo) {
      m_transmitterInfo = transmitterInfo;
      return this;
    }

    public Builder setTransmitterSyncTime(TransmitterSyncTime connectionSyncTime) {
      m_transmitterSyncTime = connectionSyncTime;
      return this;
    }

  }
}
