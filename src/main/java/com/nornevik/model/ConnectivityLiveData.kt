package com.nornevik.model

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData

/**
 * Turns the network connectivity status in to a LiveData stream
 */
class ConnectivityLiveData(private val connectivityManager: ConnectivityManager) : LiveData<Boolean>() {

    /**
     * Secondary constructor that looks up the ConnectivityManager from the application.
     */
    constructor(application: Application) : this(
            application.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
    )

    override fun onActive() {
        super.onActive()
        // The initial value comes from the active network's capabilities, because the default
        // network callback only reports later changes. No active network gives false.
        postValue(
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) == true
        )
        // Registering only while observed keeps the callback from outliving the observers.
        // onInactive unregisters this same object.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }


    /**
     * Callback so onLost() and onAvailable() set the value of the LiveData stream
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        // onAvailable sets true without rechecking the internet capability, so it can differ from
        // the initial check.
        override fun onAvailable(network: Network) {
            postValue(true)
        }

        override fun onLost(network: Network) {
            postValue(false)
        }
    }
}
