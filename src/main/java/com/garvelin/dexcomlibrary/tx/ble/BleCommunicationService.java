/*
 * Android service that hosts the transmitter connection. Its binder's startCommunication stores
 * the criteria provider and the event listener, starts a ConnectionController built from them,
 * registers a receiver for bond and radio broadcasts, and moves the service into the foreground.
 * The receiver forwards those broadcasts to the listener, passes bond results to the controller,
 * and stops or recreates the controller as the radio changes state. The controller, provider and
 * listener fields are shared by the binder, the receiver and the lifecycle callbacks, and
 * onDestroy unregisters the receiver, stops the controller and drops the listener.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectionCriteriaProvider;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.enums.BluetoothRadioState;

@SuppressLint("Registered")
public class BleCommunicationService extends Service {

    /**
     * Used only for the fallback notification built when the caller passes none.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "TransmitterCommunication";

    /**
     * Binder class of the service. Allows starting communication.
     */
    public class ServiceBinder extends Binder {
        /**
         *  Starts listening for relevant Bluetooth managed events (bond and radio state changes)
         *  and connects to the transmitter based on the specifications of ConnectionCriteriaProvider
         *
         * @param connectionCriteriaProvider Specifications about how and to what transmitter to connect
         * @param evenListener Callback interface where events will be received
         * @param notificationId service id for foreground notification
         * @param notification foreground notification; when null, one without text on the service's own channel is used
         */
        public void startCommunication(ConnectionCriteriaProvider connectionCriteriaProvider, EventListener evenListener, int notificationId, Notification notification) {
            // A second call while a controller runs does nothing, even if it brings a different
            // provider or listener.
            if (m_controller != null) {
                DexLog.w("TransmitterBLE", "Controller already started");
                return;
            }
            // These are set before startConnectionController because it builds the controller from
            // these fields.
            m_provider = connectionCriteriaProvider;
            m_eventListener = evenListener;
            // Reports a restart with a null intent, recorded by onStartCommand, once to the first
            // listener, then clears the flag so it is not repeated.
            if (m_isServiceError) {
                m_eventListener.evServiceError();
                m_isServiceError = false;
            }
            startConnectionController();

            // Drops any previous receiver so each broadcast is handled only once.
            if (m_receiver != null) {
                getApplicationContext().unregisterReceiver(m_receiver);
            }
            m_receiver = new BluetoothChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            Context context = getApplicationContext();
            ContextCompat.registerReceiver(context, m_receiver, filter, 2);
            if (notification == null) {
                // From Android O a foreground notification needs an existing channel, and every
                // one needs a small icon, so the blank one gets both.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID, "Transmitter communication", NotificationManager.IMPORTANCE_LOW));
                }
                notification = new NotificationCompat.Builder(BleCommunicationService.this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build();
            }

            // From Android Q the connected-device type is passed, declaring the foreground work as
            // communication with an external device.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(notificationId, notification);
            }
        }

    }

    public class BluetoothChangeReceiver extends BroadcastReceiver {

        /**
         * The listener hears every bond state, but the controller is told only about bonded and
         * none, so the bonding-in-progress state reaches just the listener. Nothing happens while
         * no controller runs, for example after the radio went off.
         */
        private void bondChange(Intent intent) {

            if (m_controller != null) {
                BluetoothDevice dev = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String addr = dev.getAddress();
                String name = dev.getName();

                EventListener listener = m_eventListener;
                listener.evBondChange(dev.getBondState(), addr, name);

                if (dev.getBondState() == BluetoothDevice.BOND_BONDED)
                    m_controller.bonded(dev);

                else if (dev.getBondState() == BluetoothDevice.BOND_NONE)
                    m_controller.bondNone(dev);
            }
        }

        /**
         * Every known state stops the controller, and only STATE_ON starts a fresh one, so each
         * radio-on cycle reconnects with a new controller. A missing extra yields -1, which
         * matches no case and does nothing.
         */
        private void radioChange(Intent intent) {
            int radioState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (radioState) {
                case BluetoothAdapter.STATE_OFF:
                    stopConnectionController();

                    EventListener listener = m_eventListener;
                    listener.evBluetoothRadioChange(BluetoothRadioState.Off);

                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    stopConnectionController();

                    EventListener turningOnListener = m_eventListener;
                    turningOnListener.evBluetoothRadioChange(BluetoothRadioState.TurningOn);

                    break;

                case BluetoothAdapter.STATE_ON:
                    stopConnectionController();
                    startConnectionController();

                    EventListener onListener = m_eventListener;
                    onListener.evBluetoothRadioChange(BluetoothRadioState.On);

                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:

                    stopConnectionController();

                    EventListener turningOffListener = m_eventListener;
                    turningOffListener.evBluetoothRadioChange(BluetoothRadioState.TurningOff);

                    break;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored before startCommunication sets a listener and after onDestroy
            // clears it.
            if (m_eventListener == null) {
                return;
            }

            final String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                bondChange(intent);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                radioChange(intent);
            }
        }

    }
    private ConnectionController m_controller;
    private ConnectionCriteriaProvider m_provider;
    private BluetoothChangeReceiver m_receiver;
    private EventListener m_eventListener;

    /**
     * Set when the system restarts the service with a null intent; cleared once reported in
     * startCommunication.
     */
    private boolean m_isServiceError = false;

    private ServiceBinder m_binder = new ServiceBinder();

    /**
     * Builds the controller from the current provider and listener fields; if one already runs,
     * the call only logs an error.
     */
    private void startConnectionController() {
        if (m_controller != null) {
            DexLog.e("TransmitterBLE", "Controller already started");
            return;
        }
        DexLog.i("TransmitterBLE", "startConnectionController() in BleCommService");

        m_controller = new ConnectionController(getApplicationContext(), m_provider, m_eventListener);
        m_controller.start();
    }

    /**
     * Calling this when no controller runs only logs.
     */
    private void stopConnectionController() {
        DexLog.i("TransmitterBLE", "stopConnectionController()");
        if (m_controller != null) {
            m_controller.stop();
            m_controller = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        DexLog.i("TransmitterBLE", "BleCommunicationService onBind() , instance " + this);
        return m_binder;
    }

    @Override
    public void onCreate() {
        DexLog.i("TransmitterBLE", "=== BleCommunicationService Create ===, instance " + this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        DexLog.i("TransmitterBLE", "onDestroy() called in BleCommunicationService");
        super.onDestroy();

        if (m_receiver != null) {
            DexLog.i("TransmitterBLE", "unregistering receiver");
            try {
                // The receiver is registered on the application context
                getApplicationContext().unregisterReceiver(m_receiver);
            } catch (IllegalArgumentException e) {
                DexLog.w("TransmitterBLE", "Trying to unregister a receiver that is not registered");
            }
            m_receiver = null;
        }
        if (m_controller != null) {
            DexLog.i("TransmitterBLE", "Stopping m_controller");
            m_controller.stop();
            m_controller = null;
        }

        // With the listener null, onReceive ignores any broadcast that still arrives.
        m_eventListener = null;
        DexLog.i("TransmitterBLE", "=== BleCommunicationService Destroy ===");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DexLog.i("TransmitterBLE", "=== BleCommunicationService onStartCommand ===, instance " + this);
        // START_STICKY lets Android recreate the service after its process is killed and pass a
        // null intent; that case is flagged so the next startCommunication can report it.
        if (intent == null) {
            m_isServiceError = true;
        }
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
}
