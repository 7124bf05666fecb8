/*
 * A process-wide event bus. post wraps a code and a payload into a private event on a single
 * serialized PublishSubject. toObservable passes on only the payloads whose code matches and whose
 * object is an instance of the requested class, cast to that class.
 */
package com.dranotec.snowjun.bookstore.book_utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 *  说明:事件总线，按code分发(不保留旧事件)
 *  80:书城  81:书架  82:我的  83:书架刷新  84:进入删除  85:退出删除  86:我的页刷新  87:消息已读
 */
class RxBus private constructor() {

    private class RxBusEvent(val code: Int, val obj: Any)

    /**
     * toSerialized lets post be called from several threads at once.
     */
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(code: Int, obj: Any) {
        bus.onNext(RxBusEvent(code, obj))
    }

    fun <T> toObservable(code: Int, eventType: Class<T>): Observable<T> {
        return bus.ofType(RxBusEvent::class.java)
                .filter { it.code == code && eventType.isInstance(it.obj) }
                .map { eventType.cast(it.obj) }
    }

    companion object {
        private val instance = RxBus()

        /**
         * Lets Java callers write RxBus.getInstance() without going through Companion.
         */
        @JvmStatic
        fun getInstance(): RxBus = instance
    }
}
