/*
 * Holds the title and message text of an error to display.
 */
package com.landeto.mobile.sax;

public class DisplayError
{
    public String errorTitle;
    public String errorMsg;

    public DisplayError()
    {
    }

    public DisplayError(String errTitle, String errMsg)
    {
        this.errorTitle = errTitle;
        this.errorMsg = errMsg;
    }
}
