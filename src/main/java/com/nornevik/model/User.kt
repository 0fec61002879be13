/*
 * Account record: email, optional password, mutable credit count and a current-user flag.
 */
package com.nornevik.model

data class User(
    val email : String,
    val password : String? = null,
    var credits : Int = 0,
    var isCurrent : Boolean = false
)
