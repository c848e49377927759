/*
 * Describes each device the app can sync as one constant. Each constant carries a stored name, a
 * manufacturer, a transport, a private Kind, a display string, a release flag and a numeric id.
 * The constructor derives the video name from the manufacturer and gives every type the same
 * placeholder drawables and support URL. The instance predicates answer from those fields, from
 * the three multi-pairing arrays or from checks on named constants, and several build on
 * usesBluetooth, usesUsb or usesNfc. The static helpers turn stored strings back into types and
 * pick tutorial links. No field changes after construction, so every answer is fixed per constant.
 */
package com.garvelin.syncdevicetypes;

import android.content.Context;
import android.net.Uri;

import com.fensalor.device.FensalorDeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every device the app can sync or connect: meters, CGMs, pumps, pens, cloud accounts and
 * activity apps. uniqueName is what is stored in preferences and in the meters table; the enum
 * name is what the server's device list uses.
 */
public enum SyncDeviceType {
    /**
     * fromString returns this for any unknown or null name, and fromListOfStrings drops it. Its
     * null manufacturer gives VIDEO_NONE and makes isAccuChek false. Its MICROCONTROLLER transport
     * makes isHardwareRequired true, so a filter on transport alone lets it through unless it is
     * excluded by name.
     */
    NO_METER("NO METER", null, TransportType.MICROCONTROLLER, Kind.NONE, R.string.sync_device_no_meter, false, 0),
    ACCU_CHEK_AVIVA("AccuChekAviva", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_aviva, true, 9),
    ACCU_CHEK_AVIVA_BLACK("AccuChekAvivaBlack", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_aviva_black, true, 100),
    /**
     * A BLUETOOTH type with the ACCU_CHEK manufacturer, so isBleAccuChek and
     * isBackgroundSyncDisabled are true for it. The same holds for ACCU_CHEK_GUIDE,
     * ACCU_CHEK_GUIDE_ME, ACCU_CHEK_INSTANT and ACCU_CHEK_PERFORMA_CONNECT.
     */
    ACCU_CHEK_AVIVA_CONNECT("AccuChekAvivaConnect", SyncDeviceManufacturer.ACCU_CHEK, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_accu_chek_aviva_connect, true, 9),
    ACCU_CHEK_AVIVA_EXPERT("AccuChekAvivaExpert", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_aviva_expert, true, 101),
    ACCU_CHEK_AVIVA_NANO("AccuChekAvivaNano", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_aviva_nano, true, 102),
    ACCU_CHEK_COMPACT_PLUS("AccuChekCompactPlus", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_compact_plus, true, 10),
    ACCU_CHEK_GO("AccuChekGo", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_go, true, 39),
    ACCU_CHEK_GUIDE("AccuChekGuide", SyncDeviceManufacturer.ACCU_CHEK, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_accu_chek_guide, true, 103),
    ACCU_CHEK_GUIDE_ME("AccuChekGuideMe", SyncDeviceManufacturer.ACCU_CHEK, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_accu_chek_guide_me, true, 104),
    ACCU_CHEK_INSTANT("AccuChekInstant", SyncDeviceManufacturer.ACCU_CHEK, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_accu_chek_instant, true, 105),
    ACCU_CHEK_NANO("AccuChekNano", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_nano, true, 14),
    ACCU_CHEK_PERFORMA("AccuChekPerforma", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_performa, true, 40),
    ACCU_CHEK_PERFORMA_CONNECT("AccuChekPerformaConnect", SyncDeviceManufacturer.ACCU_CHEK, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_accu_chek_performa_connect, true, 106),
    ACCU_CHEK_PERFORMA_NANO("AccuChekPerformaNano", SyncDeviceManufacturer.ACCU_CHEK, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_accu_chek_performa_nano, true, 41),
    ASCENSIA_CONTOUR_NEXT_BLE("AscensiaContourNextBle", SyncDeviceManufacturer.ASCENSIA, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_ascensia_contour_next_ble, true, 107),
    /**
     * Declared BLUETOOTH, yet it is the one entry of USB_MULTI_METER_SUPPORT, gets the
     * MICRO_TO_MICRO cable and maps to the engine's USB type. usesUsb and isHardwareRequired read
     * transportType, so both are false for it.
     */
    ASCENSIA_CONTOUR_NEXT_ONE("AscensiaContourNextOne", SyncDeviceManufacturer.ASCENSIA, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_ascensia_contour_next_one, true, 108),
    /**
     * Its uniqueName leaves out "Next". fromString("AscensiaContourOne") therefore resolves here,
     * while fromString("AscensiaContourNextOne") resolves to ASCENSIA_CONTOUR_NEXT_ONE.
     */
    ASCENSIA_CONTOUR_NEXT_ONE_BT("AscensiaContourOne", SyncDeviceManufacturer.ASCENSIA, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_ascensia_contour_next_one_bt, true, 48),
    ASCENSIA_CONTOUR_PLUS_ONE("AscensiaContourPlusOne", SyncDeviceManufacturer.ASCENSIA, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_ascensia_contour_plus_one, true, 109),
    /**
     * videoFor gives BAYER and ASCENSIA the same video, but only ASCENSIA types wait before a
     * sync.
     */
    BAYER_BREEZE2("BayersBreeze2", SyncDeviceManufacturer.BAYER, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_bayer_breeze2, true, 11),
    BAYER_CONTOUR("BayersContour", SyncDeviceManufacturer.BAYER, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_bayer_contour, true, 3),
    BAYER_CONTOUR_NEXT("BayersContourNext", SyncDeviceManufacturer.BAYER, TransportType.USB, Kind.METER, R.string.sync_device_bayer_contour_next, true, 36),
    BAYER_CONTOUR_NEXT_EZ("BayersContourNextEZ", SyncDeviceManufacturer.BAYER, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_bayer_contour_next_ez, true, 15),
    BAYER_CONTOUR_NEXT_LINK("BayersContourNextLink", SyncDeviceManufacturer.BAYER, TransportType.USB, Kind.METER, R.string.sync_device_bayer_contour_next_link, true, 38),
    BAYER_CONTOUR_NEXT_USB("BayersContourNextUsb", SyncDeviceManufacturer.BAYER, TransportType.USB, Kind.METER, R.string.sync_device_bayer_contour_next_usb, true, 37),
    BAYER_CONTOUR_USB("BayersContourUsb", SyncDeviceManufacturer.BAYER, TransportType.USB, Kind.METER, R.string.sync_device_bayer_contour_usb, true, 16),
    BAYER_CONTOUR_XT("BayersContourXT", SyncDeviceManufacturer.BAYER, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_bayer_contour_xt, true, 17),
    BEURER_GL49("BeurerGl49", SyncDeviceManufacturer.BEURER, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_beurer_gl49, true, 110),
    BIOSYS_VTRUST_TD_4279D("BiosysVtrustTd4279d", SyncDeviceManufacturer.BIOSYS, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_biosys_vtrust_td_4279d, true, 111),
    /**
     * A CLOUD pump that is not excluded in isV3CloudConnection, so it connects through the
     * cloud_connections list and the cloud tutorial flow.
     */
    CAMDIAB_CAMAPS_FX("CamdiabCamapsFx", SyncDeviceManufacturer.CAMDIAB, TransportType.CLOUD, Kind.PUMP, R.string.sync_device_camdiab_camaps_fx, true, 112),
    /**
     * The MEDTRONIC transport counts as USB in usesUsb, so isHardwareRequired is true here and for
     * MINIMED_CONNECT. getCableType still returns null for both.
     */
    CARELINK("CareLinkUsb", SyncDeviceManufacturer.MEDTRONIC, TransportType.MEDTRONIC, Kind.PUMP, R.string.sync_device_carelink, true, 53),
    CARESENS_DUAL("CaresensDual", SyncDeviceManufacturer.CareSens, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_caresens_dual, true, 113),
    /**
     * Every constant with a null manufacturer, this one included, is marked as not supported this
     * release and gets VIDEO_NONE.
     */
    COMPANION_MEDICAL_INPEN("CompanionMedicalInpen", null, TransportType.CLOUD, Kind.PEN, R.string.sync_device_companion_medical_inpen, false, 114),
    /**
     * A CLOUD type excluded from isV3CloudConnection. Of the three DEXCOM CLOUD entries, only
     * DEXCOM_CLOUD_COM and DEXCOM_CLOUD_EU go through the cloud_connections list, yet all three
     * take the cloud tutorial flow.
     */
    DEXCOM_ACCOUNT("DexcomAccount", SyncDeviceManufacturer.DEXCOM, TransportType.CLOUD, Kind.CGM, R.string.sync_device_dexcom_account, true, 115),
    DEXCOM_CLOUD_COM("DexcomCloudCom", SyncDeviceManufacturer.DEXCOM, TransportType.CLOUD, Kind.CGM, R.string.sync_device_dexcom_cloud_com, true, 116),
    DEXCOM_CLOUD_EU("DexcomCloudEu", SyncDeviceManufacturer.DEXCOM, TransportType.CLOUD, Kind.CGM, R.string.sync_device_dexcom_cloud_eu, true, 117),
    DEXCOM_G4("DexcomG4", SyncDeviceManufacturer.DEXCOM, TransportType.USB, Kind.CGM, R.string.sync_device_dexcom_g4, true, 118),
    DEXCOM_G5("DexcomG5", SyncDeviceManufacturer.DEXCOM, TransportType.USB, Kind.CGM, R.string.sync_device_dexcom_g5, true, 119),
    DEXCOM_G5_TOUCHSCREEN_RECEIVER("DexcomG5TouchscreenReceiver", SyncDeviceManufacturer.DEXCOM, TransportType.USB, Kind.CGM, R.string.sync_device_dexcom_g5_touchscreen_receiver, true, 120),
    /**
     * The UPLOADER transport matches none of usesBluetooth, usesUsb or usesNfc. isHardwareRequired
     * is therefore false and shouldCreateGKSelectedDevice true, as for ONETOUCH_VERIO_REFLECT, the
     * other UPLOADER type.
     */
    DEXCOM_G6("DexcomG6", SyncDeviceManufacturer.DEXCOM, TransportType.UPLOADER, Kind.CGM, R.string.sync_device_dexcom_g6, true, 121),
    DEXCOM_G6_TOUCHSCREEN_RECEIVER("DexcomG6TouchscreenReceiver", SyncDeviceManufacturer.DEXCOM, TransportType.USB, Kind.CGM, R.string.sync_device_dexcom_g6_touchscreen_receiver, true, 122),
    /**
     * A BLUETOOTH CGM that is in no multi-pairing array, so shouldCreateGKSelectedDevice is false.
     * Its CGM kind keeps isBleMeter false.
     */
    DEXCOM_TRANSMITTER("DexcomTransmitter", SyncDeviceManufacturer.DEXCOM, TransportType.BLUETOOTH, Kind.CGM, R.string.sync_device_dexcom_transmitter, true, 123),
    EMBRACE_WAVE_PLUS("EmbraceWavePlus", SyncDeviceManufacturer.EMBRACE, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_embrace_wave_plus, true, 124),
    FINE_TEST_LITE_SMART("FineTestLiteSmart", SyncDeviceManufacturer.INTUITY_MEDICAL, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_fine_test_lite_smart, true, 125),
    /**
     * The VALIDIC transport makes deviceIsNotInsuletUsbOrValidic false. It is not CLOUD, so the
     * cloud tutorial flow does not apply, and it needs no hardware.
     */
    FITBIT("Fitbit", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_fitbit, false, 126),
    FREESTYLE_FREEDOM_LITE("FreestyleFreedomLite", SyncDeviceManufacturer.FREESTYLE, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_freestyle_freedom_lite, true, 5),
    FREESTYLE_INSULINX("FreestyleInsulinx", SyncDeviceManufacturer.FREESTYLE, TransportType.USB, Kind.METER, R.string.sync_device_freestyle_insulinx, true, 127),
    FREESTYLE_LITE("FreestyleLite", SyncDeviceManufacturer.FREESTYLE, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_freestyle_lite, true, 6),
    FREESTYLE_NEO("FreestyleNeo", SyncDeviceManufacturer.FREESTYLE, TransportType.USB, Kind.METER, R.string.sync_device_freestyle_neo, true, 128),
    GLUCOCARD_01("Glucocard01", SyncDeviceManufacturer.GLUCOCARD, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_glucocard_01, true, 18),
    GLUCOCARD_SHINE_CONNEX("GlucocardShineConnex", SyncDeviceManufacturer.GLUCOCARD, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_glucocard_shine_connex, true, 129),
    GLUCOCARD_SHINE_EXPRESS("GlucocardShineExpress", SyncDeviceManufacturer.GLUCOCARD, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_glucocard_shine_express, true, 130),
    GLUCOCARD_SHINE_XL("GlucocardShineXl", SyncDeviceManufacturer.GLUCOCARD, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_glucocard_shine_xl, true, 131),
    GLUCOCARD_VITAL("GlucocardVital", SyncDeviceManufacturer.GLUCOCARD, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_glucocard_vital, true, 12),
    /**
     * An NFC_PLATE meter listed in NFC_MULTI_METER_SUPPORT. isFensalorTutorial and
     * isGenericTutorial are both true for it.
     */
    GLUCOMEN_AREO("GlucomenAreo", SyncDeviceManufacturer.GLUCOMEN, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_glucomen_areo, true, 132),
    GLUCOMEN_AREO_2K("GlucomenAreo2k", SyncDeviceManufacturer.GLUCOMEN, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_glucomen_areo_2k, true, 133),
    GLUCOMEN_AREO_GK("GlucomenAreoGk", SyncDeviceManufacturer.GLUCOMEN, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_glucomen_areo_gk, true, 134),
    HEDIA_CLOUD("HediaCloud", null, TransportType.CLOUD, Kind.APP, R.string.sync_device_hedia_cloud, false, 135),
    IHEALTH("Ihealth", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_ihealth, false, 136),
    /**
     * The INSULET transport counts as USB and this type gets the MICRO_TO_MICRO cable;
     * INSULET_OMNIPOD gets MICRO_TO_MINI instead.
     */
    INSULET_DASH("InsuletDash", SyncDeviceManufacturer.INSULET, TransportType.INSULET, Kind.PUMP, R.string.sync_device_insulet_dash, true, 137),
    INSULET_OMNIPOD("InsuletOmnipod", SyncDeviceManufacturer.INSULET, TransportType.INSULET, Kind.PUMP, R.string.sync_device_insulet_omnipod, true, 138),
    INSULET_OMNIPOD_5_CLOUD("InsuletOmnipod5Cloud", SyncDeviceManufacturer.INSULET, TransportType.CLOUD, Kind.PUMP, R.string.sync_device_insulet_omnipod_5_cloud, true, 139),
    ISENS_NO_CODING1_PLUS("IsensNoCoding1Plus", SyncDeviceManufacturer.ISENS, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_isens_no_coding1_plus, true, 140),
    JAWBONE("Jawbone", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_jawbone, false, 141),
    KETO_MOJO_GKI("KetoMojoGki", SyncDeviceManufacturer.KETO_MOJO, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_keto_mojo_gki, true, 142),
    KETO_MOJO_GK_PLUS("KetoMojoGkPlus", SyncDeviceManufacturer.KETO_MOJO, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_keto_mojo_gk_plus, true, 143),
    LIFESCAN_ONETOUCH_REVEAL_CLOUD_FRANKFURT("LifescanOnetouchRevealCloudFrankfurt", SyncDeviceManufacturer.ONETOUCH, TransportType.CLOUD, Kind.METER, R.string.sync_device_lifescan_onetouch_reveal_cloud_frankfurt, true, 144),
    LIFESCAN_ONETOUCH_REVEAL_CLOUD_PARIS("LifescanOnetouchRevealCloudParis", SyncDeviceManufacturer.ONETOUCH, TransportType.CLOUD, Kind.METER, R.string.sync_device_lifescan_onetouch_reveal_cloud_paris, true, 145),
    LIFESCAN_ONETOUCH_REVEAL_CLOUD_STOCKHOLM("LifescanOnetouchRevealCloudStockholm", SyncDeviceManufacturer.ONETOUCH, TransportType.CLOUD, Kind.METER, R.string.sync_device_lifescan_onetouch_reveal_cloud_stockholm, true, 146),
    LIFESCAN_ONETOUCH_REVEAL_CLOUD_VIRGINIA("LifescanOnetouchRevealCloudVirginia", SyncDeviceManufacturer.ONETOUCH, TransportType.CLOUD, Kind.METER, R.string.sync_device_lifescan_onetouch_reveal_cloud_virginia, true, 147),
    MENARINI_GLUCOFIX_TECH_GK("MenariniGlucofixTechGk", SyncDeviceManufacturer.MENARINI, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_menarini_glucofix_tech_gk, true, 148),
    MENARINI_GLUCOMEN_DAY_CLOUD("MenariniGlucomenDayCloud", SyncDeviceManufacturer.MENARINI, TransportType.CLOUD, Kind.CGM, R.string.sync_device_menarini_glucomen_day_cloud, true, 149),
    MINIMED_CONNECT("MinimedConnect", SyncDeviceManufacturer.MEDTRONIC, TransportType.MEDTRONIC, Kind.PUMP, R.string.sync_device_minimed_connect, true, 150),
    MOVES("Moves", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_moves, false, 151),
    NIPRO_4SURE_SMART("Nipro4sureSmart", SyncDeviceManufacturer.NIPRO, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_nipro_4sure_smart, true, 152),
    NIPRO_4SURE_SMART_DUO("Nipro4sureSmartDuo", SyncDeviceManufacturer.NIPRO, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_nipro_4sure_smart_duo, true, 153),
    NIPRO_TRUEBALANCE("NiproTrueBalance", SyncDeviceManufacturer.NIPRO, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_nipro_truebalance, true, 21),
    NIPRO_TRUEREAD("NiproTrueRead", SyncDeviceManufacturer.NIPRO, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_nipro_trueread, true, 22),
    NIPRO_TRUERESULT("NiproTrueResult", SyncDeviceManufacturer.NIPRO, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_nipro_trueresult, true, 23),
    NIPRO_TRUETRACK("NiproTrueTrack", SyncDeviceManufacturer.NIPRO, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_nipro_truetrack, true, 24),
    NIPRO_TRUE_METRIX_AIR("NiproTrueMetrixAir", SyncDeviceManufacturer.NIPRO, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_nipro_true_metrix_air, true, 154),
    NIPRO_TRUE_METRIX_AIR_DOCKING("NiproTrueMetrixAirDocking", SyncDeviceManufacturer.NIPRO, TransportType.USB, Kind.METER, R.string.sync_device_nipro_true_metrix_air_docking, true, 155),
    NIPRO_TRUE_METRIX_DOCKING("NiproTrueMetrixDocking", SyncDeviceManufacturer.NIPRO, TransportType.USB, Kind.METER, R.string.sync_device_nipro_true_metrix_docking, true, 156),
    NOVO_NORDISK_DIALOQ("NovoNordiskDialoq", SyncDeviceManufacturer.NOVO_NORDISK, TransportType.BLUETOOTH, Kind.PEN, R.string.sync_device_novo_nordisk_dialoq, true, 157),
    /**
     * The only NFC_PLATE type that isGenericTutorial leaves out, and the only PEN in
     * NFC_MULTI_METER_SUPPORT.
     */
    NOVO_NOVOPEN("NovoNovopen", SyncDeviceManufacturer.NOVO_NORDISK, TransportType.NFC_PLATE, Kind.PEN, R.string.sync_device_novo_novopen, true, 158),
    OMNIPOD_DASH_CLOUD("OmnipodDashCloud", SyncDeviceManufacturer.INSULET, TransportType.CLOUD, Kind.PUMP, R.string.sync_device_omnipod_dash_cloud, true, 159),
    ONETOUCH_ULTRA2("Ultra2", SyncDeviceManufacturer.ONETOUCH, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_onetouch_ultra2, true, 1),
    ONETOUCH_ULTRALINK("UltraLink", SyncDeviceManufacturer.ONETOUCH, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_onetouch_ultralink, true, 7),
    ONETOUCH_ULTRAMINI("UltraMini", SyncDeviceManufacturer.ONETOUCH, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_onetouch_ultramini, true, 2),
    ONETOUCH_VERIO_REFLECT("OnetouchVerioReflect", SyncDeviceManufacturer.ONETOUCH, TransportType.UPLOADER, Kind.METER, R.string.sync_device_onetouch_verio_reflect, true, 160),
    ON_CALL_EXPRESS("OnCallExpress", SyncDeviceManufacturer.ONCALL, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_on_call_express, true, 161),
    ON_CALL_EXPRESS_II("OnCallExpressIi", SyncDeviceManufacturer.ONCALL, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_on_call_express_ii, true, 162),
    /**
     * The only ACON_BLE type. It counts as Bluetooth everywhere, so isBleMeter and
     * isLightBlueTutorial are true. It is in no multi-pairing array, so
     * shouldCreateGKSelectedDevice is false.
     */
    ON_CALL_EXPRESS_MOBILE("OnCallExpressMobile", SyncDeviceManufacturer.ONCALL, TransportType.ACON_BLE, Kind.METER, R.string.sync_device_on_call_express_mobile, true, 163),
    ON_CALL_EXPRESS_VOICE("OnCallExpressVoice", SyncDeviceManufacturer.ONCALL, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_on_call_express_voice, true, 164),
    ON_CALL_SURE_SYNC("OnCallSureSync", SyncDeviceManufacturer.ONCALL, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_on_call_sure_sync, true, 165),
    RELION_CONFIRM("ReliOnConfirm", SyncDeviceManufacturer.RELION, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_relion_confirm, true, 19),
    RELION_PREMIER_BLU("RelionPremierBlu", SyncDeviceManufacturer.RELION, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_relion_premier_blu, true, 166),
    RELION_PREMIER_CLASSIC("RelionPremierClassic", SyncDeviceManufacturer.RELION, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_relion_premier_classic, true, 167),
    RELION_PREMIER_VOICE("RelionPremierVoice", SyncDeviceManufacturer.RELION, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_relion_premier_voice, true, 168),
    RELION_PRIME("ReliOnPrime", SyncDeviceManufacturer.RELION, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_relion_prime, true, 20),
    RUNKEEPER("Runkeeper", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_runkeeper, false, 169),
    SANOFI_SOLOSMART("SanofiSolosmart", SyncDeviceManufacturer.SANOFI, TransportType.BLUETOOTH, Kind.PEN, R.string.sync_device_sanofi_solosmart, true, 170),
    SENSEONICS_EVERSENSE_ACCOUNT("SenseonicsEversenseAccount", SyncDeviceManufacturer.SENSEONICS, TransportType.CLOUD, Kind.CGM, R.string.sync_device_senseonics_eversense_account, true, 171),
    SMART_METER_IGLUCOSE("SmartMeterIglucose", null, TransportType.CLOUD, Kind.METER, R.string.sync_device_smart_meter_iglucose, false, 172),
    STRAVA("Strava", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_strava, false, 173),
    TANDEM_TSLIM("TandemTslim", SyncDeviceManufacturer.TANDEM, TransportType.USB, Kind.PUMP, R.string.sync_device_tandem_tslim, true, 174),
    TEMPO_SMART_BUTTON("TempoSmartButton", SyncDeviceManufacturer.LILLY, TransportType.BLUETOOTH, Kind.PEN, R.string.sync_device_tempo_smart_button, true, 175),
    TERUMO_MEDISAFE_FIT_SMILE("TerumoMedisafeFitSmile", SyncDeviceManufacturer.TERUMO, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_terumo_medisafe_fit_smile, true, 176),
    TERUMO_MEDISAFE_WITH("TerumoMedisafeWith", SyncDeviceManufacturer.TERUMO, TransportType.NFC_PLATE, Kind.METER, R.string.sync_device_terumo_medisafe_with, true, 177),
    /**
     * Each of the six TEST-manufacturer constants is marked unsupported this release and answers
     * true to isTestDevice.
     */
    TEST_CGM("TestCgm", SyncDeviceManufacturer.TEST, TransportType.USB, Kind.CGM, R.string.sync_device_test_cgm, false, 178),
    TEST_DASH("TestDash", SyncDeviceManufacturer.TEST, TransportType.INSULET, Kind.PUMP, R.string.sync_device_test_dash, false, 179),
    TEST_INSULIN_PEN("TestInsulinPen", SyncDeviceManufacturer.TEST, TransportType.BLUETOOTH, Kind.PEN, R.string.sync_device_test_insulin_pen, false, 180),
    TEST_METER("TestMeter", SyncDeviceManufacturer.TEST, TransportType.MICROCONTROLLER, Kind.METER, R.string.sync_device_test_meter, false, 4),
    TEST_OMNIPOD_MGDL("TestOmnipodMgdl", SyncDeviceManufacturer.TEST, TransportType.INSULET, Kind.PUMP, R.string.sync_device_test_omnipod_mgdl, false, 181),
    TEST_OMNIPOD_MMOLL("TestOmnipodMmoll", SyncDeviceManufacturer.TEST, TransportType.INSULET, Kind.PUMP, R.string.sync_device_test_omnipod_mmoll, false, 182),
    /**
     * VERIO_USB counts as USB. This type, VERIO_FLEX and VERIO_SYNC_OR_IQ can all have their clock
     * set automatically.
     */
    VERIO("Verio", SyncDeviceManufacturer.ONETOUCH, TransportType.VERIO_USB, Kind.METER, R.string.sync_device_verio, true, 183),
    VERIO_FLEX("VerioFlex", SyncDeviceManufacturer.ONETOUCH, TransportType.VERIO_USB, Kind.METER, R.string.sync_device_verio_flex, true, 184),
    VERIO_SYNC_OR_IQ("VerioSyncOrIq", SyncDeviceManufacturer.ONETOUCH, TransportType.VERIO_USB, Kind.METER, R.string.sync_device_verio_sync_or_iq, true, 185),
    WAVESENSE_JAZZ_WIRELESS("WavesenseJazzWireless", SyncDeviceManufacturer.WAVESENSE, TransportType.BLUETOOTH, Kind.METER, R.string.sync_device_wavesense_jazz_wireless, true, 186),
    WITHINGS("Withings", null, TransportType.VALIDIC, Kind.APP, R.string.sync_device_withings, false, 187),
    // Known to the sync tutorial factory only: no device class syncs them, so they stay out of this release.
    ANIMAS("Animas", SyncDeviceManufacturer.ANIMAS, TransportType.USB, Kind.PUMP, R.string.sync_device_animas, false, 195),
    CELLNOVO("Cellnovo", null, TransportType.CLOUD, Kind.PUMP, R.string.sync_device_cellnovo, false, 200),
    /**
     * isLibre matches only this type and FREESTYLE_LIBRE_PRO. Both are NFC_PLATE types that take
     * the generic tutorial, and isFreestyle is false for both.
     */
    FREESTYLE_LIBRE("FreestyleLibre", SyncDeviceManufacturer.FREESTYLE, TransportType.NFC_PLATE, Kind.CGM, R.string.sync_device_freestyle_libre, false, 202),
    FREESTYLE_LIBRE_PRO("FreestyleLibrePro", SyncDeviceManufacturer.FREESTYLE, TransportType.NFC_PLATE, Kind.CGM, R.string.sync_device_freestyle_libre_pro, false, 203);

