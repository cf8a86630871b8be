/*
 * Declares NavigationMgr, a public class with no fields, constructors or methods of its own.
 */
package com.landeto.mobile.android.ui.nav;

public class NavigationMgr {
}
