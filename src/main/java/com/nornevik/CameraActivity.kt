/*
 * Hosts the camera screen. It starts the capture list view model's update checks on creation and
 * stops them in onDestroy, pairing the two across the activity's life. It also shows every message
 * from the purchases repository as a short toast.
 */
package com.nornevik

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.nornevik.databinding.ActivityCameraBinding
import com.nornevik.model.CaptureListViewModel
import com.nornevik.purchases.PurchasesRepository

class CameraActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCameraBinding
    private val captureListViewModel by viewModels<CaptureListViewModel>()
    private lateinit var purchasesRepository: PurchasesRepository
    /**
     * Turns the repository's flow into LiveData, so observing it is bound to this activity's
     * lifecycle.
     */
    private fun getMessages(): LiveData<String> {
        return purchasesRepository.messages.asLiveData()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.captureListViewModel.startCheckingForUpdates()
        // This must be assigned before getMessages is called below, or reading the lateinit field
        // throws.
        purchasesRepository = PurchasesRepository.getInstance(this.application)
        this.getMessages().observe(this, {
            Toast.makeText(applicationContext,
                it,
                Toast.LENGTH_SHORT).show()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        this.captureListViewModel.stopCheckingForUpdates()
    }
}
