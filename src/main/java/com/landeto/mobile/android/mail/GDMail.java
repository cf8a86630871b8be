/*
 * Static helpers that pull the bare address out of a mail address string and collect header
 * numbers from selected message options.
 */
package com.landeto.mobile.android.mail;

import com.landeto.mobile.android.mail.core.MessageHeaderOption;

import java.util.ArrayList;
import java.util.List;

public class GDMail
{
    public static String getEmailAddress(String inString)
    {
        int startIndex;
        int endIndex;
        String returnString = null;
        
        if (inString != null)
        {
            if ((startIndex = inString.indexOf('<')) == -1)
            {
                returnString = inString;
            }
            else if ((endIndex = inString.indexOf('>', startIndex)) != -1)
            {
                returnString = inString.substring(startIndex + 1, endIndex);
            }
        }
        
        if (returnString != null)
        {
            returnString = returnString.trim();
        }

        return returnString;
    }
    
    /**
     * Returns the header numbers in the same order as the options; a null list gives null and an
     * empty list gives an empty list.
     */
    public static List<Long> getHeaderNums(List<MessageHeaderOption> messageHeaderOptions)
    {
        List<Long> headerNumsList = null;
        
        if (messageHeaderOptions != null)
        {
            headerNumsList = new ArrayList<Long>(messageHeaderOptions.size());
            
            for (MessageHeaderOption messageHeaderOption : messageHeaderOptions)
            {
                headerNumsList.add(messageHeaderOption.getMessageHeader().headerNum);
            }
        }

        return headerNumsList;
    }
}
