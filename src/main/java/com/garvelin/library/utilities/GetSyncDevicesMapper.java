/*
 * Translates a raw device label into a SyncDeviceType constant with an exact, case-sensitive
 * string switch. It returns null when no label matches, so callers must check the result. Several
 * labels share one constant through fall-through cases. Matching is on whole strings only, so a
 * shorter label such as "CONTOUR" never matches a longer one like "CONTOUR NEXT".
 */
package com.garvelin.library.utilities;

import com.garvelin.syncdevicetypes.SyncDeviceType;

public class GetSyncDevicesMapper {
    /**
     * The argument must be non-null, because a switch on a String calls hashCode and throws
     * NullPointerException for null. Any change in case or spacing, for example "contour next" or
     * "Lite " with a trailing space, misses every case and falls through to null.
     */
    public static SyncDeviceType map(String syncDeviceRawValue) {
        switch (syncDeviceRawValue) {
            case "Freedom Lite":
                return SyncDeviceType.FREESTYLE_FREEDOM_LITE;
            case "Lite":
                return SyncDeviceType.FREESTYLE_LITE;
            case "Insulinx":
                return SyncDeviceType.FREESTYLE_INSULINX;
            case "Precision Neo":
                return SyncDeviceType.FREESTYLE_NEO;
            case "CONTOUR NEXT":
                return SyncDeviceType.BAYER_CONTOUR_NEXT;
            case "CONTOUR NEXT LINK":
                return SyncDeviceType.BAYER_CONTOUR_NEXT_LINK;
            case "CONTOUR USB":
                return SyncDeviceType.BAYER_CONTOUR_USB;
            case "CONTOUR NEXT ONE":
                // Unlike the other CONTOUR labels, this one maps to an ASCENSIA constant rather
                // than a BAYER one.
                return SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT;
            case "CONTOUR NEXT EZ":
                return SyncDeviceType.BAYER_CONTOUR_NEXT_EZ;
            case "CONTOUR NEXT USB":
                return SyncDeviceType.BAYER_CONTOUR_NEXT_USB;
            case "CONTOUR":
                return SyncDeviceType.BAYER_CONTOUR;
            case "CONTOUR XT":
                return SyncDeviceType.BAYER_CONTOUR_XT;
            case "BREEZE 2":
                return SyncDeviceType.BAYER_BREEZE2;
            case "Ultra2":
                return SyncDeviceType.ONETOUCH_ULTRA2;
            case "UltraMini":
                return SyncDeviceType.ONETOUCH_ULTRAMINI;
            case "UltraLink":
                return SyncDeviceType.ONETOUCH_ULTRALINK;
            case "TRUEtrack":
                return SyncDeviceType.NIPRO_TRUETRACK;
            case "TRUEbalance":
                return SyncDeviceType.NIPRO_TRUEBALANCE;
            case "TRUEresult":
                return SyncDeviceType.NIPRO_TRUERESULT;
            case "TRUEread":
                return SyncDeviceType.NIPRO_TRUEREAD;
            case "Aviva Connect":
                return SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT;
            case "Aviva Plus Silver":
                // The Silver variant maps to the plain ACCU_CHEK_AVIVA constant, while the Black
                // variant gets its own constant.
                return SyncDeviceType.ACCU_CHEK_AVIVA;
            case "Aviva Plus Black":
                return SyncDeviceType.ACCU_CHEK_AVIVA_BLACK;
            case "Performa Connect":
                return SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT;
            case "Aviva Expert":
                return SyncDeviceType.ACCU_CHEK_AVIVA_EXPERT;
            case "Aviva Nano":
                return SyncDeviceType.ACCU_CHEK_AVIVA_NANO;
            // "Nano", "Aviva Nano" and "Performa Nano" are separate cases that map to three
            // different constants.
            case "Nano":
                return SyncDeviceType.ACCU_CHEK_NANO;
            case "Verio":
                return SyncDeviceType.VERIO;
            case "Verio IQ":
                return SyncDeviceType.VERIO_SYNC_OR_IQ;
            case "Verio Flex":
                return SyncDeviceType.VERIO_FLEX;
            // The label includes the ™ character, so the input must carry that exact character to
            // match.
            case "Omnipod DASH™ System":
                return SyncDeviceType.INSULET_DASH;
            case "Insulet Omnipod System":
                return SyncDeviceType.INSULET_OMNIPOD;
            case "Dexcom G5":
                return SyncDeviceType.DEXCOM_G5;
            // This case has no return and falls through, so both G4 labels yield DEXCOM_G4.
            case "Dexcom G4 Platinum with Share":
            case "Dexcom G4 Platinum":
                return SyncDeviceType.DEXCOM_G4;
            // All four Medtronic labels fall through to the single MINIMED_CONNECT constant.
            case "Medtronic MiniMed 530G":
            case "Medtronic MiniMed Paradigm":
            case "Medtronic MiniMed Paradigm Real-Time Revel":
            case "Medtronic Guardian Real-Time CGM":
                return SyncDeviceType.MINIMED_CONNECT;
            case "Vital":
                return SyncDeviceType.GLUCOCARD_VITAL;
            // "01" is matched as text, so "1" or "001" would not match.
            case "01":
                return SyncDeviceType.GLUCOCARD_01;
            case "TRUE METRIX AIR":
                return SyncDeviceType.NIPRO_TRUE_METRIX_AIR;
            case "Go":
                return SyncDeviceType.ACCU_CHEK_GO;
            case "Performa":
                return SyncDeviceType.ACCU_CHEK_PERFORMA;
            case "Compact Plus":
                return SyncDeviceType.ACCU_CHEK_COMPACT_PLUS;
            case "Performa Nano":
                return SyncDeviceType.ACCU_CHEK_PERFORMA_NANO;
            case "Prime":
                return SyncDeviceType.RELION_PRIME;
            case "Confirm":
                return SyncDeviceType.RELION_CONFIRM;
        }
        // Reached for every unmatched string, including the empty string.
        return null;
    }
}
