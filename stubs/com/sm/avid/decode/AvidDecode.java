/*
 * Stand-in for the config decoder library the SDK links (not served by any registry). It decodes
 * what the stub ad server (stubserver.StubAdServer) encodes: the config's UTF-8 text in Base64.
 */
package com.sm.avid.decode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class AvidDecode {

    private AvidDecode() {
    }

    public static String decodeTextForString(String text, String key) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
