/*
 * Builds a Gson Type for a generic type such as List<String> by capturing reified T in an
 * anonymous TypeToken subclass.
 */
package com.dranotec.snowjun.bookstore.book_utils

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 *  说明:Gson解析泛型用的类型
 */
object GsonType {
    inline fun <reified T> genericType(): Type? = object : TypeToken<T>() {}.type
}