    /** What a device records; drives the meter/CGM/pump/pen predicates. */
    enum Kind { NONE, METER, CGM, PUMP, PEN, APP }

    /** Types that can be paired several times at once, one guid each, per transport. */
    public static final SyncDeviceType[] BLE_MULTI_METER_SUPPORT = {
            ASCENSIA_CONTOUR_NEXT_BLE, ASCENSIA_CONTOUR_PLUS_ONE, BEURER_GL49, BIOSYS_VTRUST_TD_4279D,
            CARESENS_DUAL, EMBRACE_WAVE_PLUS, FINE_TEST_LITE_SMART, GLUCOCARD_SHINE_CONNEX,
            ISENS_NO_CODING1_PLUS, KETO_MOJO_GKI, KETO_MOJO_GK_PLUS, NIPRO_4SURE_SMART,
            NIPRO_4SURE_SMART_DUO, NIPRO_TRUE_METRIX_AIR, NOVO_NORDISK_DIALOQ, ON_CALL_SURE_SYNC,
            RELION_PREMIER_BLU, SANOFI_SOLOSMART, TEMPO_SMART_BUTTON, WAVESENSE_JAZZ_WIRELESS};
    /**
     * Unlike the BLE and USB arrays, this one is read only together with a kind check, in the two
     * NFC multi-pairing predicates.
     */
    public static final SyncDeviceType[] NFC_MULTI_METER_SUPPORT = {
            GLUCOMEN_AREO, GLUCOMEN_AREO_2K, GLUCOMEN_AREO_GK, MENARINI_GLUCOFIX_TECH_GK, NOVO_NOVOPEN,
            TERUMO_MEDISAFE_FIT_SMILE, TERUMO_MEDISAFE_WITH};
    /**
     * Holds one entry, so supportsMultipleUsbMeter is true for ASCENSIA_CONTOUR_NEXT_ONE alone,
     * whatever its transport.
     */
    public static final SyncDeviceType[] USB_MULTI_METER_SUPPORT = {ASCENSIA_CONTOUR_NEXT_ONE};

