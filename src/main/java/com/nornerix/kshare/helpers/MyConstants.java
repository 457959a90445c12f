/*
 * Process-wide static holders for a selected bitmap and the current market id and name.
 */
package com.nornerix.kshare.helpers;

import android.graphics.Bitmap;

public class MyConstants {

    public static Bitmap selectedImageBitmap;

    public static String market_id;
    public static String market_name;
}
