/*
 * Turns a SyncDeviceType into a ready SyncDevice subclass instance. buildSyncDevice first applies
 * a release gate and reads the auto-set-time preference, then picks the concrete class in one
 * switch, where many types share a class and are told apart by the meterType passed to it.
 * buildMockSyncDevice reuses that path and then attaches a MockDevice. Here the Context only feeds
 * preference lookups, since each constructor receives just the sync handler and the type.
 */
package com.garvelin.devicesync.meter;

import android.content.Context;
import android.test.mock.MockContext;
import android.util.Log;

import app.preferences.AppPreferences;

import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.mock.MockDevice;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

/**
 * Factory to create SyncDevice objects from sync device types.
 */
public class SyncDeviceFactory {

    /**
     * Goes through the same gate and switch as a real build, so an unsupported or unimplemented
     * type fails the same way; the bare MockContext is what the preference lookups in
     * buildSyncDevice receive.
     */
    public static SyncDevice buildMockSyncDevice(SyncDeviceType meterType, SyncHandler syncHandler, MockDevice mockDevice) throws MeterNotSupportedException, TransportNotSupportedException {
        SyncDevice mockMeter = buildSyncDevice(meterType, syncHandler, new MockContext());
        // Attached only after construction, so the constructor and createCommunicationParameters
        // run with mMockDevice still null.
        mockMeter.setMockDevice(mockDevice);
        return mockMeter;
    }


