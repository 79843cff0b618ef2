/*
 * Static helpers shared by the screens and the download service: the catalog prefix from the
 * manifest, the content address of the rhyme table, and each video's storage file, whose existence
 * marks a download as finished. The local-list helpers query that table by name and copy a row
 * into the local list (tongyaotype 1) at most once.
 */
package com.myapp.tongyao;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.myapp.tongyao.provider.TongYaoData;

import java.io.File;

public class Utils {

	/**
	 * 目录服务器的地址前缀，写在 AndroidManifest.xml 的 meta-data catalog_url 里；读不到时返回 null。
	 */
	public static String getURLPrefix(Context context) {
		// Any failure, such as a missing package entry or no meta-data block, ends in null, and a
		// missing key gives null too.
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("catalog_url");
		} catch (Exception e) {
			return null;
		}
	}

	public static Uri getContentUrl(Context context) {
		// TongYaoProvider ignores the address and always works on its one table, so this only has
		// to reach the provider's authority.
		return Uri.parse("content://" + context.getPackageName() + ".provider/tongyao");
	}

	public static String getVedioName(String name) {
		return name + ".mp4";
	}

	public static File getVedioFile(String name) {
		// For the name x the result is the external storage root followed by
		// yueyutongyao/vedio/x.mp4.
		return new File(Environment.getExternalStorageDirectory() + "/yueyutongyao/vedio/" + getVedioName(name));
	}

	public static boolean isVedioExist(String name) {
		return getVedioFile(name).exists();
	}

	/**
	 * 本地列表（tongyaotype 1）里是否已有这个名字。
	 */
	public static boolean isExistLocal(Context context, String name) {
		Cursor c = context.getContentResolver().query(getContentUrl(context), null,
				"tongyaotype=1 and name=?", new String[]{name}, null);
		try {
			// The cursor is closed in every case, including when counting throws.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * 把这个名字的童谣加入本地列表，只加一次。
	 */
	public static void addTongYaoToLocalList(Context context, String name, int status) {
		// Checked first, so calling this again for a name already in the local list inserts
		// nothing.
		if (isExistLocal(context, name)) {
			return;
		}
		Cursor c = context.getContentResolver().query(getContentUrl(context), null,
				"name=?", new String[]{name}, null);
		try {
			// The first row with this name, from either list, supplies the icon and video
			// addresses for the new type 1 row; when no row has the name, nothing is inserted.
			if (c.moveToFirst()) {
				TongYaoData data = new TongYaoData(name, c.getString(c.getColumnIndex("icon")),
						c.getString(c.getColumnIndex("vedio")), 1);
				data.setStatus(status);
				context.getContentResolver().insert(getContentUrl(context), data.getContentValue());
			}
		} finally {
			c.close();
		}
	}
}
