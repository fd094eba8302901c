package com.badlogic.gdx.gdpr;

/**
 * The player's consent and the country it was asked in ("" when unknown).
 */
public class ConsentInfo {
    public enum Consent { UNKNOWN, NO_CONSENT, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT }

    private final Consent consent;
    private final String location;

    public ConsentInfo(Consent consent, String location) {
        this.consent = consent;
        this.location = location;
    }
}
