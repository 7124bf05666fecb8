/*
 * Serializable sign-in result in which type defaults to 1 and money and total are strings.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

class SignInData:Serializable{

    var type:Int = 1
    var money:String = ""
    var total:String = ""
}
