/*
 * Lists device manufacturers, each tied to an optional string resource for its display title. The
 * enum holds only resource ids, and getTitle resolves them against a Context when asked.
 */
package com.garvelin.syncdevicetypes

import android.content.Context

import androidx.annotation.StringRes

enum class SyncDeviceManufacturer(@param:StringRes
                                  private val titleRes: Int?) {

    /**
     * RECENT and TEST are declared ahead of the manufacturer entries, so anything that uses
     * declaration order, such as ordinal or values(), sees them first.
     */
    RECENT(R.string.device_name_recent),
    TEST(R.string.test),

    ACCU_CHEK(R.string.accu_chek),
    AGAMATRIX(R.string.agamatrix),
    ANIMAS(R.string.animas),
    ASCENSIA(R.string.ascensia),
    BAYER(R.string.bayer),
    B_BRAUN(R.string.b_braun),
    BEURER(R.string.beurer),
    /**
     * BIOSYS, EMBRACE and CAMDIAB pass null, so getTitle returns an empty string for them.
     */
    BIOSYS(null),
    CareSens(R.string.caresens),
    DEXCOM(R.string.dexcom),
    EMBRACE(null),
    FREESTYLE(R.string.freestyle),
    GLUCOCARD(R.string.glucocard),
    GLUCOMEN(R.string.glucomen),
    GLUCORX(R.string.glucorx),
    INTUITY_MEDICAL(R.string.intuity_medical),
    INSULET(R.string.insulet),
    ISENS(R.string.isens),
    LILLY(R.string.lilly),
    MEDTRONIC(R.string.medtronic),
    MENARINI(R.string.menarini),
    NIPRO(R.string.nipro),
    NOVO_NORDISK(R.string.novo_nordisk),
    ONETOUCH(R.string.onetouch),
    PRODIGY(R.string.prodigy),
    RELION(R.string.relion),
    SANOFI(R.string.sanofi),
    SENSEONICS(R.string.senseonics),
    TANDEM(R.string.tandem),
    TERUMO(R.string.terumo),
    ONCALL(R.string.on_call),
    YPSOMED(R.string.ypsomed),
    WAVESENSE(R.string.wavesense),
    WELLION(R.string.wellion),
    EQUILWELLION(R.string.equilwellion),
    NEON_DIAGNOSTICS(R.string.neon_diagnostics),
    KETO_MOJO(R.string.keto_mojo),
    CAMDIAB(null);

    /**
     * When titleRes is null the let is skipped and the elvis operator yields "" rather than null,
     * so callers always get a String.
     */
    fun getTitle(context: Context): String = titleRes?.let { context.getString(it) } ?: ""

}
