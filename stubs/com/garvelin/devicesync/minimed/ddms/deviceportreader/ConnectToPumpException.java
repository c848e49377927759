// Stand-in for the pump-link SDK (no registry serves it): thrown when the app refuses the pump operation.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

public class ConnectToPumpException extends Exception {

    public ConnectToPumpException(String message) {
        super(message);
    }
}
