package com.landeto.mobile.android.core;

import com.landeto.mobile.android.core.alerts.AbstractAlert;

/**
 * Alert for expirations.
 */
public class Expirations extends AbstractAlert {

}
