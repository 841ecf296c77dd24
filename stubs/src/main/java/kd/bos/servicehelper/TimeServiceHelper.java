// Stand-in for the Cosmic platform's TimeServiceHelper: the server time, and the user's time as text.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}
