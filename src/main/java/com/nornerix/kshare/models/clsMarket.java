/*
 * Plain holder for a market's id, name, start and end times as strings, and status.
 */
package com.nornerix.kshare.models;

public class clsMarket {
    public long id;
    public String name;
    public String start_time;
    public String end_time;
    public int status=0;
}
