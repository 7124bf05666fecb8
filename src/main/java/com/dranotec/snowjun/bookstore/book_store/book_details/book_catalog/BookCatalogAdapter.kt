/*
 * Lists chapters from one of two sources: the list of BookChaptersBean.ChatpterBean when it is
 * given, and otherwise the chapterss list of BookChapterBean. Each row is bound through the
 * matching BookCatalogHolder.setData overload. Clicks are passed by position to itemClikListen,
 * and setSelected keeps a single highlighted row by flipping isSelected on the list items
 * themselves.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean

import valnera.jpxs.com.R

class BookCatalogAdapter(private val ctx: Context, private val list: List<BookChaptersBean.ChatpterBean>?,private val chapterss:List<BookChapterBean>?): RecyclerView.Adapter<BookCatalogHolder>(){
    private var selectedLastPostion=-1
    var itemClikListen :OnItemClikListen?=null
    /**
     * list wins whenever it is non-null, even when it is empty; with both sources null, the count
     * is 0.
     */
    override fun getItemCount(): Int {
       return if(list!=null){
             list.size
        }else{
            if(chapterss!=null){
                chapterss.size
            }else{
                0
            }
        }
    }

    override fun onBindViewHolder(holderBook: BookCatalogHolder, position: Int) {
        if(list!=null){
            holderBook.setData(list[position])
        }else{
            holderBook.setData(chapterss!![position])
        }
        // The listener captures the position at bind time, and nothing happens when itemClikListen
        // is unset.
        holderBook.content.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                itemClikListen?.onItemClikListener(position)

            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookCatalogHolder{
        return BookCatalogHolder(LayoutInflater.from(ctx).inflate(R.layout.item_book_catalog,null))
    }

    interface OnItemClikListen{
        fun onItemClikListener(position:Int)
    }

    /**
     * Keeps at most one item selected. Calling it again with the current position does nothing,
     * the first call only marks the new item, and later calls clear the old item first. Example:
     * with 3 selected, setSelected(5) clears item 3, marks item 5, refreshes both rows and stores
     * 5. Only the first selection into chapterss checks the index; when it is out of range, it
     * shows a toast and leaves the state untouched.
     */
    fun setSelected(position:Int){
        if(selectedLastPostion!=position){
            if(selectedLastPostion==-1){
                if(list!=null){
                    list[position].isSelected=true
                    notifyItemChanged(position)
                    selectedLastPostion=position
                }else{
                    if(position>=chapterss!!.size){
                        Toast.makeText(ctx , "数据异常" , Toast.LENGTH_SHORT).show()
                        return
                    }
                    chapterss[position].isSelected=true
                    notifyItemChanged(position)
                    selectedLastPostion=position
                }
            }else{
                // A list that is non-null but empty falls through to the chapterss branch.
                if(list!=null&&list.isNotEmpty()){
                    list[selectedLastPostion].isSelected=false
                    notifyItemChanged(selectedLastPostion)
                    list[position].isSelected=true
                    notifyItemChanged(position)
                    selectedLastPostion=position
                }else{
                    chapterss!![selectedLastPostion].isSelected=false
                    notifyItemChanged(selectedLastPostion)
                    chapterss[position].isSelected=true
                    notifyItemChanged(position)
                    selectedLastPostion=position
                }
            }
        }
    }

}
