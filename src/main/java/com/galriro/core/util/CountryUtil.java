/*
 * Decides whether the device is in China, which numeric country code applies, and whether 5G is
 * offered there. For the China check the SIM operator code comes first. When it is missing, the
 * network country ISO code from telephony is used, and when that is empty too, the default
 * locale's country. The numeric code comes from matching the country code against the CountryCodes
 * resource array, and the 5G answer from comparing that number with the NotSupport5G array.
 */
package com.galriro.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galriro.core.R;

import java.util.Locale;

public class CountryUtil {

    /**
     * Decide if Device is in China
     */
    public static boolean isInChina(Context context) {
        String operator = getSimOperator(context);
        boolean inChina;
        // An operator counts as missing when it is null, empty or contains "null" in any letter
        // case, and only then is the network country consulted.
        if (isEmptyOperator(operator)) {
            inChina = isNetworkInChina(context);
        } else {
            inChina = operator.startsWith("460");
        }
        return inChina;
    }

    private static String getSimOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        // Any exception from the telephony call is swallowed and leaves the operator null, which
        // sends isInChina to the network check.
        try {
            operator = telephonyManager.getSimOperator();
        } catch (Exception e) {
        }
        return operator;
    }

    private static boolean isEmptyOperator(String operator) {
        return operator == null || operator.equals("") || operator.toLowerCase(Locale.US).contains("null");
    }

    public static boolean isNetworkInChina(Context context) {
        String countryCode;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = telManager.getNetworkCountryIso();
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
            Logger.log("countryCode null, getLocaleDefault: " + countryCode);
        }
        // Upper-casing makes the test case-insensitive, and any code containing CN matches, not
        // only an exact one.
        return countryCode.toUpperCase(Locale.US).contains("CN");
    }

    public static short getCountryCodeNumeric(Context context) {
        // 840 is returned when no array entry contains the current country code.
        short countryCodeNumericInt = 840;
        String[] countryCodeNumericArray = context.getResources()
                .getStringArray(R.array.CountryCodes);
        for (String iso3166Code : countryCodeNumericArray) {
            if (iso3166Code.contains(getCountryCode(context))) {
                // The digits before the first comma are parsed as a short. The match is a
                // substring test, so the first entry containing the code wins.
                String codedNumerical = iso3166Code.substring(0, iso3166Code.indexOf(","));
                countryCodeNumericInt = Short.parseShort(codedNumerical);
                break;
            }
        }
        return countryCodeNumericInt;
    }

    public static String getCountryCode(Context context) {
        String countryCode;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = telManager.getNetworkCountryIso();
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
            Log.d("TAG", "countryCode null, getLocaleDefault: " + countryCode);
        }
        return countryCode.toUpperCase(Locale.US);
    }

    public static boolean supports5G(Context context) {
        // 5G is assumed available unless some NotSupport5G entry, parsed as a short, equals the
        // numeric country code.
        boolean supports5G = true;
        short countryCodeNumeric = CountryUtil.getCountryCodeNumeric(context);
        String[] notSupport5GArray = context.getResources()
                .getStringArray(R.array.NotSupport5G);
        for (String notSupport5G : notSupport5GArray) {
            short notSupport5GCode = Short.parseShort(notSupport5G);
            if (notSupport5GCode == countryCodeNumeric) {
                supports5G = false;
                break;
            }
        }
        return supports5G;
    }

}
