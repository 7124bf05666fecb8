/*
 * Binds one BookConsumptionData to the title, price and date text views of a consumption list row.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dranotec.snowjun.bookstore.book_data.BookConsumptionData
import valnera.jpxs.com.R

class ConsumptionHolder(view : View) : RecyclerView.ViewHolder(view) {
    private var root : View? = null

    init {
        root = view
    }

    fun setData(data : BookConsumptionData){
        root!!.findViewById<TextView>(R.id.item_consumption_title).text = data.bid
        // Shows the amount as a deduction, so zshu "30" is displayed as "-30".
        root!!.findViewById<TextView>(R.id.item_consumption_price).text = "-${data.zshu}"
        root!!.findViewById<TextView>(R.id.item_consumption_date).text = data.time
    }
}
