/*
 * Shows ShelfBookData books using one holder type for every slot, and appends a trailing slot with
 * the add-to-shelf icon and no name when type is true. Tapping a book opens BookDetailActivity for
 * its bookId. refreshList replaces the list and redraws all slots.
 */
package com.dranotec.snowjun.bookstore.book_shelf

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity

import valnera.jpxs.com.R

class ShelfRecyclerAdapter(var ctx: Context, bookList: List<ShelfBookData>, var type: Boolean) : RecyclerView.Adapter<ShelfRecyclerHolder>() {

    var bookList: MutableList<ShelfBookData>? = ArrayList()

    init {
        this.bookList!!.addAll(bookList)

    }

    /**
     * With type true, 2 books give 3 slots, and index 2 is the add slot.
     */
    override fun getItemCount(): Int {
        return if (bookList == null) {
            0
        } else if (!type) {
            bookList!!.size
        } else {
            bookList!!.size + 1
        }
    }

    override fun onBindViewHolder(holder: ShelfRecyclerHolder, position: Int) {
        if (bookList != null) {
            // The listener uses the position captured at this bind and does nothing for the
            // trailing slot.
            holder.itemView.setOnClickListener {
                if (position != bookList!!.size) BookDetailActivity.goToBookDetailActivity(ctx, bookList!![position].bookId)
            }
            if(position != bookList!!.size) {
                Glide.with(ctx).load(bookList!![position].bookIconUrl).into(holder.icon)
                holder.name.text = bookList!![position].bookName
                holder.name.visibility = View.VISIBLE
                // A recycled holder may still show an earlier author, so the author view is hidden
                // or shown again for each book.
                if (bookList!![position].bookAuthor == null || bookList!![position].bookAuthor.isEmpty()) {
                    holder.author.visibility = View.GONE
                    return
                }
                holder.author.visibility = View.VISIBLE
                holder.author.text = bookList!![position].bookAuthor
            }else {
                // The trailing slot reuses the book layout, so the icon is swapped for the add
                // image and the name is hidden.
                holder.icon.setImageResource(R.mipmap.add_book_shelf)
                holder.name.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShelfRecyclerHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_shelf_recycler, null)
        return ShelfRecyclerHolder(view)
    }

    fun refreshList(list: List<ShelfBookData>) {

        bookList!!.clear()
        bookList!!.addAll(list)
        notifyDataSetChanged()
    }
}
