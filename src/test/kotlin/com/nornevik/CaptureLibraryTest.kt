/*
 * Robolectric tests for the camera screen's capture library and location reports, run against a
 * local backend host started for each test. Captures are fed in through the activity's
 * CaptureListViewModel. Each test then waits for the model's live list and the RecyclerView rows
 * to reach the expected states, and checks the backend's copy of videos, metadata, results and
 * credits. The order is fixed: signIn runs first, and each test must call openCameraScreen before
 * using row, list or rowView. closeCameraScreen reads the lateinit screen afterwards, so it relies
 * on every test having opened it.
 */
package com.nornevik

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.nornevik.model.Capture
import com.nornevik.model.CaptureListRepository
import com.nornevik.model.CaptureListViewModel
import com.nornevik.model.CaptureState
import com.nornevik.uielements.AnimatedEllipsisTextView
import com.nornevik.util.toHex
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CaptureLibraryTest {
    @get:Rule
    val freshProcess = FreshProcess()

    /**
     * Application context used for string lookups, cache and video files, and the backend helpers.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn
    private lateinit var email: String
    private lateinit var screen: ActivityController<CameraActivity>
    private lateinit var activity: CameraActivity
    private lateinit var model: CaptureListViewModel

    /**
     * Runs before each test: the backend host comes up first, then the camera, then the signed-in
     * user. email is the account that capture() stamps on every record and that the backend
     * queries use.
     */
    @Before
    fun signIn() {
        backend = startHost(app)
        giveHostACamera(app)
        email = signedInUser(app)
    }

    @After
    fun closeCameraScreen() = screen.pause().stop().destroy().let { }

    private fun openCameraScreen() {
        // setup() drives the activity through create, start and resume, so its views exist for
        // findViewById.
        screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        activity = screen.get()
        // Fetched from the activity's ViewModelStore, so this is the model the screen's list reads
        // from.
        model = ViewModelProvider(activity)[CaptureListViewModel::class.java]
    }

    /** A capture of this user; with video bytes, its clip is written to the video folder. */
    private fun capture(time: Long, video: ByteArray? = null, location: Boolean = true, proMode: Boolean = true,
                        state: CaptureState = CaptureState.PREPARING, speed: Float? = null, limit: Float? = null,
                        remoteID: String? = null, road: String? = "High Street", estimate: Boolean? = false,
                        failureMode: String? = null): Capture {
        // A random name per capture keeps clip files apart and is the key row() matches on, since
        // several captures may share every other field.
        val name = UUID.randomUUID().toString()
        // A null video writes no file. An empty array writes a zero-length clip, which the first
        // test expects to end in a processing error.
        video?.let { File(Globals.videoFileDirectory, "$name.mp4").writeBytes(it) }
        // Location off leaves both coordinates null, and a null road also drops the post code.
        // Only ANALYSIS_COMPLETE records get a thumbnail name.
        return Capture(extension = ".mp4", latitude = if (location) 51.501f else null, longitude = if (location) -0.142f else null,
            proMode = proMode, userEmail = email, unixTimestamp = time, videoFilename = name, state = state.name,
            speedEstimate = speed, speedLimit = limit, units = "mph", remoteID = remoteID, roadName = road,
            postCode = road?.let { "AB1 2CD" }, isEstimate = estimate, failureMode = failureMode,
            thumbnailFilename = if (state == CaptureState.ANALYSIS_COMPLETE) "none.thumb" else null)
    }

    /**
     * Finds the model's current copy of a capture by file name. It is null while the live list is
     * unset or once the record has been removed, which the delete checks wait for.
     */
    private fun row(capture: Capture) = model.allCapturesForCurrentUser.value?.firstOrNull { it.videoFilename == capture.videoFilename }

    private fun list(id: Int) = activity.findViewById<RecyclerView>(id)

    /** The row at this position, scrolled into view. */
    private fun rowView(id: Int, position: Int): View {
        list(id).scrollToPosition(position)
        idleUntil { list(id).findViewHolderForAdapterPosition(position) != null }
        return list(id).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The wait ends once the capture button is found again, so later clicks reach the camera
     * screen and not the one just left.
     */
    private fun back() {
        activity.onBackPressed()
        idleUntil { activity.findViewById<View>(R.id.capture_button) != null }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun capturesSyncShowInTheLibraryAndReportsAndDelete() {
        // Five credits are granted, and the sync of the three captures below is expected to leave
        // two.
        backend.grantCredits(email, 5)
        openCameraScreen()
        activity.click(R.id.video_library_button)
        // A fixed byte pattern, so the server's copy and the HMAC can be compared byte for byte.
        val video = ByteArray(4096) { (it * 7).toByte() }
        // Timestamps 3, 2 and 1 give, newest first, measured at position 0, empty at 1 and
        // noLocation at 2.
        val measured = capture(3, video)
        val empty = capture(2, ByteArray(0))
        val noLocation = capture(1, video, location = false)
        listOf(measured, empty, noLocation).forEach { model.addCapture(it) }
        // Waits up to 60 seconds and prints the live list on timeout. The three end states are a
        // thumbnail for the measured clip, PROCESSING_ERROR for the empty clip and ANALYSIS_FAILED
        // for the clip without coordinates.
        idleUntil(60_000, { model.allCapturesForCurrentUser.value.toString() }) {
            row(measured)?.thumbnailFilename != null && row(empty)?.state == CaptureState.PROCESSING_ERROR.name &&
                row(noLocation)?.state == CaptureState.ANALYSIS_FAILED.name
        }

        val synced = row(measured)!!
        // The expected hash is HMAC-SHA256 over the raw clip bytes with this key, hex-encoded. It
        // must match both the local record and the metadata stored on the server.
        val key = SecretKeySpec("<VIDEO_HASH_SECRET>".toByteArray(), "HmacSHA256")
        assertEquals(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(video).toHex(), synced.videoHash)
        assertArrayEquals(video, backend.video(email, synced.remoteID!!))
        assertEquals(synced.videoHash, backend.metadata(email, synced.remoteID!!)!!.getString("videoHash"))
        // Each field of the server's result must be copied into the local record. Speed and limit
        // are stored as floats, so the doubles are narrowed before comparing.
        val result = backend.result(email, synced.remoteID!!)!!
        assertEquals(CaptureState.ANALYSIS_COMPLETE.name, synced.state)
        assertEquals(result.getDouble("speed").toFloat(), synced.speedEstimate)
        assertEquals(result.getDouble("speedLimit").toFloat(), synced.speedLimit)
        assertEquals(result.getString("units"), synced.units)
        assertEquals(result.getString("locationString"), synced.roadName)
        assertEquals(result.getString("postCode"), synced.postCode)
        assertEquals(false, synced.isEstimate)
        assertTrue(File(app.externalCacheDir, synced.thumbnailFilename!!).length() > 0)
        assertEquals(2, backend.credits(email))

        // Rows, newest first: the result with its report button, then the two failures.
        idleUntil { list(R.id.video_list_view).adapter?.itemCount == 3 }
        // The adapter count can be right before row 2 is bound with its final text, so the status
        // is awaited too.
        idleUntil { text(rowView(R.id.video_list_view, 2), R.id.text_status).startsWith("Failed") }
        assertTrue("the stand-in's speed is over its limit here", synced.speedEstimate!! > synced.speedLimit!!)
        val first = rowView(R.id.video_list_view, 0)
        assertEquals(app.getString(R.string.measurement), text(first, R.id.text_est_or_acc))
        // The limit is passed to the template as an Int, so toInt truncates it: 30.0 becomes 30,
        // and 29.9 would become 29.
        assertEquals(app.getString(R.string.speed_limit_template, synced.speedLimit!!.toInt(), "mph"), text(first, R.id.text_speed_limit))
        assertTrue(first.findViewById<Button>(R.id.button_get_report).run { isShown && isEnabled })
        // The empty clip's row gives "Unknown" as its failure reason. The row without coordinates
        // falls back to the default failure string.
        assertEquals(app.getString(R.string.failed_template, "Unknown"), text(rowView(R.id.video_list_view, 1), R.id.text_status))
        assertEquals(app.getString(R.string.failed_template, app.getString(R.string.default_fail_string)),
            text(rowView(R.id.video_list_view, 2), R.id.text_status))

        first.findViewById<Button>(R.id.button_get_report).performClick()
        assertTrue(awaitPdf(activity).contains("Capture ${synced.remoteID}"))

        // Reports: one location (the failures have no speed), over its limit, and its summary PDF.
        back()
        activity.click(R.id.reports_button)
        // Only the measured capture has a speed, so the reports list holds a single location.
        idleUntil { list(R.id.location_summary_list_view)?.adapter?.itemCount == 1 }
        val summary = rowView(R.id.location_summary_list_view, 0)
        // One speeder out of one capture at that location.
        assertEquals(app.getString(R.string.speeders_vs_captures_placeholder, 1, 1), text(summary, R.id.text_vehicle_count))
        summary.findViewById<Button>(R.id.button_get_report).performClick()
        assertTrue(awaitPdf(activity).contains("Summary report"))

        // Leaving the screen before the next summary arrives: the app neither crashes nor opens it.
        val crashes = mutableListOf<Throwable>()
        // Crashes from any thread are collected here instead of ending the run. The previous
        // handler is put back once the wait is over.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Counts summary PDFs in the cache by their speed_report prefix, so one more file shows
        // that a download finished.
        fun summaries() = app.externalCacheDir!!.list()!!.count { it.startsWith("speed_report") }
        val before = summaries()
        // The click and the back press both run while this thread holds the backend object's
        // monitor. Any backend code synchronized on that object cannot answer until the screen has
        // been left.
        synchronized(backend) {
            summary.findViewById<Button>(R.id.button_get_report).performClick()
            back()
        }
        idleUntil { summaries() == before + 1 }
        // Gives a late crash up to a second to show up. The timeout is the expected outcome, and
        // runCatching swallows it.
        runCatching { idleUntil(1_000) { crashes.isNotEmpty() } }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
        // No activity launch is queued, so the finished summary was not opened.
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // Delete from the row menu: marked, deleted on the server, then gone.
        activity.click(R.id.video_library_button)
        rowView(R.id.video_list_view, 0).findViewById<View>(R.id.button_more).performClick()
        clickMenuItem(app.getString(R.string.delete))
        // Deletion first marks the record. The adapter already hides it, leaving two rows, and the
        // local clip is removed.
        idleUntil { row(measured)?.state == CaptureState.MARKED_AS_DELETED.name }
        assertEquals(2, list(R.id.video_list_view).adapter!!.itemCount)
        assertFalse(File(Globals.videoFileDirectory, "${measured.videoFilename}.mp4").exists())
        // Up to 20 seconds for the server deletion, after which the record is gone and the server
        // metadata lookup returns null.
        idleUntil(20_000) { row(measured) == null }
        assertNull(backend.metadata(email, synced.remoteID!!))
    }

    @Test
    fun notEnoughCreditsThenRetryAfterTheScreenIsRecreated() {
        openCameraScreen()
        // Recreated as on a rotation: the same view model's sync goes on.
        screen.recreate()
        // screen.get() now returns the new activity instance, so the activity and its model are
        // looked up again.
        activity = screen.get()
        model = ViewModelProvider(activity)[CaptureListViewModel::class.java]
        activity.click(R.id.video_library_button)
        // No credits are granted in this test, so the sync stops at NOT_ENOUGH_CREDITS.
        val waiting = capture(1, ByteArray(2048) { it.toByte() })
        model.addCapture(waiting)
        idleUntil(30_000) { row(waiting)?.state == CaptureState.NOT_ENOUGH_CREDITS.name }
        val view = rowView(R.id.video_list_view, 0)
        idleUntil { text(view, R.id.text_status) == app.getString(R.string.not_enough_credits) }
        assertTrue(view.findViewById<Button>(R.id.button_retry).isShown)

        // A slow server answers the retry after more than one poll: the capture is still uploaded once.
        backend.grantCredits(email, 2)
        // This thread holds the backend's monitor and sleeps one second past POLL_INTERVAL_MILLIS.
        // Backend code synchronized on it cannot answer before at least one poll has run.
        synchronized(backend) {
            view.findViewById<Button>(R.id.button_retry).performClick()
            Thread.sleep(CaptureListRepository.POLL_INTERVAL_MILLIS + 1_000)
        }
        // Done once the record has a remote ID and the server holds its video.
        idleUntil(20_000) { row(waiting)?.remoteID?.let { backend.video(email, it) } != null }
        assertEquals(1, backend.credits(email))
    }

    @Test
    fun rowsPerStateAndTheReportButtonRule() {
        openCameraScreen()
        activity.click(R.id.video_library_button)
        // Timestamps 9 down to 2 put these rows at positions 0 to 7 in the order listed. Rows 3 to
        // 7 cover an unknown server ID, an estimate, a speed under the limit, basic mode and no
        // limit.
        val rows = listOf(
            capture(9, state = CaptureState.UPLOAD_IN_PROGRESS, road = null),
            capture(8, state = CaptureState.UPLOADED),
            capture(7, state = CaptureState.ANALYSIS_FAILED, failureMode = "Camera moved"),
            capture(6, state = CaptureState.ANALYSIS_COMPLETE, speed = 35f, limit = 30f, remoteID = "unknown-id"),
            capture(5, state = CaptureState.ANALYSIS_COMPLETE, speed = 35f, limit = 30f, estimate = true),
            capture(4, state = CaptureState.ANALYSIS_COMPLETE, speed = 25f, limit = 30f),
            capture(3, state = CaptureState.ANALYSIS_COMPLETE, speed = 35f, limit = 30f, proMode = false),
            capture(2, state = CaptureState.ANALYSIS_COMPLETE, speed = 35f, limit = null))
        rows.forEach { model.addCapture(it) }
        idleUntil { list(R.id.video_list_view).adapter?.itemCount == rows.size }

        assertTrue(text(rowView(R.id.video_list_view, 0), R.id.text_status).startsWith(app.getString(R.string.uploading)))
        // A null road hides the road-name view.
        assertEquals(View.GONE, rowView(R.id.video_list_view, 0).findViewById<View>(R.id.text_road_name).visibility)
        assertTrue(text(rowView(R.id.video_list_view, 1), R.id.text_status).startsWith(app.getString(R.string.analysing_video)))
        assertEquals(app.getString(R.string.location_placeholder, "High Street", "AB1 2CD"),
            text(rowView(R.id.video_list_view, 1), R.id.text_road_name))
        // The status maps the failure mode "Camera moved" to the camera_movement string, while the
        // advice popup below shows the raw text.
        assertEquals(app.getString(R.string.failed_template, app.getString(R.string.camera_movement)),
            text(rowView(R.id.video_list_view, 2), R.id.text_status))
        val adviceShown = (0..6).map { rowView(R.id.video_list_view, it).findViewById<View>(R.id.button_advice).isShown }
        assertEquals(listOf(false, false, true, false, false, false, false), adviceShown)
        rowView(R.id.video_list_view, 2).findViewById<View>(R.id.button_advice).performClick()
        val advice = shadowOf(app).latestPopupWindow
        assertTrue(advice.isShowing)
        assertEquals("Camera moved", text(advice.contentView, R.id.text_advice))
        // Of rows 3 to 6, only row 3 shows a report button. It is also the only one of them with a
        // remote ID.
        val reportShown = (3..6).map { rowView(R.id.video_list_view, it).findViewById<Button>(R.id.button_get_report).isShown }
        assertEquals(listOf(true, false, false, false), reportShown)
        assertEquals(app.getString(R.string.estimate), text(rowView(R.id.video_list_view, 4), R.id.text_est_or_acc))
        // A speed of 25 under a limit of 30 is green, and 35 over 30 is red.
        assertEquals(app.getColor(R.color.green), rowView(R.id.video_list_view, 5).findViewById<TextView>(R.id.text_estimated_speed).currentTextColor)
        assertEquals(app.getColor(R.color.red), rowView(R.id.video_list_view, 3).findViewById<TextView>(R.id.text_estimated_speed).currentTextColor)
        assertFalse(rowView(R.id.video_list_view, 7).findViewById<Button>(R.id.button_get_report).isShown)

        // The server has no such capture: the download fails and says so.
        rowView(R.id.video_list_view, 3).findViewById<Button>(R.id.button_get_report).performClick()
        // The error is found by searching the window's view tree for a TextView starting with that
        // text.
        idleUntil { activity.window.decorView.find { it is TextView && it.text.startsWith("PDF download failed") } != null }
        // Top-up is disabled while a download runs, as the network case below asserts, so an
        // enabled button marks the download as over.
        assertTrue(activity.findViewById<Button>(R.id.button_top_up_credits).isEnabled)
        // Nor does a network failure leave the screen waiting.
        val proxyPort = System.getProperty("https.proxyPort")
        // Binding port 0 takes a free port, and use closes it at once. HTTPS connections made
        // through the configured proxy then find nothing listening, and the old value is restored
        // in finally.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        try {
            rowView(R.id.video_list_view, 3).findViewById<Button>(R.id.button_get_report).performClick()
            assertFalse(activity.findViewById<Button>(R.id.button_top_up_credits).isEnabled)
            idleUntil { activity.findViewById<Button>(R.id.button_top_up_credits).isEnabled }
        } finally {
            System.setProperty("https.proxyPort", proxyPort)
        }

        // Without a remote ID a deleted row goes at once, with nothing to delete on the server.
        rowView(R.id.video_list_view, 0).findViewById<View>(R.id.button_more).performClick()
        clickMenuItem(app.getString(R.string.delete))
        // Row 0 has no remote ID and must vanish within three seconds.
        idleUntil(3_000) { row(rows[0]) == null }
    }

    @Test
    fun statusEllipsisStopsForNewTextAndWhileDetached() {
        openCameraScreen()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val status = AnimatedEllipsisTextView(activity).also { content.addView(it) }
        // Advances the main looper four times by 500 ms and collects the distinct texts. One value
        // means the dots are still; four means every ellipsis step appeared.
        fun shown() = (1..4).map { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); status.text.toString() }.toSet()
        status.setText("Uploading", true)
        assertEquals(setOf("Uploading", "Uploading.", "Uploading..", "Uploading..."), shown())
        content.removeView(status)
        // While detached from the window, the text does not change.
        assertEquals(1, shown().size)
        content.addView(status)
        assertEquals(4, shown().size)
        status.text = "Done"
        assertEquals(setOf("Done"), shown())
    }

    @Test
    fun reportsGroupCapturesPerLocation() {
        openCameraScreen()
        activity.click(R.id.reports_button)
        // High Street has three finished captures at limit 30, with speeds 35, 45 and 30. Two are
        // over, giving 2 of 3, and the failed capture is not counted. Low Road counts only the
        // 25-in-40 capture, since the deleted one is left out, giving 0 of 1. No Limit Lane gives
        // 0 of 1 and empty limit text.
        listOf(capture(1, state = CaptureState.ANALYSIS_COMPLETE, speed = 35f, limit = 30f),
            capture(2, state = CaptureState.ANALYSIS_COMPLETE, speed = 45f, limit = 30f),
            capture(3, state = CaptureState.ANALYSIS_COMPLETE, speed = 30f, limit = 30f),
            capture(4, state = CaptureState.ANALYSIS_FAILED, limit = 30f),
            capture(5, state = CaptureState.ANALYSIS_COMPLETE, speed = 25f, limit = 40f, road = "Low Road"),
            capture(6, state = CaptureState.MARKED_AS_DELETED, speed = 55f, limit = 40f, road = "Low Road"),
            capture(7, state = CaptureState.ANALYSIS_COMPLETE, speed = 55f, limit = null, road = "No Limit Lane"))
            .forEach { model.addCapture(it) }
        idleUntil { list(R.id.location_summary_list_view).adapter?.itemCount == 3 }
        // Rows are sorted by location text, so the checks do not depend on list order. High
        // Street, Low Road and No Limit Lane sort in that order.
        val rows = (0..2).map { rowView(R.id.location_summary_list_view, it) }.sortedBy { text(it, R.id.text_location) }
        assertEquals(app.getString(R.string.location_placeholder, "High Street", "AB1 2CD"), text(rows[0], R.id.text_location))
        assertEquals(app.getString(R.string.speeders_vs_captures_placeholder, 2, 3), text(rows[0], R.id.text_vehicle_count))
        assertEquals(app.getString(R.string.speed_limit_template, 30, "mph"), text(rows[0], R.id.text_speed_limit))
        // The report button is enabled for High Street, which has speeders, and disabled for Low
        // Road, which has none.
        assertTrue(rows[0].findViewById<Button>(R.id.button_get_report).isEnabled)
        assertEquals(app.getString(R.string.speeders_vs_captures_placeholder, 0, 1), text(rows[1], R.id.text_vehicle_count))
        assertFalse(rows[1].findViewById<Button>(R.id.button_get_report).isEnabled)
        assertEquals(app.getString(R.string.speeders_vs_captures_placeholder, 0, 1), text(rows[2], R.id.text_vehicle_count))
        assertEquals("", text(rows[2], R.id.text_speed_limit))

        // A press while the list is being updated, before its rows are laid out again, does nothing.
        (list(R.id.location_summary_list_view).adapter as LocationSummaryListAdapter).setHasNetworkConnection(true)
        // No assertion follows. The test passes as long as this click throws nothing.
        rows[0].findViewById<Button>(R.id.button_get_report).performClick()
    }
}
