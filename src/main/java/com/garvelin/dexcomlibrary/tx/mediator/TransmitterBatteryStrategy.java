/*
 * Requests the transmitter's battery status over the CGM control point, at most once per four
 * hours for the same transmitter. start either marks the step finished at once, when a recent
 * check for the same transmitter exists and transmitter info is present, or writes the request.
 * The write acknowledgement and the indication both pass through a ControlPointGuard, whose
 * processor sends response code 35 to the parser. The parsed response and its status code are
 * stored in the shared ConnectData, and isComplete waits for TxBatteryEnd.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.TxBatteryStatusResponse;

public class TransmitterBatteryStrategy extends ConnectStrategy 
{
  // In a single run, no need to request the battery level more than once every X seconds
  private static final long s_transmitterBatteryCheckRecurrence = 4 * 60 * 60; // =4 h
  
  // Fields
  private final ConnectData m_data;
  private final ControlPointGuard m_controlPointGuard;
  
  /**
   * Remembers the transmitter last checked. The constructor fills it only while it is null, and
   * start overwrites it whenever a request is actually sent.
   */
  private static TransmitterId s_transmitterId;
  private static SystemTime s_lastBatteryCheck;

  // Constructor
  public TransmitterBatteryStrategy(final ConnectData data)
  {
    m_data = data;
    m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, data, new ControlPointProcessor());
    
    if (s_transmitterId == null)
    	s_transmitterId = m_data.getTransmitterId();
  }

  // Functions
  private void makeRequest(final BleAdapter adapter)
  {
    final byte[] request = CgmControlPoint.createTxBatteryStatusRequest();

    m_data.setConnectStep(ConnectStep.TxBatteryStatusRequest);

    // The guard is rearmed before the write, so it already holds this request's acknowledgement
    // and indication steps when the adapter's callbacks arrive.
    m_controlPointGuard.reset(ConnectStep.TxBatteryStatusRequestWriteAck,
                              ConnectStep.TxBatteryStatusRequestIndicate);
    adapter.writeCharacteristic(Handle.CgmControlPoint, request);
  }
  private void processTxBatteryStatusResponse(final BleAdapter adapter, final byte[] value)
  {
    m_data.setConnectStep(ConnectStep.TxBatteryStatusResponse);

    // STEP 1
    final TxBatteryStatusResponse response = new TxBatteryStatusResponse(value);

    m_data.setTxBatteryStatusResponse(response);
    m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());
    
    // On an unrecoverable status the link is dropped without reaching TxBatteryEnd, so isComplete
    // stays false.
    if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()))
    {
      adapter.disconnect();
      return;
    }
    m_data.setConnectStep(ConnectStep.TxBatteryEnd);
  }
  
  // Overrides
  @Override
  public boolean isComplete()
  {
    return m_data.getConnectStep() == ConnectStep.TxBatteryEnd;
  }
  @Override
  public void onCharacteristicChanged(final BleAdapter adapter,
                                      final Handle handle,
                                      final byte[] value)
  {
    m_controlPointGuard.evIndication(handle, value);
    m_controlPointGuard.process(adapter);
  }
  @Override
  public void onCharacteristicWrite(final BleAdapter adapter,
                                    final Handle handle,
                                    final byte[] value,
                                    final int status)
  {
    if (!adapter.isSuccess(status))
    {
      final String message = "Characteristic write failure: 0x" + Integer.toHexString(status);

      m_data.setFailure(message);

      adapter.disconnect();

      return;
    }
    m_controlPointGuard.evWriteResponse(handle, value, status);
    m_controlPointGuard.process(adapter);
  }

  // Overrides
  @Override
  public void start(final BleAdapter adapter)
  {
    m_data.setConnectStep(ConnectStep.TxBatteryStart);

    final SystemTime earliestBatteryRequest =
      SystemTime.getCurrentSystemTime().subtractSeconds(s_transmitterBatteryCheckRecurrence);

    // Worked example: the last check was at 100000 s and now is 110000 s, so the earliest allowed
    // time is 95600 s. Since 100000 > 95600, the request is skipped if the transmitter is the same
    // and its info is present.
    if ((s_lastBatteryCheck != null)
    	&& (s_lastBatteryCheck.getTimeInSeconds() > earliestBatteryRequest.getTimeInSeconds())
        && (s_transmitterId != null)
        && (m_data.getTransmitterInfo() != null)
    	&& (s_transmitterId.equals(m_data.getTransmitterId())))
    {
    	m_data.setConnectStep(ConnectStep.TxBatteryEnd);
    }
    else
    {
      s_transmitterId = m_data.getTransmitterId();
      // The timestamp is taken when the request is sent, not when a response arrives.
      s_lastBatteryCheck = SystemTime.getCurrentSystemTime();
      makeRequest(adapter);
    }
  }

  // Inner Classes
  private class ControlPointProcessor implements ControlPointGuard.Processor
  {
    // Overrides
    @Override
    public void process(final BleAdapter adapter,
                        final byte[] indication)
    {
      final int responseCode = CgmControlPoint.getResponseCode(indication);

      switch(responseCode)
      {
        case 35:
        {
          processTxBatteryStatusResponse(adapter, indication);
          break;
        }
        default:
        {
          // Other response codes are ignored
        }
      }
    }
  }
}
