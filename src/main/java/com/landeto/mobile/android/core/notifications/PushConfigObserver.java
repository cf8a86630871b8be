package com.landeto.mobile.android.core.notifications;

/**
 * An object for reporting relevant push-related configuration values.
 */
public abstract class PushConfigObserver {

    /**
     * Receives a yes/no answer, possibly from an asynchronous config lookup.
     */
    public abstract void pushConfigEnabled(boolean enabled);

}
