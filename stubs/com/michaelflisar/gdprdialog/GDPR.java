// Stand-in for the GDPR consent dialog library (not to be had here): keeps the user's answer across
// starts, finds whether the device is in the EEA from the SIM's or the network's country, else the
// locale's, and asks in a plain AlertDialog. It answers through the activity's IGDPRCallback.
package com.michaelflisar.gdprdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Locale;

public class GDPR {
    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData preperationData);
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private static final String EEA_COUNTRIES = "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB";
    private static GDPR s_instance;
    private Context m_context;

    public static synchronized GDPR getInstance() {
        if (s_instance == null) s_instance = new GDPR();
        return s_instance;
    }

    public void init(Context context) {
        m_context = context.getApplicationContext();
    }

    private SharedPreferences getPreferences() {
        return m_context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    }

    /**
     * The answer that the user gave, or null.
     */
    public GDPRConsentState getConsentState() {
        return getPreferences().contains("consent") ? new GDPRConsentState(getPreferences().getBoolean("consent", false)) : null;
    }

    public boolean isEEA() {
        TelephonyManager telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        if ((country == null) || country.isEmpty()) country = telephonyManager.getNetworkCountryIso();
        if ((country == null) || country.isEmpty()) country = Locale.getDefault().getCountry();
        return (country.length() == 2) && EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    }

    /**
     * With no answer yet, the dialog is needed in the EEA; elsewhere consent is automatic.
     */
    public void checkIfNeedsToBeShown(Activity activity) {
        IGDPRCallback callback = (IGDPRCallback) activity;
        GDPRConsentState consentState = getConsentState();
        if (consentState != null) callback.onConsentInfoUpdate(consentState, false);
        else if (!isEEA()) callback.onConsentInfoUpdate(new GDPRConsentState(true), false);
        else callback.onConsentNeedsToBeRequested(new GDPRPreperationData());
    }

    public void showDialog(Activity activity, GDPRPreperationData preperationData) {
        final IGDPRCallback callback = (IGDPRCallback) activity;
        DialogInterface.OnClickListener onAnswer = (dialog, which) -> {
            boolean consent = (which == DialogInterface.BUTTON_POSITIVE);
            getPreferences().edit().putBoolean("consent", consent).apply();
            callback.onConsentInfoUpdate(new GDPRConsentState(consent), true);
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your data")
                .setMessage("May we and our partners use your data to personalize ads and measure how the app is used?")
                .setPositiveButton("Agree", onAnswer)
                .setNegativeButton("Decline", onAnswer)
                .setCancelable(false)
                .show();
    }
}
