/*
 * Keeps one User in memory for the life of the view model; getUser returns null until setUser is
 * called.
 */
package com.nornevik.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class UserViewModel(application: Application) : AndroidViewModel(application) {
    private var currentUser: User? = null

    fun setUser(user: User){
        currentUser = user
    }

    fun getUser(): User? {
        return currentUser
    }
}