    /** Milliseconds the Ascensia meters need after the user presses sync before they answer. */
    private static final int ASCENSIA_WAIT_BEFORE_SYNC_MS = 5000;

    /**
     * fromString matches this ignoring case, and before any enum name. If two constants shared a
     * uniqueName when case is ignored, the one declared first would always win.
     */
    public final String uniqueName;
    /**
     * Null for NO_METER and the app and cloud entries without a maker. The static helpers compare
     * it with ==, so null simply matches nothing.
     */
    public final SyncDeviceManufacturer manufacturer;
    public final TransportType transportType;
    public final int displayNameResourceId;
    /**
     * The constructor sets both image fields to the same placeholder drawable for every constant;
     * it takes no per-type image.
     */
    public final int iconResourceId;
    public final int largeAssetResourceId;
    /**
     * False for every TEST type, every null-manufacturer type and the last four constants.
     */
    public final boolean supportedThisRelease;
    /**
     * Passed through unchanged from the constant. The values are not all distinct: ACCU_CHEK_AVIVA
     * and ACCU_CHEK_AVIVA_CONNECT both carry 9, so this number does not identify a single type.
     */
    public final int meterTypeId;
    /**
     * Fixed at construction from videoFor(manufacturer). getMeterTimeTutorial formats it into the
     * meter-time link.
     */
    public final String videoName;
    /**
     * The same string resource for every constant.
     */
    public final int supportUrlRes;
    /**
     * Private, and read only by isBleMeter, isBleInsulinPen, isInsulinPen, isPump, isCgm and the
     * two NFC multi-pairing checks. APP and NONE have no predicate of their own.
     */
    private final Kind kind;

