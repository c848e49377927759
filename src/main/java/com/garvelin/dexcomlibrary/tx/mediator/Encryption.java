/*
 * Encrypts with AES in ECB mode without padding. data must be a whole number of 16-byte blocks and
 * key must be a valid AES key length, otherwise a GeneralSecurityException is thrown.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Encryption {

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    private Encryption() {
    }
}
