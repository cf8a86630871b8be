package com.landeto.mobile;

/**
 * Null Object Used to show that you are purposefully ignoring a
 * lint warning.
 */
public class LintIgnore {}
