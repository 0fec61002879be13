/*
 * Exposes capture list operations to the UI by forwarding each call to a CaptureListRepository
 * built from the application. Insert and delete run in viewModelScope, so they are cancelled when
 * the ViewModel is cleared, while update checks and uploads are forwarded directly.
 */
package com.nornevik.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CaptureListViewModel(app: Application) : AndroidViewModel(app) {
    private val captureListRepository = CaptureListRepository(app)
    val hasNetwork = ConnectivityLiveData(app)

    fun startCheckingForUpdates() {
        captureListRepository.startCheckingForUpdates()
    }

    fun stopCheckingForUpdates() {
        captureListRepository.stopCheckingForUpdates()
    }

    fun addCapture(capture: Capture): Job = viewModelScope.launch {
        captureListRepository.insert(capture)
    }

    /**
     * Each read calls the repository again instead of caching the returned LiveData.
     */
    val allCapturesForCurrentUser: LiveData<List<Capture>> get() =
        captureListRepository.getAllForCurrentUser()

    fun deleteCapture(capture: Capture): Job = viewModelScope.launch {
        captureListRepository.delete(capture)
    }

    fun uploadCapture(capture: Capture) {
        captureListRepository.uploadCapture(capture)
    }
}
