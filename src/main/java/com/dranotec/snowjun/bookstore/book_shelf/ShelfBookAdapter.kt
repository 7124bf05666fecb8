/*
 * Lists CollBookBean shelf books, with one extra trailing slot using an empty layout when type is
 * true. Book rows show cover, title and author and pass taps to an OnItemClikListen. When isShelf
 * is true, a long press posts bus event 84, and every ShelfRecyclerHolder subscribed through setRx
 * answers by showing its delete overlay. Deleting a book removes it from the adapter list and from
 * the record, collection and bookmark stores, and posts 85 once no collected books remain.
 */
package com.dranotec.snowjun.bookstore.book_shelf

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookRecordHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.BookmarkHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.dranotec.snowjun.bookstore.book_utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import valnera.jpxs.com.R

/**
 * A type of true adds the trailing slot and blanks titles; the secondary constructor sets isShelf
 * to false.
 */
class ShelfBookAdapter(var ctx: Context, bookList: List<CollBookBean>, var type: Boolean, var isShelf: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds its own copy of the books passed in, so refreshList and deletes change this list, not
     * the caller's.
     */
    var bookList: MutableList<CollBookBean>? = ArrayList()
    private var itemClikListener: OnItemClikListen? = null
    fun setItemClikListener(l: OnItemClikListen?) { itemClikListener = l }

    constructor(ctx: Context, bookList: List<CollBookBean>, type: Boolean): this(ctx, bookList, type, false)

    init {
        this.bookList!!.addAll(bookList)

    }

    /**
     * With type true the count is one past the books: for example, 3 books give 4 slots.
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

    /**
     * Only the index equal to the list size, which is the trailing slot, gets type 1, and
     * onCreateViewHolder inflates the empty layout for it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position != bookList!!.size) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (bookList != null) {
            // Reports the holder's current layout position, not the bound one, so the index stays
            // right after removals.
            holder.itemView.setOnClickListener {
                if (itemClikListener != null) {
                    itemClikListener!!.onItemClikListener(holder.getLayoutPosition())
                }
            }
            if (position != bookList!!.size) {
                holder.itemView.setOnLongClickListener {
                    if (isShelf) {
                        // 84: show the delete overlay on every shelf item
                        RxBus.getInstance().post(84, "")
                    }
                    true
                }

                (holder as ShelfRecyclerHolder).setRx()

                // Consumes clicks on the delete overlay
                holder.delectMask.setOnClickListener { }
                holder.delect.setOnClickListener {
                    if (bookList == null || bookList!!.isEmpty()) {
                        return@setOnClickListener
                    }
                    // Reading the position at click time removes the right book even after earlier
                    // deletes have shifted the items.
                    val index = holder.layoutPosition
                    val bean = bookList!![index]
                    bookList!!.remove(bean)
                    notifyItemRemoved(index)
                    BookRecordHelper.getsInstance(ctx).removeBook(bean.get_id())
                    // The collection delete runs on an io thread, and the emptiness check runs on
                    // the main thread only after it completes, so 85 fires when the last book is
                    // gone.
                    CollBookHelper.getsInstance(ctx).removeBookInRx(bean).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer {
                                if (CollBookHelper.getsInstance(ctx).findAllBooks().isEmpty()) {
                                    // 85: hide the delete overlay once the shelf is empty
                                    RxBus.getInstance().post(85, "")
                                }
                            })
                    BookmarkHelper.getsInstance(ctx).removeBookmark(bean.get_id())

                }
                holder.name.visibility = View.VISIBLE
                // Clears the cover a recycled holder still shows until Glide delivers the new one.
                holder.icon.setImageResource(0)
                Glide.with(ctx).load(bookList!![position].cover).into(holder.icon)
                if (!type) {
                    holder.name.text = bookList!![position].title
                } else {
                    holder.name.text = ""
                }
                if ((bookList!![position].author == null || bookList!![position].author.isEmpty())) {
                    // With no author, the author view a recycled holder showed is hidden.
                    holder.author.visibility = View.GONE
                    return
                }
                if (!type) {
                    holder.author.visibility = View.VISIBLE
                    holder.author.text = bookList!![position].author
                }
            }

        }
    }


    /**
     * Drops the 84/85 subscriptions so a pooled holder ignores bus events until setRx runs on its
     * next bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ShelfRecyclerHolder)?.rx?.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != 1) {
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_shelf_recycler, null)
            ShelfRecyclerHolder(view)
        } else {
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_book_shelf_empty, null)
            ShelfRecyclerEmptyHolder(view)
        }
    }



    interface OnItemClikListen {
        fun onItemClikListener(position: Int)
    }

    /**
     * Replaces the contents of the same list object and redraws every slot.
     */
    fun refreshList(list: List<CollBookBean>) {

        bookList!!.clear()
        bookList!!.addAll(list)
        notifyDataSetChanged()
    }
}
