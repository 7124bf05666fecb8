/*
 * Holds the single text row of a catalog item and fills it from a chapter, a bookmark or a stored
 * chapter; selected chapters take a highlight colour, and the others take their colour from isVip.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean
import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean

import valnera.jpxs.com.R

class BookCatalogHolder(view:View):RecyclerView.ViewHolder(view){
    var content: TextView = view.findViewById(R.id.item_book_catalog_content)

    /**
     * A selected item always gets the highlight colour. Otherwise, isVip values 0 and 1 pick two
     * different colours, and any other value leaves the current text colour as it is.
     */
    fun setData(data: BookChaptersBean.ChatpterBean){
        content.text=data.title
        if(data.isSelected){
            content.setTextColor(Color.parseColor("#2cb479"))
        }else{
            when(data.isVip){
                0->{content.setTextColor(Color.parseColor("#3c3b41"))}
                1->{content.setTextColor(Color.parseColor("#999999"))}
            }
        }
    }

    /**
     * Bookmarks show their saved content text in one fixed colour, with no selection state.
     */
    fun setData(data:BookmarkBean){
        content.text=data.bookContent
        content.setTextColor(Color.parseColor("#3c3b41"))
    }

    /**
     * Same colouring rules as the ChatpterBean overload, applied to stored BookChapterBean items.
     */
    fun setData(data:BookChapterBean){
        content.text=data.title
        if(data.isSelected){
            content.setTextColor(Color.parseColor("#2cb479"))
        }else{
            when(data.isVip){
                0->{content.setTextColor(Color.parseColor("#3c3b41"))}
                1->{content.setTextColor(Color.parseColor("#999999"))}
            }
        }
    }
}
