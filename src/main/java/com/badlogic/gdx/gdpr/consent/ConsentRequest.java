package com.badlogic.gdx.gdpr.consent;

/**
 * A request to ask the player for consent, with the country the device is in ("" when unknown).
 */
public class ConsentRequest {
    private final String location;

    public ConsentRequest(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
