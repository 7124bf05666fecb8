package com.dranotec.snowjun.bookstore.book_shelf

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 *  书架最后的添加书籍格子
 */
class ShelfRecyclerEmptyHolder(view: View) : RecyclerView.ViewHolder(view)
