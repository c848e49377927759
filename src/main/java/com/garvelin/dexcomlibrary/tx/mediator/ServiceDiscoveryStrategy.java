/*
 * Runs service discovery on the adapter and accepts the result only when the status succeeds and
 * the adapter reports its handles cached. If either check fails, it records a failure, marks
 * ServiceDiscoveryFailed and disconnects. On success it sets ServiceDiscoveryEnd, which is the
 * value isComplete tests.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

final class ServiceDiscoveryStrategy extends ConnectStrategy
{
  // Fields
  private final ConnectData m_data;

  // Constructor
  public ServiceDiscoveryStrategy(final ConnectData data)
  {
    m_data = data;
  }
  // Overrides
  @Override
  public boolean isComplete()
  {
    return m_data.getConnectStep() == ConnectStep.ServiceDiscoveryEnd;
  }
  @Override
  public void onServicesDiscovered(final BleAdapter adapter,
                                   final int status)
  {
    if (!adapter.isSuccess(status))
    {
      final String message = "Service discovery failed: 0x" + Integer.toHexString(status);

      m_data.setFailure(message);
      m_data.setConnectStep(ConnectStep.ServiceDiscoveryFailed);

      adapter.disconnect();

      return;
    }

    // A successful status is not enough on its own: uncached handles fail the step in the same way
    // as a bad status.
    if (!adapter.isHandlesCached())
    {
      final String message = "Service discovery missing handles";

      m_data.setFailure(message);
      m_data.setConnectStep(ConnectStep.ServiceDiscoveryFailed);

      adapter.disconnect();

      return;
    }

    m_data.setConnectStep(ConnectStep.ServiceDiscoveryEnd);
  }
  @Override
  public void start(final BleAdapter adapter)
  {
    m_data.setConnectStep(ConnectStep.ServiceDiscoveryStart);

    adapter.discoverServices();
  }
}
