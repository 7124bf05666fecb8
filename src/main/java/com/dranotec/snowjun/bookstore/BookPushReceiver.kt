/*
 * Receives Xiaomi push callbacks. A successful registration stores the regId as the device token
 * with device type 1. Each arrived, pass-through or clicked message is saved as a PushMessageBean,
 * and RxBus event 87 is posted so the mine page recounts unread messages. A click also marks the
 * message read, then opens either the book detail page or, for bookId "-1", the web page.
 */
package com.dranotec.snowjun.bookstore

import android.content.Context
import android.util.Log

import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import com.dranotec.snowjun.bookstore.book_mine.mine_message.WebViewActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 *  说明:小米推送的接收：保存设备token，保存收到的消息，点击通知打开书籍详情或消息网页
 *  消息的附加字段 bookId(没有或"-1"为链接消息) 和 url
 */
class BookPushReceiver : PushMessageReceiver() {

    private val TAG = BookPushReceiver::class.java.simpleName

    companion object {
        const val EXTRA_BOOK_ID = "bookId"
        const val EXTRA_URL = "url"
    }

    //注册结果：regId 就是设备token
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        Log.e(TAG, "register:$message")
        // Only a register command with result code 0 and at least one argument is stored; the
        // first argument is the regId, and the isNotEmpty check keeps the [0] index in range.
        if (message.command == MiPushClient.COMMAND_REGISTER && message.resultCode == 0L
                && message.commandArguments.isNotEmpty()) {
            CommenTag.saveDeviceToken(context, message.commandArguments[0])
            CommenTag.saveDeviceType(context, 1)
        }
    }

    //新消息：保存后通知我的页刷新未读数
    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        saveMessage(context, message)
        RxBus.getInstance().post(87, "")
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        saveMessage(context, message)
        RxBus.getInstance().post(87, "")
    }

    //点击通知：书籍消息打开详情(新任务栈并记录通知书籍)，链接消息打开网页
    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        val bean = saveMessage(context, message)
        // Marks the message read before posting 87, so the unread count the mine page recomputes
        // already excludes it.
        PushMessageHelper.getsInstance(context).restIsRead(bean.messageId, null, true)
        RxBus.getInstance().post(87, "")
        // saveMessage turns a missing bookId extra into "-1", so a message without a book also
        // opens as a link.
        if (bean.bookId == "-1") {
            WebViewActivity.goToWebViewActivity(context, bean.url)
        } else {
            BookDetailActivity.goToBookDetailActivity(context, bean.bookId, true)
        }
    }

    //保存消息(同一条消息只保存一次)
    private fun saveMessage(context: Context, message: MiPushMessage): PushMessageBean {
        val bean = PushMessageBean()
        // A message with no id gets a new random UUID on each save.
        bean.messageId = message.messageId ?: UUID.randomUUID().toString()
        bean.title = message.title ?: ""
        // Prefers the description and uses content only when the description is null or empty; for
        // example, description "" and content "abc" give "abc".
        bean.content = if (message.description.isNullOrEmpty()) message.content ?: "" else message.description
        bean.bookId = message.extra[EXTRA_BOOK_ID] ?: "-1"
        bean.url = message.extra[EXTRA_URL] ?: ""
        bean.time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        PushMessageHelper.getsInstance(context).savePushMessage(bean)
        return bean
    }
}
