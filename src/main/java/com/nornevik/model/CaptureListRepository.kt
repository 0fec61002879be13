package com.nornevik.model

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import com.nornevik.Globals
import com.nornevik.util.APIHelper
import com.nornevik.util.toHex
import java.io.File
import java.io.FileInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CaptureListRepository(private val application: Application) :
    APIHelper.APIHelperListener {

    companion object {
        const val POLL_INTERVAL_MILLIS = 5000L
        const val MAX_UPLOADS = 3
    }

    private val capturesDatabase = CaptureDatabaseProvider.getInstance(application)
    private val captureDao = capturesDatabase.captureDao()

    private val prefs = application.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    /**
     * The username is read once here, so captures stay bound to the user who was signed in when
     * the repository was built.
     */
    private val allCapturesForUser = captureDao.getAllForUser(prefs.getString("username", null))

    /**
     * checkForUpdates() launches at once, so the polling loop starts on construction;
     * startCheckingForUpdates() has no effect on a job that is already running, and once
     * stopCheckingForUpdates() has cancelled it, starts a new one.
     */
    private var updateJob = checkForUpdates()
    private val apiHelper = APIHelper.getInstance()

    suspend fun insert(capture: Capture) {
        captureDao.insert(capture)
    }

    suspend fun update(capture: Capture) {
        captureDao.update(capture)
    }

    /**
     * Removes the local video and thumbnail files. If a capture has a remote ID, it is marked for
     * deletion so the polling loop deletes it on the server. Otherwise, it is deleted locally.
     * @param capture The capture to delete
     */
    suspend fun delete(capture: Capture) {
        File("${Globals.videoFileDirectory}/${capture.videoFilename}${capture.extension}").also {
            if(it.exists()) it.delete()
        }

        File("${application.externalCacheDir}/${capture.thumbnailFilename}").also {
            if(it.exists()) it.delete()
        }

        if(capture.remoteID == null) {
            captureDao.delete(capture)
        }else{
            capture.state = CaptureState.MARKED_AS_DELETED.name
            captureDao.update(capture)
        }
    }

    fun startCheckingForUpdates() {
        if (updateJob.isCancelled) updateJob = checkForUpdates()
        updateJob.start()
    }

    fun stopCheckingForUpdates() {
        updateJob.cancel()
    }

    private fun checkForUpdates(): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            //Repeat while the coroutine is active
            while (isActive) {
                // The count resets every pass, so at most MAX_UPLOADS (3) uploads start per
                // 5-second poll, however many captures are waiting.
                var uploads = 0

                //Use let here to ensure that we do not attempt to operate on a null value
                allCapturesForUser.value?.let {
                    //Check the state of every Capture.
                    for (capture in it.shuffled()) {
                        when {
                            capture.state == CaptureState.PREPARING.name -> {
                                val videoAbsolutePath =
                                    "${Globals.videoFileDirectory}/${capture.videoFilename}${capture.extension}"

                                // Hash fileBytes with HMAC SHA256 signed by secret key
                                capture.videoHash = hashVideo(videoAbsolutePath, "<VIDEO_HASH_SECRET>")
                                capture.state = CaptureState.WAITING_TO_UPLOAD.name
                                update(capture)
                            }

                            capture.state == CaptureState.WAITING_TO_UPLOAD.name -> {
                                if (uploads < MAX_UPLOADS) {
                                    // Marked as in progress first, so a later pass does not start
                                    // it again; a failed upload puts it back to WAITING_TO_UPLOAD.
                                    capture.state = CaptureState.UPLOAD_IN_PROGRESS.name
                                    update(capture)
                                    apiHelper.upload(capture, this@CaptureListRepository)
                                    uploads++
                                }
                            }

                            capture.state == CaptureState.UPLOADED.name -> {
                                apiHelper.getResult(capture, this@CaptureListRepository)
                            }

                            capture.state == CaptureState.ANALYSIS_COMPLETE.name -> {
                                // Checking for a missing thumbnail filename stops the thumbnail
                                // being downloaded again on every pass.
                                if (capture.thumbnailFilename == null) {
                                    apiHelper.downloadThumbnail(
                                        application,
                                        capture,
                                        this@CaptureListRepository
                                    )
                                }
                            }

                            capture.state == CaptureState.MARKED_AS_DELETED.name -> {
                                apiHelper.deleteCapture(capture, this@CaptureListRepository)
                            }
                        }
                    }
                }

                delay(POLL_INTERVAL_MILLIS)
            }
        }
    }

    /**
     * Marks a capture as UPLOAD_IN_PROGRESS, so the polling loop does not start it too,
     * asynchronously saves it and starts its upload.
     */
    fun uploadCapture(capture: Capture) {
        capture.state = CaptureState.UPLOAD_IN_PROGRESS.name

        // The database write runs in the background while the upload starts straight away, so the
        // upload does not wait for the save.
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }

        apiHelper.upload(capture, this)
    }

    private fun hashVideo(filename: String, key: String): String {
        // The full video is loaded into memory before hashing.
        val videoBytes = FileInputStream(filename).use { it.readBytes() }
        // HmacSHA256 gives a 32-byte digest, which toHex turns into 64 hex characters.
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(videoBytes).toHex()
    }

    fun getAllForCurrentUser(): LiveData<List<Capture>> {
        return allCapturesForUser
    }

    override fun onResult(capture: Capture) {
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onThumbnailDownloaded(capture: Capture) {
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onUploadComplete(capture: Capture) {
        capture.state = CaptureState.UPLOADED.name
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onUploadFailed(capture: Capture) {
        // Going back to WAITING_TO_UPLOAD lets the polling loop retry the upload on a later pass.
        capture.state = CaptureState.WAITING_TO_UPLOAD.name
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onNotEnoughCreditsForCapture(capture: Capture) {
        capture.state = CaptureState.NOT_ENOUGH_CREDITS.name
        Log.d("CaptureListRepository", capture.toString())
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onUploadStarted(capture: Capture) {
        capture.state = CaptureState.UPLOAD_IN_PROGRESS.name
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onObtainedRemoteID(capture: Capture, remoteID: String) {
        capture.remoteID = remoteID
        CoroutineScope(Dispatchers.IO).launch {
            update(capture)
        }
    }

    override fun onDeleteComplete(capture: Capture) {
        CoroutineScope(Dispatchers.IO).launch {
            // The row is removed only after the server confirms deletion, so a failed remote
            // delete is retried while the row stays MARKED_AS_DELETED.
            captureDao.delete(capture)
        }
    }


}
