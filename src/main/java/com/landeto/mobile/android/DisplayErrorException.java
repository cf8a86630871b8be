/*
 * Exception that carries a DisplayError for the UI; the message constructors build one titled with
 * the app's error-title string, while the other stores the given one.
 */
package com.landeto.mobile.android;

import com.landeto.mobile.sax.DisplayError;

public class DisplayErrorException extends Exception
{

	private static final long serialVersionUID = 5871963075787260605L;

	private DisplayError displayError;

	/**
	 * No message reaches the superclass here, so getMessage returns null.
	 */
	public DisplayErrorException( DisplayError displayError )
	{
		this.displayError = displayError;
	}

	public DisplayErrorException( String message )
	{
		super( message );
		createDisplayError( message );
	}

	public DisplayErrorException( String message, Exception cause )
	{
		super( message, cause );
		createDisplayError( message );
	}

	public DisplayError getDisplayError()
	{
		return displayError;
	}

	private void createDisplayError( String message )
	{
		this.displayError = new DisplayError( GDAndroidApp.getInstance().getString( R.string.alert_display_error_title ), message );

	}

}
