/*
 * Binds one catalog entry to a recycled row, coloring its title text by the entry's isVip flag.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.dranotec.snowjun.bookstore.book_data.BookTabData

import valnera.jpxs.com.R

class CatalogHolder:RecyclerView.ViewHolder{

    var content: TextView

    constructor(view: View): super(view){

        content = view.findViewById(R.id.item_book_catalog_content)

    }

    fun setData(data:BookTabData){
        // A non-numeric isVip throws; values other than 0 or 1 leave the color the recycled view
        // last had.
        when(Integer.parseInt(data.isVip)){
            0->content.setTextColor(Color.parseColor("#3c3b41"))
            1->content.setTextColor(Color.parseColor("#999999"))
        }
        content.text = data.title
    }

}
