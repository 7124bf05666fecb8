package com.dranotec.snowjun.bookstore.book_shelf

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.dranotec.snowjun.bookstore.book_utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import valnera.jpxs.com.R

/**
 * All child views are looked up once, when the holder is created.
 */
class ShelfRecyclerHolder(view: View): RecyclerView.ViewHolder(view) {

    var icon: ImageView
    var delectMask: FrameLayout
    var delect: ImageView
    var name: TextView
    var author: TextView
    val rx = CompositeDisposable()

    init {
        icon = view.findViewById(R.id.item_shelf_icon)
        delectMask = view.findViewById(R.id.item_shelf_delect_mask)
        delect = view.findViewById(R.id.item_shelf_delect)
        name = view.findViewById(R.id.item_shelf_name)
        author = view.findViewById(R.id.item_shelf_author)
    }

    /**
     * Each call replaces the holder's two bus subscriptions, which rx holds until the holder is
     * recycled. Each event shows or hides the mask and the delete button together, on the main
     * thread, because it touches views.
     */
    fun setRx() {
        rx.clear()
        // 84 shows the delete overlay, 85 hides it
        rx.add(RxBus.getInstance().toObservable(84, String::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            delectMask.visibility = View.VISIBLE
            delect.visibility = View.VISIBLE
        }))

        rx.add(RxBus.getInstance().toObservable(85, String::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            delectMask.visibility = View.GONE
            delect.visibility = View.GONE
        }))

    }
}
