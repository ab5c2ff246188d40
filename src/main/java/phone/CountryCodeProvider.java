/*
 * Looks up the dialling code for the device's country. The ISO code is taken from the SIM, then
 * the network, then the default locale, and is then matched against a fixed table of two-letter
 * codes each followed by digits.
 */
package phone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** The dialling code (digits, no "+") of the SIM's, the network's or the locale's country. */
public class CountryCodeProvider {
    /** ISO country and dialling code of the common countries. */
    private static final String CODES = "US1 CA1 PR1 DO1 MX52 GT502 SV503 HN504 NI505 CR506 PA507 CU53 CO57 VE58 EC593 "
            + "PE51 BO591 CL56 AR54 UY598 PY595 BR55 ES34 PT351 FR33 IT39 DE49 AT43 CH41 BE32 NL31 GB44 IE353 DK45 "
            + "SE46 NO47 FI358 PL48 CZ420 HU36 RO40 GR30 RU7 UA380 TR90 ZA27 NG234 GH233 KE254 AO244 MZ258 CV238 "
            + "CM237 CD243 IN91 PH63 ID62 CN86 JP81 KR82 AU61 NZ64";

    /** "" when the country is unknown or not in the table. */
    public String getCountryCode(Context c) {
        String iso = countryIso(c);
        for (String entry : CODES.split(" "))
            if (iso.length() == 2 && entry.startsWith(iso)) return entry.substring(2);
        return "";
    }

    private static String countryIso(Context c) {
        TelephonyManager t = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = t == null ? null : t.getSimCountryIso();
        // The network country is tried only when the SIM gives nothing and a TelephonyManager
        // exists.
        if (TextUtils.isEmpty(iso) && t != null) iso = t.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) iso = Locale.getDefault().getCountry();
        // Upper-casing with Locale.ROOT makes the table comparison independent of the device
        // language.
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }
}