    /**
     * kind is the fourth argument, ahead of the display name, although its field is declared last.
     * Adding a constant needs only these seven values; the images, the video name and the support
     * URL are derived or shared.
     */
    SyncDeviceType(String uniqueName, SyncDeviceManufacturer manufacturer, TransportType transportType, Kind kind,
                   int displayNameResourceId, boolean supportedThisRelease, int meterTypeId) {
        this.uniqueName = uniqueName;
        this.manufacturer = manufacturer;
        this.transportType = transportType;
        this.kind = kind;
        this.displayNameResourceId = displayNameResourceId;
        this.iconResourceId = R.drawable.sync_device_placeholder;
        this.largeAssetResourceId = R.drawable.sync_device_placeholder;
        this.supportedThisRelease = supportedThisRelease;
        this.meterTypeId = meterTypeId;
        this.videoName = videoFor(manufacturer);
        this.supportUrlRes = R.string.support_url;
    }

    /** Runs while the enum is built, so it must not switch over an enum (that reads values()). */
    private static String videoFor(SyncDeviceManufacturer manufacturer) {
        if (manufacturer == SyncDeviceManufacturer.ACCU_CHEK) {
            return SyncDeviceConstants.VIDEO_ACCUCHEK;
        } else if (manufacturer == SyncDeviceManufacturer.ASCENSIA || manufacturer == SyncDeviceManufacturer.BAYER) {
            return SyncDeviceConstants.VIDEO_BAYER;
        } else if (manufacturer == SyncDeviceManufacturer.CareSens || manufacturer == SyncDeviceManufacturer.ISENS) {
            return SyncDeviceConstants.VIDEO_CARESENS;
        } else if (manufacturer == SyncDeviceManufacturer.FREESTYLE) {
            return SyncDeviceConstants.VIDEO_FREESTYLE;
        } else if (manufacturer == SyncDeviceManufacturer.GLUCOCARD) {
            return SyncDeviceConstants.VIDEO_GLUCOCARD;
        } else if (manufacturer == SyncDeviceManufacturer.NIPRO) {
            return SyncDeviceConstants.VIDEO_NIPRO;
        } else if (manufacturer == SyncDeviceManufacturer.ONETOUCH) {
            return SyncDeviceConstants.VIDEO_ONETOUCH;
        } else if (manufacturer == SyncDeviceManufacturer.RELION) {
            return SyncDeviceConstants.VIDEO_RELION;
        }
        // Every other manufacturer ends here, and so does a null one. DEXCOM, INSULET and the app
        // types without a maker all get VIDEO_NONE.
        return SyncDeviceConstants.VIDEO_NONE;
    }

