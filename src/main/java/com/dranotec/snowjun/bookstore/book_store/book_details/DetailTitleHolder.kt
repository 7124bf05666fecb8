/*
 * Binds the header row of a book detail list: cover, name, type, status, HTML synopsis, chapter
 * count, latest chapter and a strip of related books. setData fills these views and stores the
 * context, the detail data and a CollBookBean, which it takes from the local book store by id or
 * else builds from the detail data. onClick then uses that stored state for four actions: adding
 * to the shelf, opening the reader, opening the catalog and opening the comment editor. A click
 * only works after setData has run on the same holder.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details

import android.app.Activity
import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.norvatix.snowjun.expandableviewlibrary.ExpandableTextView
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.norvatix.snowjun.readviewlibrary.imp.IBookDetail
import com.norvatix.snowjun.readviewlibrary.model.BookBean
import com.norvatix.snowjun.readviewlibrary.view_model.VMBookDetailInfo
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_data.book_detail.BookDetailTitleData
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog.BookCatalogActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus

import valnera.jpxs.com.R

class DetailTitleHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    val TAG = DetailTitleHolder::class.java.simpleName
    var icon: ImageView = view.findViewById(R.id.item_book_detail_title_icon)
    var name: TextView = view.findViewById(R.id.item_book_detail_title_name)
    var type: TextView = view.findViewById(R.id.item_book_detail_title_type)
    var status: TextView = view.findViewById(R.id.item_book_detail_title_status)
    var add: TextView = view.findViewById(R.id.item_book_detail_title_add)
    var read: TextView = view.findViewById(R.id.item_book_detail_title_read)
    var expandableTextView: ExpandableTextView = view.findViewById(R.id.item_book_detail_title_expandable)
    var total: TextView = view.findViewById(R.id.item_book_detail_title_total)
    var news: TextView = view.findViewById(R.id.item_book_detail_title_new)
    var bookList: LinearLayout = view.findViewById(R.id.item_book_detail_title_book_list)
    var edit: TextView = view.findViewById(R.id.item_book_detail_title_book_edit)
    /**
     * These three fields stay null until setData runs, and every onClick branch dereferences at
     * least one of them with !!.
     */
    private var data: BookDetailTitleData? = null
    private var mCollBookBean: CollBookBean? = null
    private var ctx: Context? = null

    /**
     * Only these four labels react to taps; the other views are display only.
     */
    init {
        add.setOnClickListener(this)
        read.setOnClickListener(this)
        total.setOnClickListener(this)
        edit.setOnClickListener(this)
    }

    /**
     * Copies id, title, intro, cover, chapter count and latest chapter from the detail data. The
     * remaining fields get fixed values: an empty author, 15, 1.0 and the string "false".
     */
    private fun createCollBook(data: BookDetailTitleData): CollBookBean {
        val bean = CollBookBean()
        bean._id = data.id
        bean.title = data.name
        bean.author = ""
        bean.shortIntro = data.des
        bean.cover = data.icon
        bean.latelyFollower = 15
        bean.retentionRatio = 1.0
        bean.updated = "false"
        bean.chaptersCount = data.total
        bean.lastChapter = data.news
        return bean
    }

    /**
     * The branch is chosen by the tapped view's id. Any id other than these four does nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.item_book_detail_title_add -> {
                // Only addBookCallback does any work; the loading and book-info callbacks are left
                // empty.
                val bookDetailInfo = VMBookDetailInfo(ctx, object : IBookDetail {
                    override fun addBookCallback() {
                        Log.e("ddd", "save")
                        if (ctx != null) {
                            (ctx as Activity).runOnUiThread({
                                Toast.makeText(ctx, "已添加至书架", Toast.LENGTH_SHORT).show()
                            })
                        }
                        // Each successful add posts code 83 with an empty payload on RxBus.
                        RxBus.getInstance().post(83, "")
                    }

                    override fun showLoading() {
                    }

                    override fun stopLoading() {
                    }

                    override fun getBookInfo(bookBean: BookBean?) {

                    }
                })
                // The shelf is checked by book id first, so a book already there gets a toast and
                // is not added again.
                if (bookDetailInfo.findBookShelf(ctx, data!!.id) != null) {
                    if (ctx != null)
                        Toast.makeText(ctx, "已在书架中", Toast.LENGTH_SHORT).show()
                } else {
                    // The bean is saved under the id returned by CommenTag.getUserData for this
                    // context.
                    bookDetailInfo.addBookShelf(ctx, mCollBookBean, CommenTag.getUserData(ctx!!).id)
                }


            }
            R.id.item_book_detail_title_read -> {
                // The reader opens on the bean resolved in setData, which is either the stored
                // copy or the one built from the detail data.
                BookReadActivity.goToBookReadActivity(ctx!!, mCollBookBean!!, false)
            }
            R.id.item_book_detail_title_book_edit -> {
                BookCommentEditActivity.goToBookCommentEditActivity(ctx!!)
            }
            R.id.item_book_detail_title_total -> {
                // The catalog gets both the book id and the resolved bean.
                BookCatalogActivity.goToBookCatalogActivity(ctx!!, data!!.id, mCollBookBean!!)
            }
        }
    }

    fun setData(ctx: Context, data: BookDetailTitleData) {
        this.ctx = ctx
        this.data = data
        Glide.with(ctx).load(data.icon).into(icon)
        name.text = data.name
        // The color span runs from index 3 to the end of the formatted text, so its first three
        // characters keep the default color.
        type.text = SpannableStringBuilder(String.format(ctx.resources.getString(R.string.book_detail_type), data.type)).apply {
            this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_2cb479)), 3,
                    String.format(ctx.resources.getString(R.string.book_detail_type), data.type).length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // An empty status hides the label. A non-empty status is parsed as an integer.
        if (data.status.isNotEmpty()) {
            var statusText = ""
            // Only 0 and 1 have labels. Any other number leaves statusText empty, so just the
            // formatted template is shown.
            when (data.status.toInt()) {
                0 -> statusText = "连载中"
                1 -> statusText = "已完结"
            }
            status.text = SpannableStringBuilder(String.format(ctx.resources.getString(R.string.book_detail_status), statusText)).apply {
                this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_2cb479)), 3,
                        String.format(ctx.resources.getString(R.string.book_detail_status), statusText).length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            status.visibility = View.GONE
        }
        // Below Android N the one-argument fromHtml overload is used; from N on, the legacy mode
        // flag gives matching output.
        expandableTextView.setText(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            (Html.fromHtml(data.des))
        } else {
            (Html.fromHtml(data.des, Html.FROM_HTML_MODE_LEGACY))
        })
        // Two spans cover indices 0–4 and 6 to the end, so the character at index 5 keeps the
        // default color. For example, a 12-character result is colored at 0–4 and 6–11.
        total.text = SpannableStringBuilder(String.format(ctx.resources.getString(R.string.book_detail_total), data.total)).apply {
            this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_2cb479)), 0, 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_666666)), 6,
                    String.format(ctx.resources.getString(R.string.book_detail_total), data.total).length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Unlike the total line, these two spans meet at index 5 and cover the whole text without
        // a gap.
        news.text = SpannableStringBuilder(String.format(ctx.resources.getString(R.string.book_detail_new), data.news)).apply {
            this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_3c3b41)), 0, 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(ctx.resources.getColor(R.color.color_999999)), 5, String.format(ctx.resources.getString(R.string.book_detail_new), data.news).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // data.list must be non-null. Each related book becomes a tappable cover and name that
        // opens its own detail page. A rebind first drops the ones the holder showed before.
        bookList.removeAllViews()
        for (relatedBook in data.list!!) {
            // Inflating with a null parent means the item root's layout_* attributes are not
            // applied inside bookList.
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_shelf_recycler, null)
            val img = view.findViewById<ImageView>(R.id.item_shelf_icon)
            val name = view.findViewById<TextView>(R.id.item_shelf_name)
            Glide.with(ctx).load(relatedBook.bookIconUrl).into(img)
            name.text = relatedBook.bookName
            bookList.addView(view)
            // Each listener captures its own relatedBook, so each cover opens the detail page of
            // the book it shows.
            view.setOnClickListener {
                BookDetailActivity.goToBookDetailActivity(ctx, relatedBook.bookId)
            }
        }
        // Reuse the stored book when it is already known locally, otherwise build one from the detail data
        mCollBookBean = CollBookHelper.getsInstance(ctx).findBookById(data.id)
        // With no stored copy, the bean is built from the detail data, so read and catalog still
        // have a book to work with.
        if (mCollBookBean == null) {
            mCollBookBean = createCollBook(data)
        }
    }
}
