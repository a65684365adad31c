// Stand-in for the SDK's country helper, which can't be had: the country of the device's locale.
package co.allconnected.lib.stat.util;

import android.content.Context;

public class CountryUtil {
    public static String getCountryCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
