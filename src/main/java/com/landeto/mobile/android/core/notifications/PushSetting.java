/*
 * A push category item that adds only a type string.
 */
package com.landeto.mobile.android.core.notifications;

public class PushSetting extends PushCategoryItem {

    private static final long serialVersionUID = 4315827610999619372L;

    public String type;

}
