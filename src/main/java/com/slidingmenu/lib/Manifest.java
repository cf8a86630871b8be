package com.slidingmenu.lib;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public static final class permission { 
        /**
         * Holds the app's permission name, not one under this library's package.
         */
        public static final String C2D_MESSAGE = "com.landeto.mobile.android.permission.C2D_MESSAGE";
    } 
}
