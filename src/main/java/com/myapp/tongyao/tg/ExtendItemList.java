/*
 * Holds a version code together with a list of ExtendItem entries, exposed through plain getters
 * and setters with no copying or validation.
 */
package com.myapp.tongyao.tg;

import java.util.ArrayList;
import java.util.List;

public class ExtendItemList {
    private int versionCode;
    private List<ExtendItem> extendList = new ArrayList<ExtendItem>();

    public ExtendItemList(int versionCode, List<ExtendItem> extendList) {
        this.versionCode = versionCode;
        // This replaces the default empty list, so the stored list is whatever the caller passed,
        // including null.
        this.extendList = extendList;
    }

    public List<ExtendItem> getExtendList() {
        return extendList;
    }

    public void setExtendList(List<ExtendItem> extendList) {
        this.extendList = extendList;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
