/*
 * Collects transmitter version details through a chain of three request and response exchanges on
 * the CGM control point, unless ConnectData already reports the details available. start sends the
 * basic version request. Each parsed response is stored in ConnectData with its status code, and
 * if that code is not unrecoverable it triggers the next request: response 75 leads to the
 * firmware request, 33 leads to the extended version request, and 83 ends the chain at TxInfoEnd.
 * Write acknowledgements and indications go to one ControlPointGuard that is rearmed before every
 * write, and its processor dispatches by response code.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.FirmwareVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionExtendedResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionResponse;

final class TransmitterInfoStrategy extends ConnectStrategy
{
  // Fields
  private final ConnectData m_data;
  /**
   * One guard serves all three exchanges. Each reset swaps in the write-ack and indicate steps for
   * the next request.
   */
  private final ControlPointGuard m_controlPointGuard;

  // Constructor
  public TransmitterInfoStrategy(final ConnectData data)
  {
    m_data = data;
    m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, data, new ControlPointProcessor());
  }

  // Functions
  private void processFirmwareVersionResponse(final BleAdapter adapter,
                                              final byte[] value)
  {
    m_data.setConnectStep(ConnectStep.TxInfoFirmwareVersionResponse);

    // STEP 3
    final FirmwareVersionResponse response = new FirmwareVersionResponse(value);

    m_data.setFirmwareVersionResponse(response);
    m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

    // An unrecoverable status disconnects and leaves the step at the response stage, so TxInfoEnd
    // is never reached and isComplete stays false.
    if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()))
    {
      adapter.disconnect();

      return;
    }

    // STEP 4
    final byte[] txVersionExtendedReqest = CgmControlPoint.createTransmitterVersionExtendedRequest();

    m_data.setConnectStep(ConnectStep.TxInfoTransmitterVersionExtendedRequest);
    m_controlPointGuard.reset(ConnectStep.TxInfoTransmitterVersionExtendedRequestWriteAck,
                              ConnectStep.TxInfoTransmitterVersionExtendedRequestIndicate);
    // The next exchange is written from inside this response handler, so it starts as soon as the
    // previous indication has been processed.
    adapter.writeCharacteristic(Handle.CgmControlPoint, txVersionExtendedReqest);
  }
  private void processTransmitterVersionExtendedResponse(final BleAdapter adapter,
                                                         final byte[] value)
  {
    m_data.setConnectStep(ConnectStep.TxInfoTransmitterVersionExtendedResponse);

    // STEP 5
    final TransmitterVersionExtendedResponse response = new TransmitterVersionExtendedResponse(value);

    m_data.setTransmitterVersionExtendedResponse(response);
    m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

    if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()))
    {
      adapter.disconnect();

      return;
    }
    // Only the extended response, the last in the chain, sets TxInfoEnd.
    m_data.setConnectStep(ConnectStep.TxInfoEnd);
  }
  private void processTransmitterVersionResponse(final BleAdapter adapter,
                                                 final byte[] value)
  {
    m_data.setConnectStep(ConnectStep.TxInfoTransmitterVersionResponse);

    // STEP 1
    final TransmitterVersionResponse response = new TransmitterVersionResponse(value);

    m_data.setTransmitterVersionResponse(response);
    m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

    // Each response overwrites the status code in ConnectData, so it always reflects the most
    // recent response.
    if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()))
    {
      adapter.disconnect();
      return;
    }

    // STEP 2
    final byte[] request = CgmControlPoint.createFirmwareVersionRequest();

    m_data.setConnectStep(ConnectStep.TxInfoFirmwareVersionRequest);
    m_controlPointGuard.reset(ConnectStep.TxInfoFirmwareVersionRequestWriteAck,
                              ConnectStep.TxInfoFirmwareVersionRequestIndicate);
    adapter.writeCharacteristic(Handle.CgmControlPoint, request);
  }

  // Overrides
  @Override
  public boolean isComplete()
  {
    return m_data.getConnectStep() == ConnectStep.TxInfoEnd;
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
    // A failed write ends the chain: the failure is recorded and the link closed before the guard
    // sees the event, so this class sends no further request.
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
  @Override
  public void start(final BleAdapter adapter)
  {
    m_data.setConnectStep(ConnectStep.TxInfoStart);

    // If details are already present, the whole chain is skipped and the step jumps straight from
    // TxInfoStart to TxInfoEnd.
    if (m_data.isTransmitterInfoDetailsAvailable())
    {
      m_data.setConnectStep(ConnectStep.TxInfoEnd);

      return;
    }

    // STEP 0
    final byte[] request = CgmControlPoint.createTransmitterVersionRequest();

    m_data.setConnectStep(ConnectStep.TxInfoTransmitterVersionRequest);
    m_controlPointGuard.reset(ConnectStep.TxInfoTransmitterVersionRequestWriteAck,
                              ConnectStep.TxInfoTransmitterVersionRequestIndicate);
    adapter.writeCharacteristic(Handle.CgmControlPoint, request);
  }

  // Inner Classes
  private class ControlPointProcessor implements ControlPointGuard.Processor
  {
    // Overrides
    @Override
    public void process(final BleAdapter adapter,
                        final byte[] indication)
    {
      // This switch does not check which request is pending. It chooses the handler from the
      // response code alone, and an unknown code changes nothing.
      final int responseCode = CgmControlPoint.getResponseCode(indication);

      switch(responseCode)
      {
        case 33:
        {
          processFirmwareVersionResponse(adapter, indication);
          break;
        }
        case 75:
        {
          processTransmitterVersionResponse(adapter, indication);
          break;
        }
        case 83:
        {
          processTransmitterVersionExtendedResponse(adapter, indication);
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
