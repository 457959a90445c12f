/*
 * Plain holder for a news item's id, name, time text, result, background colour and status.
 */
package com.nornerix.kshare.models;

public class clsNews {
    public long id;
    public String name;
    public String strtime;
    public String result;
    public String bgcolor;
    public int status=0;
}
