package com.norvatix.snowjun.readviewlibrary.model;

/**
 * 书籍详情（IBookDetail.getBookInfo 的参数类型；应用不读它的字段）。
 */
public class BookBean {
}
