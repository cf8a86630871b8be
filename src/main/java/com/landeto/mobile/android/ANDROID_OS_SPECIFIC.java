package com.landeto.mobile.android;

//@formatter:off
/**
 * Annotation to denote a piece of code, or segment that is only needed for a specific platform.
 */
//@formatter:on
public @interface ANDROID_OS_SPECIFIC {
  // NOOP
}
