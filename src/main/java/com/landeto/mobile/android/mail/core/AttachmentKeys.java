/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.landeto.mobile.android.mail.core;

public class AttachmentKeys {
}
