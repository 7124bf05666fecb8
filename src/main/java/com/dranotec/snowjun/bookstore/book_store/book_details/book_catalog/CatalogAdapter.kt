/*
 * Lists BookTabData catalog entries through CatalogHolder, and opens the reader for the
 * CollBookBean passed in when a row is tapped.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.dranotec.snowjun.bookstore.book_data.BookTabData
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity

import valnera.jpxs.com.R

class CatalogAdapter(private var ctx: Context,
                     private var list: List<BookTabData>,
                     private var mCollBookBean: CollBookBean) : RecyclerView.Adapter<CatalogHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CatalogHolder, position: Int) {
        holder.setData(list[position])

        holder.content.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The index passed to goToBookReadActivity is the row's place in list, sent
                // together with the CollBookBean the catalog screen received, an empty string and
                // false.
                BookReadActivity.goToBookReadActivity(ctx,"",mCollBookBean,false,position)
            }

        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogHolder {
        return CatalogHolder(LayoutInflater.from(ctx).inflate(R.layout.item_book_catalog,null))
    }
}
