/*
 * Marker annotation with no members and default class retention, unreadable at runtime.
 */
package com.landeto.mobile.android;

public @interface PROD_ENFORCED {
}