    /**
     * ACON_BLE counts as Bluetooth too. Every predicate built on this one treats
     * ON_CALL_EXPRESS_MOBILE as Bluetooth: isBleMeter, isLightBlueTutorial,
     * shouldCreateGKSelectedDevice and isBleAccuChek.
     */
    public boolean usesBluetooth() {
        return transportType == TransportType.BLUETOOTH || transportType == TransportType.ACON_BLE;
    }

    /**
     * INSULET, MEDTRONIC and VERIO_USB count as USB here; UPLOADER, CLOUD and VALIDIC do not. For
     * example, INSULET_DASH gives true and DEXCOM_G6 gives false.
     */
    public boolean usesUsb() {
        return transportType == TransportType.USB || transportType == TransportType.VERIO_USB
                || transportType == TransportType.INSULET || transportType == TransportType.MEDTRONIC;
    }

    /**
     * Only NFC_PLATE counts. Nine constants use it, FREESTYLE_LIBRE and FREESTYLE_LIBRE_PRO among
     * them.
     */
    public boolean usesNfc() {
        return transportType == TransportType.NFC_PLATE;
    }

    /**
     * ACCU_CHEK_GUIDE is BLUETOOTH and METER, so it gives true. DEXCOM_TRANSMITTER is Bluetooth
     * but a CGM, and SANOFI_SOLOSMART is a PEN, so both give false.
     */
    public boolean isBleMeter() {
        return usesBluetooth() && kind == Kind.METER;
    }

