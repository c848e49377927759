/*
 * Picks the technology used to talk to an NFC tag: NfcV first, then NfcF, otherwise IsoDep, which
 * returns null when unsupported.
 */
@file:JvmName("ConnectDeviceTypeKt")

package com.fensalor.device

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology

fun Tag.tagTech(): TagTechnology? = when {
    techList.contains(ConnectDeviceType.Nfc.NFCV) -> NfcV.get(this)
    techList.contains(ConnectDeviceType.Nfc.NFCF) -> NfcF.get(this)
    else -> IsoDep.get(this)
}