    /**
     * meterType must be non-null because the gate dereferences it before the switch; syncHandler
     * may be null, in which case the base constructor skips fetching the context and database
     * helper.
     */
    public static SyncDevice buildSyncDevice(SyncDeviceType meterType, SyncHandler syncHandler, Context context) throws MeterNotSupportedException, TransportNotSupportedException {

        // The && short-circuits, so the test-meter preference is read only for a type flagged as
        // not supported; for example, supportedThisRelease false with the preference false throws
        // here, while the preference true lets the type through.
        if (!meterType.supportedThisRelease && !AppPreferences.isTestMeterInRelease(context)) {
            throw new MeterNotSupportedException("Meter is not supported in this release.");
        }

        SyncDevice meter = null;

        // Read once for every type before construction, though it is applied at the end only to
        // devices that accept it.
        boolean autoSetTime = SyncDeviceStorageManager.shouldAutoSetMeterTime(context, meterType);

        // Each concrete class receives meterType, which is how one class serves several types.
        switch (meterType) {
            case BAYER_BREEZE2:
            case BAYER_CONTOUR:
            case BAYER_CONTOUR_NEXT_EZ:
            case BAYER_CONTOUR_XT:
            case BAYER_CONTOUR_USB:
            case BAYER_CONTOUR_NEXT:
            case BAYER_CONTOUR_NEXT_LINK:
            case BAYER_CONTOUR_NEXT_USB:
                meter = new BayerMeter(syncHandler, meterType);
                break;

            case CARELINK:
            case MINIMED_CONNECT:
                meter = new MedtronicDevice(syncHandler, meterType);
                break;

            case DEXCOM_G4:
            case DEXCOM_G5:
                meter = new Dexcom(syncHandler, meterType);
                break;
            // Builds the same class as the two types above, with identical effect.
            case DEXCOM_G5_TOUCHSCREEN_RECEIVER:
            case DEXCOM_G6_TOUCHSCREEN_RECEIVER:
                meter = new Dexcom(syncHandler, meterType);
                break;
            case DEXCOM_TRANSMITTER:
                meter = new DexcomTransmitter(syncHandler, meterType);
                break;
            case TEMPO_SMART_BUTTON:
                meter = new LillyTempoDevice(syncHandler, meterType);
                break;
            case ACCU_CHEK_AVIVA:
            case ACCU_CHEK_AVIVA_EXPERT:
            case ACCU_CHEK_AVIVA_NANO:
            case ACCU_CHEK_AVIVA_BLACK:
            case ACCU_CHEK_COMPACT_PLUS:
            case ACCU_CHEK_GO:
            case ACCU_CHEK_NANO:
            case ACCU_CHEK_PERFORMA:
            case ACCU_CHEK_PERFORMA_NANO:
                meter = new AccuChekMeter(syncHandler, meterType);
                break;
            case ACCU_CHEK_AVIVA_CONNECT:
            case ACCU_CHEK_PERFORMA_CONNECT:
            case ACCU_CHEK_GUIDE:
            case ACCU_CHEK_GUIDE_ME:
            case ACCU_CHEK_INSTANT:
                // The preference is read at build time, so the same type maps to one class in
                // kiosk mode and another otherwise; changing it later does not alter a device
                // already built.
                boolean kioskMode = AppPreferences.KioskPreferences.isKioskMode(context);
                if (kioskMode) {
                    meter = new AccuChekUsbMeter(syncHandler, meterType);
                } else {
                    meter = new AccuCheckBleMeter(syncHandler, meterType);
                }
                break;
            case FREESTYLE_LITE:
            case FREESTYLE_FREEDOM_LITE:
                meter = new FreestyleMeter(syncHandler, meterType);
                break;
            case FREESTYLE_NEO:
            case FREESTYLE_INSULINX:
                meter = new FreestyleUsbMeter(syncHandler, meterType);
                break;
            case GLUCOMEN_AREO:
            case GLUCOMEN_AREO_2K:
                // This class is also used for a later two-type group, so changes to it affect both
                // groups.
                meter = new NfcSyncDevice(syncHandler, meterType);
                break;
            case GLUCOCARD_VITAL:
            case GLUCOCARD_01:
            case RELION_CONFIRM:
            case RELION_PRIME:
                meter = new ArkrayMeter(syncHandler, meterType);
                break;
            case GLUCOCARD_SHINE_EXPRESS:
            case GLUCOCARD_SHINE_XL:
                meter = new ShineMeter(syncHandler, meterType);
                break;
            // This class also serves two single types further down, so changes to it reach all
            // three.
            case GLUCOCARD_SHINE_CONNEX:
                meter = new NiproBleMeter(syncHandler, meterType);
                break;
            case INSULET_OMNIPOD:
            case INSULET_DASH:
                meter = new InsuletOmniPod(syncHandler, meterType);
                break;
            case TANDEM_TSLIM:
                meter = new TandemPump(syncHandler, meterType);
                break;
            case NIPRO_TRUE_METRIX_AIR:
                meter = new NiproBleMeter(syncHandler, meterType);
                break;

            case NIPRO_TRUE_METRIX_DOCKING:
            case NIPRO_TRUE_METRIX_AIR_DOCKING:
                meter = new NiproUsbMeter(syncHandler, meterType);
                break;
            case NIPRO_TRUEBALANCE:
            case NIPRO_TRUETRACK:
            case NIPRO_TRUEREAD:
            case NIPRO_TRUERESULT:
                meter = new NiproMeter(syncHandler, meterType);
                break;
            case NOVO_NOVOPEN:
                meter = new Novopen(syncHandler, meterType);
                break;
            case ON_CALL_EXPRESS:
            case ON_CALL_EXPRESS_II:
            case ON_CALL_EXPRESS_VOICE:
            case ON_CALL_EXPRESS_MOBILE:
                meter = new OnCallMeter(syncHandler, meterType);
                break;
            case ONETOUCH_ULTRA2:
            case ONETOUCH_ULTRALINK:
                meter = new Ultra2Meter(syncHandler, meterType);
                break;
            case ONETOUCH_ULTRAMINI:
                meter = new UltraMiniMeter(syncHandler, meterType);
                break;
            case RELION_PREMIER_CLASSIC:
            case RELION_PREMIER_VOICE:
                meter = new IsensMeter(syncHandler, meterType);
                break;
            case RELION_PREMIER_BLU:
                meter = new NiproBleMeter(syncHandler, meterType);
                break;
            case TERUMO_MEDISAFE_WITH:
            case TERUMO_MEDISAFE_FIT_SMILE:
                meter = new NfcSyncDevice(syncHandler, meterType);
                break;
            case VERIO:
            case VERIO_FLEX:
            case VERIO_SYNC_OR_IQ:
                Log.e("SyncDeviceFactory", "creating verio syncdevice in syncdevicefactory");
                meter = new Verio(syncHandler, meterType);
                break;
            case TEST_METER:
                meter = new TestMeter(syncHandler, meterType);
                break;
            case TEST_CGM:
                meter = new TestCgm(syncHandler, meterType);
                break;
            case TEST_OMNIPOD_MGDL:
            case TEST_OMNIPOD_MMOLL:
            case TEST_DASH:
                meter = new TestOmniPod(syncHandler, meterType);
                break;
            case TEST_INSULIN_PEN:
                meter = new TestInsulinPen(syncHandler, meterType);
                break;

            case WAVESENSE_JAZZ_WIRELESS:
            case CARESENS_DUAL:
            case NOVO_NORDISK_DIALOQ:
            case NIPRO_4SURE_SMART:
            case FINE_TEST_LITE_SMART:
            case BIOSYS_VTRUST_TD_4279D:
            case NIPRO_4SURE_SMART_DUO:
            case ASCENSIA_CONTOUR_NEXT_BLE:
            case KETO_MOJO_GKI:
            case KETO_MOJO_GK_PLUS:
            case ASCENSIA_CONTOUR_PLUS_ONE:
            case EMBRACE_WAVE_PLUS:
            case ISENS_NO_CODING1_PLUS:
            case ON_CALL_SURE_SYNC:
                // All of these types share FensalorBleGattDevice; type-specific behaviour has to
                // key off meterType inside it.
                meter = new FensalorBleGattDevice(syncHandler, meterType);
                break;

            // A type with no case here, including one newly added to the enum, leaves meter null
            // and is rejected just below.
            default:
                break;
        }

        // Uses a message distinct from the release gate, so the two rejections can be told apart.
        if (null == meter) {
            throw new MeterNotSupportedException("Meter is not implemented.");
        }

        // Only devices implementing this interface receive the flag; for the rest, the value read
        // earlier is dropped.
        if (meter instanceof Meter.AutoSetMeterTimeDevice) {
            ((Meter.AutoSetMeterTimeDevice) meter).setAutoSetTimeFlag(autoSetTime);
        }

        // Never null at this point.
        return meter;
    }
}