    /**
     * True for four types: NOVO_NORDISK_DIALOQ, SANOFI_SOLOSMART, TEMPO_SMART_BUTTON and
     * TEST_INSULIN_PEN. NOVO_NOVOPEN (NFC_PLATE) and COMPANION_MEDICAL_INPEN (CLOUD) are pens but
     * fail the transport check.
     */
    public boolean isBleInsulinPen() {
        return usesBluetooth() && kind == Kind.PEN;
    }

    /**
     * Covers all six PEN constants, whatever their transport.
     */
    public boolean isInsulinPen() {
        return kind == Kind.PEN;
    }

    /**
     * Any transport counts, so CLOUD pumps such as OMNIPOD_DASH_CLOUD qualify alongside the
     * INSULET, MEDTRONIC and USB ones.
     */
    public boolean isPump() {
        return kind == Kind.PUMP;
    }

    /**
     * Includes the CLOUD CGM accounts and the two FREESTYLE_LIBRE types, not only USB receivers.
     */
    public boolean isCgm() {
        return kind == Kind.CGM;
    }

    /**
     * Decided by manufacturer, so all nine DEXCOM constants count, from DEXCOM_ACCOUNT (CLOUD) to
     * DEXCOM_TRANSMITTER (BLUETOOTH).
     */
    public boolean isDexcom() {
        return manufacturer == SyncDeviceManufacturer.DEXCOM;
    }

    public boolean isLibre() {
        return this == FREESTYLE_LIBRE || this == FREESTYLE_LIBRE_PRO;
    }

    /**
     * True for exactly the six TEST constants.
     */
    public boolean isTestDevice() {
        return manufacturer == SyncDeviceManufacturer.TEST;
    }

    /**
     * Searches the 20-entry array on each call. The array also holds three PEN types, so true here
     * does not mean the type is a meter.
     */
    public boolean supportsMultipleBleMeter() {
        return Arrays.asList(BLE_MULTI_METER_SUPPORT).contains(this);
    }

    public boolean supportsMultipleUsbMeter() {
        return Arrays.asList(USB_MULTI_METER_SUPPORT).contains(this);
    }

    /** NFC pens that can be paired several times at once, one guid each. */
    public boolean supportsMultipleNfcInsulinPen() {
        // Of the seven entries in the NFC array, only NOVO_NOVOPEN has PEN kind, so this is true
        // for that constant alone.
        return kind == Kind.PEN && Arrays.asList(NFC_MULTI_METER_SUPPORT).contains(this);
    }

    /** NFC pumps that can be paired several times at once, one guid each. */
    public boolean supportsMultipleNfcPump() {
        return kind == Kind.PUMP && Arrays.asList(NFC_MULTI_METER_SUPPORT).contains(this);
    }

    /** Bluetooth devices pair and sync through the light-blue tutorial. */
    public boolean isLightBlueTutorial() {
        // The same answer as usesBluetooth, so Bluetooth CGMs and pens take this tutorial as well
        // as meters.
        return usesBluetooth();
    }

    /** NFC devices are read by the engine's NFC tutorial. */
    public boolean isFensalorTutorial() {
        // The same answer as usesNfc: every NFC_PLATE type gives true, NOVO_NOVOPEN included.
        return usesNfc();
    }

    /** The NFC devices without a tutorial of their own: scan, read, done. */
    public boolean isGenericTutorial() {
        // Eight of the nine NFC_PLATE types qualify; only NOVO_NOVOPEN is excluded, by identity.
        return usesNfc() && this != NOVO_NOVOPEN;
    }

    /** Devices that send their readings as part of pairing, so pairing goes straight on to a sync. */
    public boolean isCombinedPairSync() {
        // TEST_INSULIN_PEN is a Bluetooth pen but is not listed, so for it pairing does not go
        // straight on to a sync.
        return this == NOVO_NORDISK_DIALOQ || this == TEMPO_SMART_BUTTON || this == SANOFI_SOLOSMART;
    }

