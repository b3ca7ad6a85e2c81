package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for ipu-common's TimeUtil.
 */
public class TimeUtil {

    /**
     * @return the current time as text
     */
    public static String getSysTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
