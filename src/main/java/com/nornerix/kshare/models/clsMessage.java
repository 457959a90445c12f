/*
 * Holds one chat message: local id and server id (sid), text, type, sender, market, admin flag and
 * status, as filled by the push service.
 */
package com.nornerix.kshare.models;

public class clsMessage {
    public long id,sid;
    public String time;
    public int mtype=0;
    public String message;
    public String username;
    public int user_id;
    public int market_id;
    public String market_name;
    public boolean isadmin=false;
    public int status=0;
}