    /** Devices sold in several hardware variants, which the user picks before the tutorial. */
    public boolean hasMultipleDeviceType() {
        // Both are BLUETOOTH meters, and both are also in BLE_MULTI_METER_SUPPORT.
        return this == GLUCOCARD_SHINE_CONNEX || this == RELION_PREMIER_BLU;
    }

    /**
     * Decided by the ASCENSIA manufacturer, so BAYER types never wait. ASCENSIA_CONTOUR_NEXT_ONE
     * itself is excluded, but its _BT counterpart still waits.
     */
    public boolean shouldWaitBeforeSync() {
        return manufacturer == SyncDeviceManufacturer.ASCENSIA && this != ASCENSIA_CONTOUR_NEXT_ONE;
    }

    /**
     * ASCENSIA_CONTOUR_PLUS_ONE gives 5000. BAYER_CONTOUR and ASCENSIA_CONTOUR_NEXT_ONE give 0.
     */
    public int getWaitBeforeSyncDuration() {
        return shouldWaitBeforeSync() ? ASCENSIA_WAIT_BEFORE_SYNC_MS : 0;
    }

    /** Pens record every dose, so they may sync again right after a sync. */
    public boolean hasNoPostSyncDowntime() {
        // True for the same four types as isBleInsulinPen, TEST_INSULIN_PEN included.
        return isBleInsulinPen();
    }

    /** Meters that only sync when the user asks: the Accu-Chek BLE meters need a fresh pairing. */
    public boolean isBackgroundSyncDisabled() {
        // ACCU_CHEK_GUIDE (BLUETOOTH) gives true. ACCU_CHEK_AVIVA (MICROCONTROLLER) gives false,
        // as does every type without the ACCU_CHEK manufacturer.
        return isBleAccuChek(this);
    }

    /** Devices that need a cable or a MeterSync dongle shipped to the user. */
    public boolean isHardwareRequired() {
        // CARELINK gives true, because MEDTRONIC counts as USB. DEXCOM_G6 (UPLOADER) and every
        // CLOUD type give false.
        return transportType == TransportType.MICROCONTROLLER || transportType == TransportType.AUDIO || usesUsb();
    }

    /**
     * The device engine's type for devices that it syncs; null for the ones the app talks to
     * itself. The Contour Next One is one meter reached over BLE or USB: the _BT type is its BLE
     * side. The NovoPen is read by the legacy engine (FensalorTutorialActivity's legacy sync carries
     * the chosen insulin; the upgrade handler migrates no NFC device).
     */
    public FensalorDeviceType getFensalorDeviceType() {
        // A switch on this is fine here, unlike in videoFor, because it runs only on constants
        // that are already built. Five types map to an engine type; every other type, including
        // each NFC_PLATE type, gets null.
        switch (this) {
            case ASCENSIA_CONTOUR_NEXT_ONE:
                return FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_USB;
            case ASCENSIA_CONTOUR_NEXT_ONE_BT:
                return FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE;
            case SANOFI_SOLOSMART:
                return FensalorDeviceType.FENSALOR_DEVICE_SANOFI_SOLO_SMART;
            case BEURER_GL49:
                return FensalorDeviceType.FENSALOR_DEVICE_BEURER_GL49;
            case WAVESENSE_JAZZ_WIRELESS:
                return FensalorDeviceType.FENSALOR_DEVICE_WAVESENSE_JAZZ_WIRELESS;
            default:
                return null;
        }
    }

    /**
     * Devices the engine's own tutorial (GenericFensalorTutorialActivity, tutorialSpecification) pairs and syncs. The
     * SoloSmart and the Jazz Wireless also sync through the engine, but pair from the light-blue tutorial.
     */
    public boolean isFensalorDevice() {
        // Kept as a check on named constants, not derived from getFensalorDeviceType. A type added
        // to that switch must also be added here if the engine's own tutorial is to pair it.
        return this == ASCENSIA_CONTOUR_NEXT_ONE || this == ASCENSIA_CONTOUR_NEXT_ONE_BT || this == BEURER_GL49;
    }

    /** Cloud accounts are connected by signing in to the maker's service. */
    public boolean usesCloudConnectionTutorialFlow() {
        // True for all 16 CLOUD constants, including the ones that isV3CloudConnection excludes.
        return transportType == TransportType.CLOUD;
    }

    /**
     * Cloud accounts joined through the server's cloud_connections list; the older accounts below
     * have their own connect and disconnect calls.
     */
    public boolean isV3CloudConnection() {
        // Eleven of the 16 CLOUD constants pass. DEXCOM_CLOUD_COM is CLOUD and not excluded, so it
        // gives true. DEXCOM_ACCOUNT is excluded and gives false, and BAYER_CONTOUR is not CLOUD
        // and gives false.
        return transportType == TransportType.CLOUD && this != DEXCOM_ACCOUNT && this != SENSEONICS_EVERSENSE_ACCOUNT
                && this != SMART_METER_IGLUCOSE && this != OMNIPOD_DASH_CLOUD && this != INSULET_OMNIPOD_5_CLOUD;
    }

    /**
     * Devices added from the hub that are kept as selected devices at once (DeviceSyncUtil.processRequestedDevices),
     * so each is listed even when added with others; the types paired one device at a time under their own guid.
     * The other Bluetooth devices are kept once paired (StoredSyncDeviceType, DeviceSyncUtil.processSyncDeviceAfterSync).
     */
    public boolean shouldCreateGKSelectedDevice() {
        // True for every transport other than BLUETOOTH and ACON_BLE; a Bluetooth type passes only
        // through the arrays. ACCU_CHEK_GUIDE gives false. BEURER_GL49 gives true through
        // BLE_MULTI_METER_SUPPORT, and ASCENSIA_CONTOUR_NEXT_ONE gives true through
        // USB_MULTI_METER_SUPPORT.
        return supportsMultipleBleMeter() || supportsMultipleUsbMeter() || !usesBluetooth();
    }

