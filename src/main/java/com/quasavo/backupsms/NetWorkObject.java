/*
 * Holds one Wi-Fi network's SSID, stored without any surrounding double quotes.
 */
package com.quasavo.backupsms;

public class NetWorkObject {
    private String mSSID; // Wi-Fi SSID没有用引号括起来
    /**
     * Strips one surrounding quote pair, so "\"Home\"" is stored as "Home". Unquoted values are
     * stored as given, and null stays null.
     */
    void setSSID(String quotedString)
    {
        if (quotedString == null)
        {
        	mSSID = null;
        }
        else if (quotedString.startsWith("\"") && quotedString.endsWith("\"")) 
        {
        	mSSID = quotedString.substring(1, quotedString.length()-1);
        } 
        else
        {
        	mSSID = quotedString;
        }
    }    

    String getSSID()
    {
        return mSSID;
    }
        
    @Override
    public String toString() 
    {
        // A null SSID gives "" rather than "null".
        String str = "";
        if (mSSID != null)
        	str += mSSID;
        
        return str;
    }    
}
