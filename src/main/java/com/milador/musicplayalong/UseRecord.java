/*
 * Holds one usage event as four strings and converts it to and from a single line joined by comma
 * and space, the form in which records are stored.
 */
package com.milador.musicplayalong;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UseRecord {
    String type;
    String action;
    String value;
    String date;

    public static UseRecord createPlayProductRecord(String productID) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is formatted in GMT, so it does not depend on the device time zone.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new UseRecord("player", "product", productID, f.format(new Date()));
    }

    public UseRecord(String type, String action, String value, String date)
    {
        this.type = type;
        this.action = action;
        this.value = value;
        this.date = date;
    }

    public UseRecord(String str)
    {
        // Expects exactly the layout toString produces; a line with fewer than four parts throws
        // ArrayIndexOutOfBoundsException.
        String[] array = str.split(", ");
        type = array[0];
        action = array[1];
        value = array[2];
        date = array[3];
    }

    public String getType()
    {
        return type;
    }
    public String getAction()
    {
        return action;
    }
    public String getValue()
    {
        return value;
    }
    public String getDate()
    {
        return date;
    }

    /**
     * Inverse of the string constructor; both the stored lines and the matching after upload use
     * this text.
     */
    public String toString() {
        return type + ", " + action + ", " + value + ", " + date;
    }
}