    /** The OTG cable that joins the device to the phone; null when none is needed. */
    public UsbCableType getCableType() {
        // The cases name constants directly. Some types that usesUsb accepts, such as
        // TANDEM_TSLIM, CARELINK and NIPRO_TRUE_METRIX_DOCKING, fall through to null, so
        // isHardwareRequired being true does not mean there is a cable here.
        switch (this) {
            case INSULET_OMNIPOD: case VERIO_SYNC_OR_IQ:
                return UsbCableType.MICRO_TO_MINI;
            case BAYER_CONTOUR_NEXT: case FREESTYLE_INSULINX: case FREESTYLE_NEO: case DEXCOM_G4: case DEXCOM_G5:
            case DEXCOM_G5_TOUCHSCREEN_RECEIVER: case DEXCOM_G6_TOUCHSCREEN_RECEIVER: case VERIO: case VERIO_FLEX:
            case ASCENSIA_CONTOUR_NEXT_ONE: case INSULET_DASH: case GLUCOCARD_SHINE_EXPRESS:
                return UsbCableType.MICRO_TO_MICRO;
            case BAYER_CONTOUR_NEXT_LINK: case BAYER_CONTOUR_NEXT_USB: case BAYER_CONTOUR_USB:
                return UsbCableType.MICRO_TO_FEMALE;
            default:
                return null;
        }
    }

    /**
     * Compares transports directly rather than through usesUsb. VERIO_USB and MEDTRONIC types such
     * as VERIO and CARELINK give true, while INSULET_DASH, TANDEM_TSLIM and FITBIT give false.
     */
    public boolean deviceIsNotInsuletUsbOrValidic() {
        return transportType != TransportType.INSULET && transportType != TransportType.USB
                && transportType != TransportType.VALIDIC;
    }

    /**
     * Matches uniqueName first, then the enum name, both ignoring case; anything else, null
     * included, is NO_METER.
     */
    public static SyncDeviceType fromString(String name) {
        // All uniqueNames are scanned before any enum name, so a uniqueName wins when a string
        // could match both. "dexcomg6" gives DEXCOM_G6 in the first loop. "DEXCOM_G6" matches no
        // uniqueName and is found in the second loop. "NO METER" and "no_meter" both give
        // NO_METER.
        for (SyncDeviceType type : values()) {
            if (type.uniqueName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        for (SyncDeviceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NO_METER;
    }

    /** Names that match no type are left out. */
    public static List<SyncDeviceType> fromListOfStrings(List<String> names) {
        List<SyncDeviceType> result = new ArrayList<>();
        // A null list gives an empty, mutable list, never null.
        if (names != null) {
            for (String name : names) {
                SyncDeviceType type = fromString(name);
                // Names that resolve to NO_METER are dropped, including a literal "NO METER".
                // contains keeps only the first occurrence of each type, so ["DexcomG6",
                // "dexcom_g6", "x"] gives [DEXCOM_G6].
                if (type != NO_METER && !result.contains(type)) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    public static boolean isAccuChek(SyncDeviceType type) {
        // A null type gives false.
        return type != null && type.manufacturer == SyncDeviceManufacturer.ACCU_CHEK;
    }

    public static boolean isBleAccuChek(SyncDeviceType type) {
        // The null check in isAccuChek runs first, so usesBluetooth is never called on null.
        return isAccuChek(type) && type.usesBluetooth();
    }

    public static boolean isFreestyle(SyncDeviceType type) {
        // Only the two MICROCONTROLLER FREESTYLE meters count. FREESTYLE_INSULINX, FREESTYLE_NEO
        // and the FREESTYLE_LIBRE types do not.
        return type == FREESTYLE_FREEDOM_LITE || type == FREESTYLE_LITE;
    }

    public static boolean isNipro(SyncDeviceType type) {
        return type == NIPRO_TRUEBALANCE || type == NIPRO_TRUEREAD || type == NIPRO_TRUETRACK;
    }

    /** The Nipro meters powered at 5 V through the cable; they also ask the user for units. */
    public static boolean is5VMeter(SyncDeviceType type) {
        return type == NIPRO_TRUEBALANCE || type == NIPRO_TRUEREAD || type == NIPRO_TRUERESULT || type == NIPRO_TRUETRACK;
    }

    public static boolean mustPromptMeterUnits(SyncDeviceType type) {
        return is5VMeter(type);
    }

    /** The meters whose clock the app can set during a sync. */
    public static boolean canSetMeterTimeAuto(SyncDeviceType type) {
        // A null type gives false.
        if (type == null) {
            return false;
        }
        // Every listed type is cable-connected (MICROCONTROLLER, USB or VERIO_USB). No Bluetooth
        // meter is listed, and neither is ONETOUCH_ULTRA2 or ONETOUCH_ULTRALINK.
        switch (type) {
            case ACCU_CHEK_AVIVA: case ACCU_CHEK_AVIVA_BLACK: case ACCU_CHEK_AVIVA_EXPERT: case ACCU_CHEK_AVIVA_NANO:
            case ACCU_CHEK_COMPACT_PLUS: case ACCU_CHEK_GO: case ACCU_CHEK_NANO: case ACCU_CHEK_PERFORMA:
            case ACCU_CHEK_PERFORMA_NANO:
            case BAYER_BREEZE2: case BAYER_CONTOUR: case BAYER_CONTOUR_NEXT_EZ: case BAYER_CONTOUR_XT:
            case BAYER_CONTOUR_USB: case BAYER_CONTOUR_NEXT: case BAYER_CONTOUR_NEXT_LINK: case BAYER_CONTOUR_NEXT_USB:
            case FREESTYLE_LITE: case FREESTYLE_FREEDOM_LITE:
            case GLUCOCARD_SHINE_EXPRESS: case GLUCOCARD_SHINE_XL:
            case ONETOUCH_ULTRAMINI:
            case VERIO: case VERIO_FLEX: case VERIO_SYNC_OR_IQ:
                return true;
            default:
                return false;
        }
    }

    /**
     * Expects a non-null type. The checks run in order, so an ACCU_CHEK type gets its own link
     * whatever its transport. ACCU_CHEK_GUIDE gets the accuchek link and BAYER_CONTOUR_USB the usb
     * link; BEURER_GL49 and NIPRO_TRUETRACK both fall back to the meter-sync link.
     */
    public static Uri getTutorialUrlForMeterType(Context context, SyncDeviceType type) {
        int link;
        if (isAccuChek(type)) {
            link = R.string.accuchek_tutorial_link;
        } else if (type.usesUsb()) {
            link = R.string.usb_tutorial_link;
        } else {
            link = R.string.meter_sync_tutorial_link;
        }
        return Uri.parse(context.getString(link));
    }

    /** The page that shows how to set the clock of this meter's brand. */
    public static Uri getMeterTimeTutorial(Context context, SyncDeviceType type) {
        // Expects a non-null type; videoName is the format argument of the string resource. An
        // ASCENSIA type passes VIDEO_BAYER, and a DEXCOM type passes VIDEO_NONE.
        return Uri.parse(context.getString(R.string.meter_time_tutorial_link, type.videoName));
    }
}
