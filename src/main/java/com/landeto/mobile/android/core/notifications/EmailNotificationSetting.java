/*
 * Holds a user's email notification choices and compares an address case-insensitively with the
 * preferred one, giving false when either address is blank.
 */
package com.landeto.mobile.android.core.notifications;

import com.landeto.mobile.utils.StringUtil;

public class EmailNotificationSetting
{
	public boolean emailNotificationsEnabled = true;
	public boolean useActiveAccount = false;
	public String preferredEmail=null;


	public boolean matchesPreferred(String email)
	{
		boolean matches = false;
		if(StringUtil.areNotBlank(email,preferredEmail))
		{
			if(email.compareToIgnoreCase(preferredEmail) == 0)
				matches=true;
		}
		return matches;
	}
}
