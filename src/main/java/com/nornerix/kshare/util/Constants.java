package com.nornerix.kshare.util;

import android.net.Uri;

import java.util.ArrayList;

public class Constants {

    // The chat server; the system property kshare.server points the app at another host.
    public final static String REMOTE_SERVER_URL = System.getProperty("kshare.server", "https://chat-server.example/");
    public final static String UID = "uid";
    public final static String UNAME = "uname";
    public final static String UMSHARE = "umshare";

    public static final int REQUEST_FLOW = 100;
    public static ArrayList<Uri> uries=new ArrayList<Uri>();
}
