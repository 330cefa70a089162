// Stand-in for the carrier SDK class DeviceInfo: a stable id for this device build.
package com.quararex.woa;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

public class DeviceInfo {

    public static String getId() {
        return UUID.nameUUIDFromBytes(String.valueOf(Build.FINGERPRINT).getBytes(Charset.forName("UTF-8"))).toString();
    }
}
