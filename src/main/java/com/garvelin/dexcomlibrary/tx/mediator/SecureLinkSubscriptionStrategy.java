/*
 * Connection step that turns on indications for the CGM control point and finishes once the
 * adapter confirms them. start issues the enable request, and the adapter answers through
 * onCharacteristicChangedEnabled. isComplete only reads the step held in the shared ConnectData.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

final class SecureLinkSubscriptionStrategy extends ConnectStrategy
{
  // Fields
  private final ConnectData m_data;

  // Constructor
  public SecureLinkSubscriptionStrategy(final ConnectData data)
  {
    m_data = data;
  }

  // Overrides
  @Override
  public boolean isComplete()
  {
    return m_data.getConnectStep() == ConnectStep.SecureLinkSubscribeEnd;
  }
  @Override
  public void onBonded(final BleAdapter adapter)
  {
    m_data.addWarning("Bond appears to have been lost and restored when creating secure link.");
  }
  @Override
  public void onCharacteristicChangedEnabled(final BleAdapter adapter,
                                             final Handle handle,
                                             final int status)
  {
    if (!adapter.isSuccess(status))
    {
      // A failed status such as 133 is reported as "0x85". The step stays at
      // SecureLinkSubscribeEnableIndications, so isComplete stays false.
      final String message = "Failed to enable indications: 0x" + Integer.toHexString(status);

      m_data.setFailure(message);

      adapter.disconnect();

      return;
    }
    // The intermediate step is recorded before End, and only the End value satisfies isComplete.
    m_data.setConnectStep(ConnectStep.SecureLinkSubscribeIndicationsEnabled);
    m_data.setConnectStep(ConnectStep.SecureLinkSubscribeEnd);
  }
  @Override
  public void start(final BleAdapter adapter)
  {
    m_data.setConnectStep(ConnectStep.SecureLinkSubscribeStart);
    m_data.setConnectStep(ConnectStep.SecureLinkSubscribeEnableIndications);
    adapter.enableIndications(Handle.CgmControlPoint);
  }
}
