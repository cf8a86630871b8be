/*
 * Records a code together with the moment the entry was created, and formats that moment as a
 * date-time string with no zone suffix.
 */
package com.landeto.mobile.android.core.batchtracking;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BatchTrackingLogEntry implements Serializable 
{
	private static final String DATE_STRING_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static SimpleDateFormat mDateFormatter;
	
	public String mCiCode;
	public Date mDateLogged;
	
	public BatchTrackingLogEntry(String ciCode)
	{
		mCiCode = ciCode;
		mDateLogged = new Date();
	}
	
  public CharSequence getDateString()
  {
  	return getDateFormatter().format(mDateLogged);
  }
  
  /**
   * Created on first use and then shared by all entries, with a fixed time zone instead of the
   * device default.
   */
  public static SimpleDateFormat getDateFormatter()
  {
  	if(mDateFormatter == null)
  	{
  		mDateFormatter = new SimpleDateFormat(DATE_STRING_FORMAT);
  		
  		mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-7"));
  	}
  	
  	return mDateFormatter;
  }
}
