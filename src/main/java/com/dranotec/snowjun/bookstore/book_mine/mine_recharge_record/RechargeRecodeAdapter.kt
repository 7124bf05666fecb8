/*
 * Binds recharge records to rows inflated from item_recharge_recode. Each row shows the payment
 * method, pay time and amount of one BookRechargeRecordData.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.dranotec.snowjun.bookstore.book_data.BookRechargeRecordData

import valnera.jpxs.com.R

class RechargeRecodeAdapter(var ctx: Context, var list: List<BookRechargeRecordData>?) : RecyclerView.Adapter<RechargeRecodeHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RechargeRecodeHolder {
        return RechargeRecodeHolder(LayoutInflater.from(ctx).inflate(R.layout.item_recharge_recode, null))
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so no position is ever bound.
        return list?.size?: 0
    }

    override fun onBindViewHolder(holder: RechargeRecodeHolder, position: Int) {
        // Type 1 shows the mine_recharge_pay_alipay string and type 2 shows
        // mine_recharge_pay_wechat. Any other type sets no name text.
        when(list!![position].type) {
            1 -> holder.name.text =  ctx.resources.getString(R.string.mine_recharge_pay_alipay)
            2 -> holder.name.text  = ctx.resources.getString(R.string.mine_recharge_pay_wechat)
        }
        holder.date.text = list!![position].paytime
        // The amount gets a leading plus sign, so money "30" shows as "+30".
        holder.price.text = "+" + list!![position].money
    }
}
