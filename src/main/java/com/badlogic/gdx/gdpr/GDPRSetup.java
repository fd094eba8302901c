package com.badlogic.gdx.gdpr;

/**
 * What the consent check and dialog use: the networks, the privacy policy and the choices allowed.
 */
public class GDPRSetup {
    final String[] networks;
    String privacyPolicyUrl = "";
    boolean allowNoConsent = true;
    String[] languages = new String[0];
    boolean forceSelection = false;
    // false: consent is asked wherever the player is
    boolean checkRequestLocation = true;
    // true: consent is asked when the device tells no country
    boolean askWhenLocationUnknown = true;

    public GDPRSetup(String... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String url) {
        privacyPolicyUrl = url;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allow) {
        allowNoConsent = allow;
        return this;
    }

    // The languages the privacy policy is written in, named beside its link
    public GDPRSetup withLanguages(String[] languages) {
        this.languages = languages;
        return this;
    }

    // true: the dialog cannot be dismissed without a choice
    public GDPRSetup withForceSelection(boolean force) {
        forceSelection = force;
        return this;
    }

    public GDPRSetup withCheckRequestLocation(boolean check, boolean askWhenUnknown) {
        checkRequestLocation = check;
        askWhenLocationUnknown = askWhenUnknown;
        return this;
    }

    // The location is read on the device at once, so there is nothing to time out
    public GDPRSetup withCheckRequestLocationTimeouts(int timeout, int retryTimeout) {
        return this;
    }
}
