/*
 * Decides whether the player must be asked for data consent, shows the consent dialog and stores
 * the choice in private preferences. init must run before checkConsent or any dialog button press,
 * because both go through the preferences it opens, and findLocation uses the context it sets.
 * checkConsent either replays the stored choice, or reports UNKNOWN and, when the country check
 * calls for it, hands the activity a ConsentRequest. showDialog offers the choices, and each
 * button goes through keep, which stores the choice so the next checkConsent replays it.
 */
package com.badlogic.gdx.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.badlogic.gdx.gdpr.consent.ConsentRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Asks the player once, where the law wants it, how the ad and analytics networks may use their
 * data, and keeps the answer.
 */
public class GdprManager {

    /**
     * Implemented by the activity itself, since checkConsent and showDialog take one object that
     * is both an Activity and this listener.
     */
    public interface ConsentListener {
        // shouldRequestConsent: no choice is kept and the player must be asked
        void onConsentInfoUpdate(ConsentInfo consentInfo, boolean shouldRequestConsent);

        /**
         * Called only after onConsentInfoUpdate has reported UNKNOWN with shouldRequestConsent
         * true; the request carries the location that showDialog takes.
         */
        void onConsentNeedsToBeRequested(ConsentRequest consentRequest);
    }

    /**
     * Optional; with no logger set, debug messages and the dialog failure are dropped silently.
     */
    public interface GdprLogger {
        void debug(String tag, String message);

        void error(String tag, String message, Throwable throwable);
    }

    /**
     * Tag passed to every logger call.
     */
    private static final String TAG = "GdprManager";
    // The EU, the other EEA countries and the UK (ISO 3166 codes)
    private static final List<String> EEA_UK = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
            "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    /**
     * Created lazily under the class lock in getInstance, so all callers share one manager and its
     * preferences.
     */
    private static GdprManager instance;

    /**
     * Application context, so the manager does not hold on to the activity that called init.
     */
    private Context context;
    /**
     * Holds the keys "consent" (a Consent constant name) and "location", both written together by
     * keep.
     */
    private SharedPreferences prefs;
    private GdprLogger logger;

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized GdprManager getInstance() {
        if (instance == null) {
            instance = new GdprManager();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context outlives any activity, so keeping it in the singleton does not
        // hold a finished activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    }

    public void setLogger(GdprLogger logger) {
        this.logger = logger;
    }

    // Reports a kept choice; else reports none and, where consent is needed, requests it
    public <T extends Activity & ConsentListener> void checkConsent(T activity, GDPRSetup setup) {
        // Only keep writes this key, always with Consent.name(), so valueOf below gets a valid
        // constant name.
        String kept = prefs.getString("consent", null);
        if (kept != null) {
            debug("Kept consent: " + kept);
            // A stored choice means no new request: shouldRequestConsent is false and no
            // ConsentRequest follows.
            activity.onConsentInfoUpdate(new ConsentInfo(ConsentInfo.Consent.valueOf(kept), prefs.getString("location", "")), false);
            return;
        }

        // Example: checkRequestLocation true and location "DE" gives ask true; "US" gives false;
        // "" falls back to askWhenLocationUnknown; with checkRequestLocation false the player is
        // always asked.
        String location = findLocation();
        boolean ask = !setup.checkRequestLocation
                || (location.isEmpty() ? setup.askWhenLocationUnknown : EEA_UK.contains(location));
        debug("No kept consent; location \"" + location + "\", ask: " + ask);

        // Reported before the request, so the listener always learns the state is UNKNOWN first.
        activity.onConsentInfoUpdate(new ConsentInfo(ConsentInfo.Consent.UNKNOWN, location), ask);
        if (ask) {
            activity.onConsentNeedsToBeRequested(new ConsentRequest(location));
        }
    }

    // The country of the mobile network, else of the SIM, else of the locale; "" when none tells
    private String findLocation() {
        // Uses the context from init; without init this is a NullPointerException.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephony.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            // Last resort; a locale with no country gives an empty string, which checkConsent
            // treats as unknown.
            country = Locale.getDefault().getCountry();
        }
        // Upper-cased with Locale.ROOT so "de" becomes "DE" and matches EEA_UK whatever the device
        // language.
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }

    // The dialog: the networks, the privacy policy link and the choices the setup allows
    public <T extends Activity & ConsentListener> void showDialog(T activity, GDPRSetup setup, String location) {
        SpannableStringBuilder text = new SpannableStringBuilder("This game and these networks use data from your device to show ads and count how the game is played:\n");
        for (String network : setup.networks) {
            text.append("\n- ").append(network);
        }
        text.append("\n\n");
        // Start offset of the link text, so the URLSpan covers exactly "Privacy policy".
        int linkStart = text.length();
        text.append("Privacy policy");
        text.setSpan(new URLSpan(setup.privacyPolicyUrl), linkStart, text.length(), 0);
        // An empty languages array joins to "", which leaves out the bracketed list.
        String languages = TextUtils.join(", ", setup.languages);
        if (!languages.isEmpty()) {
            text.append(" (").append(languages).append(")");
        }
        text.append("\n\nMay they use it to show you personalised ads?");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Your data")
                .setMessage(text)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personalised ads", (dialog, which) -> keep(activity, ConsentInfo.Consent.PERSONAL_CONSENT, location))
                .setNegativeButton("Non-personalised ads", (dialog, which) -> keep(activity, ConsentInfo.Consent.NON_PERSONAL_CONSENT_ONLY, location));
        // Without this button, the player can only pick between the two ad choices.
        if (setup.allowNoConsent) {
            builder.setNeutralButton("No consent", (dialog, which) -> keep(activity, ConsentInfo.Consent.NO_CONSENT, location));
        }

        // If the dialog is cancelled, which forceSelection prevents, no button runs keep, nothing
        // is stored, and the next checkConsent asks again.
        AlertDialog dialog = builder.create();
        // The message view is looked up after show because it exists only once the dialog is
        // shown; the movement method makes the URLSpan react to taps.
        try {
            dialog.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            // Failures such as showing over a finishing activity are only logged; no consent is
            // stored, so the player is asked again later.
            if (logger != null) {
                logger.error(TAG, "Consent dialog not shown", e);
            }
        }
    }

    private void keep(ConsentListener listener, ConsentInfo.Consent consent, String location) {
        // apply writes in the background; the values are the ones checkConsent reads back on the
        // next run.
        prefs.edit().putString("consent", consent.name()).putString("location", location).apply();
        debug("Consent chosen: " + consent);
        // Reported with shouldRequestConsent false, the same shape as a replayed stored choice.
        listener.onConsentInfoUpdate(new ConsentInfo(consent, location), false);
    }

    private void debug(String message) {
        if (logger != null) {
            logger.debug(TAG, message);
        }
    }
}
