/*
 * Lets a DeviceCommunication run as its own Thread: subclasses put the transfer in run(), and the
 * class holds the listener exposed by the DeviceCommunication getter and setter. The protected
 * constructors set the listener, the no-argument one to null. The four-argument constructor only
 * forwards to Thread and leaves the listener unset.
 */
package com.garvelin.devicesync.metersync;

public abstract class ThreadedDeviceCommunication extends Thread implements DeviceCommunication {

    protected DeviceCommunicationListener deviceCommunicationListener;

    protected ThreadedDeviceCommunication() {
        this(null);
    }

    protected ThreadedDeviceCommunication(DeviceCommunicationListener deviceCommunicationListener) {
        setDeviceCommunicationListener(deviceCommunicationListener);
    }

    public ThreadedDeviceCommunication(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    @Override
    public DeviceCommunicationListener getDeviceCommunicationListener() {
        return deviceCommunicationListener;
    }

    /**
     * Runs the device communication on a background thread.
     */
    @Override
    public abstract void run();

    @Override
    public void setDeviceCommunicationListener(DeviceCommunicationListener deviceCommunicationListener) {
        this.deviceCommunicationListener = deviceCommunicationListener;
    }
}
