package com.myapp.tongyao.tg;

/**
 * 推广列表 ExtendItemList 里的一项。
 */
public class ExtendItem {
}
