package com.jalbebex.registration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * A recording's file name: the prefix and the time it starts, e.g.
     * "PetCamVideos_20240131_142501". The player adds the extension of what it writes.
     */
    public static String getRecordFileName(String prefix) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
