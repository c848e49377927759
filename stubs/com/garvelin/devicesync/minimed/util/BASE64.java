// Stand-in for the pump-link SDK's Base64 helper (no registry serves that SDK): decodes with the JDK.
package com.garvelin.devicesync.minimed.util;

import java.util.Base64;

public final class BASE64 {

    public static byte[] decode(String encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }

    private BASE64() {
    }
}
