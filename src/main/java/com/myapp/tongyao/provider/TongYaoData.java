/*
 * Holds one rhyme row and turns it into ContentValues for the table; _id is left out so the
 * database assigns it.
 */
package com.myapp.tongyao.provider;

import android.content.ContentValues;

/**
 * 一首童谣：名字、图标地址、视频地址、下载状态（5 已在存储上，3 还没有）和类型（0 全部，1 本地列表）。
 */
public class TongYaoData {
	/**
	 * In the same order as the columns TongYaoProvider creates.
	 */
	public static final String[] PROJECT_ALL_COLUMN = {"_id", "name", "icon", "vedio", "status", "tongyaotype"};

	private String name;
	private String icon;
	private String vedio;
	private int status;
	private int type;

	public TongYaoData(String name, String icon, String vedio, int type) {
		this.name = name;
		this.icon = icon;
		this.vedio = vedio;
		this.type = type;
	}

	public TongYaoData(TongYaoData other) {
		// The four-argument constructor leaves status at 0, so the copy sets it afterwards.
		this(other.name, other.icon, other.vedio, other.type);
		this.status = other.status;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ContentValues getContentValue() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("icon", icon);
		values.put("vedio", vedio);
		values.put("status", status);
		values.put("tongyaotype", type);
		return values;
	}
}
