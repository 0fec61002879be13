package com.nornevik

import android.app.Application
import android.media.MediaCodec
import android.media.MediaFormat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.nornevik.model.Capture
import com.nornevik.model.CaptureListViewModel
import com.nornevik.model.CaptureState
import com.nornevik.util.RingBuffer
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule
    val freshProcess = FreshProcess()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val format = MediaFormat.createVideoFormat(CameraFragment.MIME_TYPE, 1920, 1080)

    /** Packet n: 30 bytes of the value n. */
    private fun packet(n: Int) = ByteBuffer.wrap(ByteArray(30) { n.toByte() })

    /**
     * For example, bytesOf(3, 4) gives 60 bytes, thirty 3s then thirty 4s, which is what a saved
     * file should hold when only packets 3 and 4 are kept.
     */
    private fun bytesOf(vararg packets: Int) = packets.flatMap { n -> List(30) { n.toByte() } }.toByteArray()

    /**
     * A random file name keeps files left by earlier tests from matching. The path is rebuilt with
     * a fixed ".mp4" to read the file back.
     */
    private fun saved(ringBuffer: RingBuffer, capture: Capture = Capture(videoFilename = UUID.randomUUID().toString(), extension = ".mp4")): ByteArray {
        ringBuffer.saveVideo(capture)
        return File(Globals.videoFileDirectory, "${capture.videoFilename}.mp4").readBytes()
    }

    @Test
    fun ringBufferKeepsOrderAcrossTheWrapAndDropsTheOldest() {
        // 100 bytes of data (800 bit/s for 1 s) and 10 packet slots (5 frames/s for 1 s, doubled).
        val ringBuffer = RingBuffer(800, 5, 1f, format, null)
        // Packets 1 and 3 are key frames and the timestamps run from 0 to 5000. Six packets total
        // 180 bytes, so the 100-byte buffer has to overwrite.
        for (n in 0..5) ringBuffer.addPacket(packet(n), if (n == 1 || n == 3) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, n * 1000L)
        // Only three 30-byte packets fit: 3, 4 and 5 remain, 3 split across the end of the buffer.
        assertArrayEquals(bytesOf(3, 4, 5), saved(ringBuffer))
    }

    @Test
    fun ringBufferHoldsAsManyPacketsAsItsSlotsAndSavesFromTheFirstKeyFrame() {
        // Plenty of bytes but 4 slots (1 frame/s for 2 s, doubled): at most 3 packets are held, 2, 3 and 4.
        val ringBuffer = RingBuffer(8000, 1, 2f, format, null)
        // Packets 3 and 4 are key frames. Packet 2 is expected to be held but it comes before the
        // first key frame, so the file should start at packet 3.
        for (n in 0..4) ringBuffer.addPacket(packet(n), if (n >= 3) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, n * 1000L)
        assertArrayEquals(bytesOf(3, 4), saved(ringBuffer))

        // Without a key frame there is nothing decodable to save, and no file is left.
        val noKeyFrame = RingBuffer(8000, 1, 2f, format, null).apply { addPacket(packet(0), 0, 0) }
        val capture = Capture(videoFilename = UUID.randomUUID().toString(), extension = ".mp4")
        // This calls saveVideo directly, not saved(), because readBytes on a file that was never
        // written would throw before the assertion.
        noKeyFrame.saveVideo(capture)
        assertFalse(File(Globals.videoFileDirectory, "${capture.videoFilename}.mp4").exists())
    }

    @Test
    fun aSavedCaptureReachesTheDatabaseThroughTheCameraScreen() {
        startHost(app)
        giveHostACamera(app)
        val email = signedInUser(app)
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val host = screen.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val fragment = host.childFragmentManager.primaryNavigationFragment as CameraFragment
        // Here the buffer gets the camera fragment in place of null, and the test then expects the
        // saved capture to show up in the view model.
        val ringBuffer = RingBuffer(CameraFragment.TARGET_BIT_RATE, 30, 2f, format, fragment)
        ringBuffer.addPacket(packet(1), 0, 0)
        // The timestamps are about 33 ms apart, as at 30 frames/s. Packet 1 comes before this key
        // frame, so only packets 2 and 3 are expected in the file.
        ringBuffer.addPacket(packet(2), MediaCodec.BUFFER_FLAG_KEY_FRAME, 33_000)
        ringBuffer.addPacket(packet(3), 0, 66_000)
        val capture = Capture(userEmail = email, videoFilename = UUID.randomUUID().toString(), extension = ".mp4",
            unixTimestamp = 1_700_000_000, proMode = true, state = CaptureState.PREPARING.name)

        assertArrayEquals(bytesOf(2, 3), saved(ringBuffer, capture))
        val model = ViewModelProvider(screen.get())[CaptureListViewModel::class.java]
        // idleUntil runs the main looper in 20 ms steps for up to 15 s, because the list may fill
        // in only after later looper work.
        idleUntil { model.allCapturesForCurrentUser.value?.any { it.videoFilename == capture.videoFilename } == true }
        screen.get().click(R.id.video_library_button)
        // Exactly one item is expected: the account was created for this test, so this capture
        // should be its only one.
        idleUntil { screen.get().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.video_list_view)?.adapter?.itemCount == 1 }
        assertEquals(email, model.allCapturesForCurrentUser.value!!.single().userEmail)
        screen.pause().stop().destroy()
    }
}
