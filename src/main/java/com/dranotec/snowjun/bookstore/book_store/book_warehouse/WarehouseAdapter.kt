/*
 * Shows a book list in a RecyclerView from one of two sources: shelf entries of ShelfBookData, or
 * saved CollBookBean records. The shelf list wins whenever it holds items, and the saved records
 * are used for the count and for binding only while it is empty. Shelf rows open the detail screen
 * on click, while saved rows open the reader and close the host screen. refreshData, loadMoreData
 * and cleanData change only the shelf list, then redraw every row.
 */
package com.dranotec.snowjun.bookstore.book_store.book_warehouse

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity

import valnera.jpxs.com.R

class WarehouseAdapter : RecyclerView.Adapter<WarehouseHolder> {

    var list: MutableList<ShelfBookData> = mutableListOf()
    var listBook: MutableList<CollBookBean> = mutableListOf()
    var ctx: Context? = null
    /**
     * Passed through to WarehouseHolder.setData, where a value of 1 turns on the rank badge for
     * the first three rows.
     */
    var type: Int = 0

    constructor(ctx: Context, list: List<ShelfBookData>?, type: Int) : super() {
        this.ctx = ctx
        if (null != list)
            this.list.addAll(list)
        this.type = type
    }

    constructor(ctx: Context, listBook: MutableList<CollBookBean>) : super() {
        this.ctx = ctx
        this.listBook!!.addAll(listBook)
        this.type = 0
    }

    override fun getItemCount(): Int {
        if (list.isEmpty()) {
            return if (listBook.isEmpty())
                0
            else
                listBook.size
        }
        return list.size
    }

    override fun onBindViewHolder(holder: WarehouseHolder, position: Int) {
        if (list.isEmpty()) {
            if (!listBook.isEmpty()) {
                holder.setData(ctx!!, listBook[position])
                holder.itemView.setOnClickListener {
                    var bookId = listBook[position]._id
                    BookReadActivity.goToBookReadActivity(ctx!!, bookId, true)
                    (ctx as Activity).finish()
                }
            }

        } else {
            holder.setData(ctx!!, type, list[position], position)
            holder.itemView.setOnClickListener {
                BookDetailActivity.goToBookDetailActivity(ctx!!, list[position].bookId)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WarehouseHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_book_list_common, null)
        return WarehouseHolder(view)
    }

    /**
     * An empty list is ignored, so the old rows stay on screen rather than being cleared.
     */
    fun refreshData(list: List<ShelfBookData>) {
        if (!list.isEmpty()) {
            this.list.clear()
            this.list.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun loadMoreData(list: List<ShelfBookData>) {
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Only the shelf list is emptied; if listBook has items, the adapter then shows those instead
     * of an empty list.
     */
    fun cleanData() {
        this.list.clear()
        notifyDataSetChanged()
    }
}
