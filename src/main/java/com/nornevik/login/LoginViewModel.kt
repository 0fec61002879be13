/*
 * Exposes network connectivity as LiveData, which LoginFragment observes before allowing sign-in.
 */
package com.nornevik.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.nornevik.model.ConnectivityLiveData

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    val hasNetwork = ConnectivityLiveData(app)
}
