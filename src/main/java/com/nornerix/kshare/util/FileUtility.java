/*
 * Static helpers for the files the app sends and receives: paths under KShare/Sent and
 * KShare/Received on external storage, JPEG saving at a quality picked from bitmap size,
 * MediaStore lookups, stream copying and an email format check. The path getters create their
 * folder on first use, so callers can open the returned path directly. saveBitmapReturnPath
 * combines getFilenameForSent with saveBitmap. No state is kept between calls.
 */
package com.nornerix.kshare.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileUtility {

	public static boolean contains(int[] array, int key) {

		// binarySearch needs a sorted array; the caller's array is left as it is.
		int[] sorted = array.clone();
		Arrays.sort(sorted);
		// binarySearch returns a negative insertion point when the key is absent, so >= 0 means
		// found; {5,1,3} with key 3 sorts to {1,3,5} and finds index 1.
		return Arrays.binarySearch(sorted, key) >= 0;
	}

	public static void makeDirectory(String path) {

		// The path is relative to the external storage root; mkdirs also creates missing parent
		// folders, and its result is only logged.
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		if (!dir.exists()) {
			boolean res = dir.mkdirs();
			Log.d("KSH","direcory created->"+dir.getAbsolutePath()+"->"+res);
		}
	}

	public static String getFilenameForSent() {

		File path = new File(Environment.getExternalStorageDirectory().getPath(), "KShare/Sent");
		if (!path.exists()) {
			path.mkdirs();
		}
		// Names are millisecond timestamps, so two calls within the same millisecond return the
		// same path.
		return path.getAbsolutePath()+"/"+System.currentTimeMillis()+".jpg";
	}

	public static String getFilenameForSent(String fn) {

		File path = new File(Environment.getExternalStorageDirectory().getPath(), "KShare/Sent");
		if (!path.exists()) {
			path.mkdirs();
		}
		// fn is appended after a slash exactly as given.
		return path.getAbsolutePath()+"/"+fn;
	}

	public static String saveBitmapReturnPath(Bitmap bitmap) {
		String newfn=getFilenameForSent();
		// This is the uncompressed size in KiB: a 4000x3000 ARGB_8888 bitmap has 16000 row bytes,
		// 48,000,000 bytes in all, and ki of 46875, which selects quality 40.
		int bytes = bitmap.getRowBytes() * bitmap.getHeight();
		int ki = bytes/1024;
		int factor = 50;
		// Larger bitmaps get lower JPEG quality. Anything up to and including 8000 KiB keeps the
		// default of 50, so the band just above 8000 KiB, at 80, is higher than the default for
		// small images.
		if(ki>8000 && ki<10000)
			factor = 80;
		else if(ki>=10000 && ki<15000)
			factor = 70;
		else if(ki>=15000 && ki<20000)
			factor = 60;
		else if(ki>=20000 && ki<30000)
			factor = 50;
		else if(ki>=30000 && ki<40000)
			factor = 45;
		else if(ki>=40000)
			factor = 40;
		saveBitmap(bitmap, newfn,factor);
		return newfn;
	}


	public static String getFileForReceive(String fn) {

		File path = new File(Environment.getExternalStorageDirectory().getPath(), "KShare/Received");
		if (!path.exists()) {
			path.mkdirs();
		}
		// This matches getFilenameForSent(String) but under KShare/Received, with fn appended
		// after a slash unchanged.
		return path.getAbsolutePath()+"/"+fn;
	}

	private static String getFilePathFromUri(Context context, Uri uri) {
		String filePath="";
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// A null cursor or a missing DATA column throws here and the exception is swallowed,
			// so any failure returns the empty string.
			Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
			cursor.moveToFirst();
			filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
			cursor.close();
		} catch (Exception e) {

		}

		return filePath;
	}


	public static Uri getUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// insertImage stores the bitmap in the MediaStore under the title "Title" and returns its
		// content URI as a string, which is parsed here.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * factor is the JPEG quality, from 0 to 100. Errors are only printed and can leave a partial
	 * or empty file at fn.
	 */
	public static void saveBitmap(Bitmap bitmap, String fn,int factor) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fn);
            bitmap.compress(Bitmap.CompressFormat.JPEG, factor, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	public static boolean copyFileUsingStream(File source, File dest){
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, and the 1 KiB buffer copies the file chunk by
			// chunk.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e){
			e.printStackTrace();
			return false;
		} finally {
			// Close errors are only printed, so the return value reflects the copy alone.
			try {
				is.close();
				os.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input returns false before the pattern is tried.
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
