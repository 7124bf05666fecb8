/*
 * Callback pair that reports which bookmark row or catalog row was tapped, by list position.
 */
package com.dranotec.snowjun.bookstore.book_reader

/**
 *  阅读页侧边栏目录和书签的点击
 */
interface CatalogSelectedListen {
    fun bookmarkSelectedPsotion(position: Int)
    fun catalogSelectedPosition(position: Int)
}
