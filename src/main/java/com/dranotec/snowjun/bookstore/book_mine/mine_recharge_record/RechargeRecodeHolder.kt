/*
 * Holds the three TextViews of one recharge record row. They are found once when the holder is
 * created, so RechargeRecodeAdapter can set name, price and date on each bind without looking them
 * up again.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import valnera.jpxs.com.R

class RechargeRecodeHolder(private val root: View) : RecyclerView.ViewHolder(root) {
    var name: TextView = root.findViewById(R.id.item_recharge_recode_name)
    var price: TextView = root.findViewById(R.id.item_recharge_recode_price)
    var date: TextView = root.findViewById(R.id.item_recharge_recode_date)
}
