/*
 * Holds app version details, with defaults of version code 1 named "1.0".
 */
package com.dranotec.snowjun.bookstore.book_data

class VersionData {
    var versionCode = 1
    var versionForce = 1
    var versionName = "1.0"
    var versionTip = ""
    var versionUrl = ""

}
