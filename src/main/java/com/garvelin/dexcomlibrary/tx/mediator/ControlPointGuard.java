/*
 * Waits for both halves of a control point exchange, the write response and the indication, before
 * handing the indicated payload to a Processor. A caller arms the guard with reset, naming the
 * step to record for each event. evWriteResponse and evIndication mark their half done when the
 * event arrives on the guarded handle. process runs the Processor once both halves are in,
 * whichever came first. While the guard is not armed, events are logged as warnings and dropped.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.ByteFormatter;

class ControlPointGuard {
    private final Handle m_handle;
    private final ConnectData m_data;
    private final ControlPointGuard.Processor m_processor;
    private ConnectStep m_writeResponseStep = null;
    private ConnectStep m_indicateStep = null;
    private byte[] m_payload = null;
    private boolean m_writeResponseComplete = false;
    private boolean m_indicationComplete = false;
    private boolean m_isActive = false;

    public ControlPointGuard(Handle handle, ConnectData data, ControlPointGuard.Processor processor) {
        m_handle = handle;
        m_data = data;
        m_processor = processor;
    }

    public void evIndication(Handle handle, byte[] payload) {
        if (!m_isActive) {
            m_data.addWarning("Control Point not active for indicate/notify: " + handle + " payload: "
                + ByteFormatter.toHexWithLength(payload));
            return;
        }

        // An indication on any other handle is ignored without a warning and changes no state.
        if (handle == m_handle) {
            m_data.setConnectStep(m_indicateStep);
            m_indicationComplete = true;
            // The payload is kept for process. A second indication before process runs replaces
            // it.
            m_payload = payload;
        }
    }

    public void evWriteResponse(Handle handle, byte[] payload, int status) {
        if (!m_isActive) {
            m_data.addWarning("Control Point not active for write: " + handle + " payload= "
                + ByteFormatter.toHexWithLength(payload) + " status=" + status);
            return;
        }

        // As with indications, a write response on another handle is ignored silently.
        if (handle == m_handle) {
            m_data.setConnectStep(m_writeResponseStep);
            m_writeResponseComplete = true;
        }
    }

    public void process(BleAdapter adapter) {
        if (!m_isActive) {
            m_data.addWarning("Not able to process");
            return;
        }

        // If only one half has arrived, nothing happens and the guard stays armed. When both are
        // in, clear runs before the processor is called, so a processor that calls reset for its
        // next request keeps its new armed state instead of having it wiped afterward.
        if (isComplete()) {
            clear();
            m_processor.process(adapter, m_payload);
        }
    }

    private void clear() {
        m_isActive = false;
        m_writeResponseComplete = false;
        m_indicationComplete = false;
    }

    private boolean isComplete() {
        return m_writeResponseComplete && m_indicationComplete;
    }

    /**
     * Arms the guard for one request and forgets any half-finished previous one. Call it before
     * issuing the write, because a write response or indication that arrives while the guard is
     * inactive is dropped.
     */
    public void reset(ConnectStep writeResponseStep, ConnectStep indicateStep) {
        m_isActive = true;
        m_writeResponseComplete = false;
        m_indicationComplete = false;
        m_writeResponseStep = writeResponseStep;
        m_indicateStep = indicateStep;
    }

    interface Processor {
        void process(BleAdapter adapter, byte[] payload);
    }
}
