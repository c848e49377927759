/*
 * Declares three notification hooks for app, support and transmitter events.
 */
package com.garvelin.dexcomlibrary.componentinterface.bulkdata;

public interface BulkDataService {

    void onAppEnteredForeground();

    void onContactTechSupport();

    void onTransmitterCommunicationEvent();
}
