/*
 * Keeps its own copy of consumption records and shows each one in a RecyclerView row through a
 * ConsumptionHolder. The constructor seeds the rows, onLoadMore appends a page and onRefresh
 * replaces everything.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.dranotec.snowjun.bookstore.book_data.BookConsumptionData

import valnera.jpxs.com.R

class ConsumptionAdapter(private val ctx: Context,list: MutableList<BookConsumptionData>?) :
    RecyclerView.Adapter<ConsumptionHolder>(){

    /**
     * The adapter owns this list; adding or removing entries in the caller's list afterwards does
     * not change the rows.
     */
    private val list= mutableListOf<BookConsumptionData>()

    init {
        // A null or empty constructor list leaves the adapter with zero rows.
        if (list != null && list.isNotEmpty()){
            this.list.addAll(list)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ConsumptionHolder, position: Int) {
        holder.setData(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsumptionHolder {
        return ConsumptionHolder(LayoutInflater.from(ctx).inflate(R.layout.item_consumption,null))
    }

    fun onLoadMore(list:MutableList<BookConsumptionData>){
        // An empty page is ignored, so nothing is appended and no redraw happens.
        if (list.isEmpty()){
            return
        }
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    fun onRefresh(list:MutableList<BookConsumptionData>){
        // An empty result keeps the old rows instead of clearing them.
        if (list.isEmpty()){
            return
        }
        this.list.clear()
        this.list.addAll(list)
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged()
    }
}
