package com.garvelin.dexcomlibrary.model.enums;

/**
 * Specifies the type of data received from the transmitter
 */
public enum TransmitterDataType {
    /**
     * The only data type; its string equals the constant name.
     */
    DiagnosticData("DiagnosticData");

    private final String m_txDataType;

    private TransmitterDataType(String txDataType) {
        m_txDataType = txDataType;
    }

    public String getStringifiedDataType() {
        return m_txDataType;
    }

}
