/*
 * Subclasses decide what happens when the user picks a popup option.
 */
package com.dranotec.snowjun.bookstore.book_views

/**
 *  弹窗选项的点击，position 为选项的序号
 */
abstract class PopItemClikListen {
    abstract fun itemOnClik(position: Int)
}
