/*
 * Fills one row of the shared book list layout, either from a shelf entry or from a saved book
 * record. The constructor looks up the row's views once. Each setData call then loads the cover
 * through Glide at a fixed size, renders the intro text as HTML and hides each optional field that
 * has nothing to show. Because rows are recycled, every branch sets visibility explicitly, so no
 * view keeps the state of an earlier item.
 */
package com.dranotec.snowjun.bookstore.book_store.book_warehouse

import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData

import valnera.jpxs.com.R

class WarehouseHolder : RecyclerView.ViewHolder {

    var icon: ImageView
    var name: TextView
    var author: TextView
    var content: TextView
    var type: TextView
    var tip: ImageView
    var number: TextView

    //图片加载选项
    private val options = RequestOptions.overrideOf(188, 238)

    constructor(view: View) : super(view) {
        icon = view.findViewById(R.id.item_book_list_common_icon)
        name = view.findViewById(R.id.item_book_list_common_name)
        author = view.findViewById(R.id.item_book_list_common_author)
        content = view.findViewById(R.id.item_book_list_common_content)
        type = view.findViewById(R.id.item_book_list_common_type)
        number = view.findViewById(R.id.item_book_list_common_number)
        tip = view.findViewById(R.id.item_book_list_common_tip)

    }

    fun setData(ctx: Context, listType: Int, data: ShelfBookData, position: Int) {
        Glide.with(ctx).load(data.bookIconUrl).apply(options).into(icon)
        name.text = data.bookName
        // On API 24 and later, the one-argument fromHtml is deprecated; FROM_HTML_MODE_LEGACY keeps its parsing.
        content.text = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            Html.fromHtml(data.bookContenUrl)
        else
            Html.fromHtml(data.bookContenUrl, Html.FROM_HTML_MODE_LEGACY)
        // A null or empty author hides the view with GONE, so it takes up no space in the row.
        if (!data.bookAuthor.isNullOrEmpty()) {
            author.visibility = View.VISIBLE
            author.text = data.bookAuthor
        } else {
            author.visibility = View.GONE
        }

        if (!data.bookType.isNullOrEmpty()) {
            type.visibility = View.VISIBLE
            type.text = data.bookType
        } else {
            type.visibility = View.GONE
        }

        if (!data.bookNum.isNullOrEmpty()) {
            number.visibility = View.VISIBLE
            // The count is shown with a fixed suffix appended, so "12" is displayed as "12人在读".
            number.text = data.bookNum + "人在读"
        } else {
            number.visibility = View.GONE
        }

        // Only listType 1 makes the badge visible here, while 0 and any other value hide it.
        when (listType) {
            0 -> {
                tip.visibility = View.GONE
            }
            1 -> {
                tip.visibility = View.VISIBLE
            }
            else -> {
                tip.visibility = View.GONE
            }
        }

        // A visible badge is then narrowed by position: rows 0, 1 and 2 get the first, second and
        // third rank images, and any later row hides it again. So with listType 1, row 4 shows no
        // badge.
        if (tip.visibility == View.VISIBLE) {
            when (position) {
                0 -> tip.setImageResource(R.mipmap.icon_tip_rank_first)
                1 -> tip.setImageResource(R.mipmap.icon_tip_rank_second)
                2 -> tip.setImageResource(R.mipmap.icon_tip_rank_third)
                else -> tip.visibility = View.GONE
            }
        }
    }

    fun setData(ctx: Context, data: CollBookBean) {
        Glide.with(ctx).load(data.cover).apply(options).into(icon)
        name.text = data.title
        content.text = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            Html.fromHtml(data.shortIntro)
        else
            Html.fromHtml(data.shortIntro, Html.FROM_HTML_MODE_LEGACY)
        if (!data.author.isNullOrEmpty()) {
            author.visibility = View.VISIBLE
            author.text = data.author
        } else {
            author.visibility = View.GONE
        }
        // Saved records supply no type or reader count here, so these views and the badge are
        // always hidden for them.
        type.visibility = View.GONE
        number.visibility = View.GONE
        tip.visibility = View.GONE

    }
}
