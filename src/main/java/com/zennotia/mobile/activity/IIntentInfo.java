package com.zennotia.mobile.activity;

import java.io.Serializable;

/**
 * A payload that one screen hands to another through an intent extra ("backToMainPageOpen",
 * "intentInfo"), so it must survive serialization. The receiver dispatches on the concrete type.
 */
public interface IIntentInfo extends Serializable {

    /**
     * The URL the payload opens; payloads that open a native screen carry none.
     */
    default String getUrl() {
        return null;
    }
}
