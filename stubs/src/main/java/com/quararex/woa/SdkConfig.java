// Stand-in for the carrier SDK class SdkConfig: the SDK mode and the time the SDK started.
package com.quararex.woa;

import java.util.Date;

public class SdkConfig {

    public static int mode = 0;
    public static Date startDate = new Date();
}
