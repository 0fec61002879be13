/*
 * Robolectric tests of the camera screen. Each runs under the FreshProcess rule and calls
 * startHost, giveHostACamera and signedInUser, and registers a rotation-vector sensor, before
 * CameraActivity is built. The tests check that the toolbar buttons reach their screens and that
 * signing out starts LoginActivity with AWSMobileClient signed out. They also check that the
 * pro-mode toggle is still on after the activity is rebuilt, and that a fast turn of the device
 * shows the hold-steady warning while a later steady reading clears it.
 */
package com.nornevik

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.findNavController
import androidx.test.core.app.ApplicationProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.nornevik.login.LoginActivity
import com.nornevik.onboarding.OnboardingActivity
import com.nornevik.util.Utilities
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    @get:Rule
    val freshProcess = FreshProcess()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensors = app.getSystemService(SensorManager::class.java)
    /**
     * Added to the SensorManager in openCameraScreen before the activity is built. turn sends its
     * readings.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private lateinit var email: String
    private lateinit var screen: ActivityController<CameraActivity>
    /**
     * Always reads the current controller, so it follows the replacement made in
     * proModeSurvivesARestart.
     */
    private val activity get() = screen.get()

    @Before
    fun openCameraScreen() {
        startHost(app)
        giveHostACamera(app)
        shadowOf(sensors).addSensor(rotation)
        // The returned address is what the username label is expected to show.
        email = signedInUser(app)
        screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
    }

    @After
    fun closeCameraScreen() {
        // Every test, including one that rebuilt the activity, ends with the current instance
        // paused, stopped and destroyed.
        screen.pause().stop().destroy()
    }

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    @Test
    fun eachButtonReachesItsScreen() {
        assertEquals(app.getString(R.string.username, email), activity.findViewById<TextView>(R.id.text_username).text.toString())
        activity.click(R.id.video_library_button)
        assertEquals(R.id.captureListFragment, destination())
        activity.onBackPressed()
        // Back navigation completes on the looper, so the test waits for the camera destination
        // before the next click.
        idleUntil { destination() == R.id.cameraFragment }
        activity.click(R.id.reports_button)
        assertEquals(R.id.locationSummaryListFragment, destination())
        activity.onBackPressed()
        idleUntil { destination() == R.id.cameraFragment }
        activity.click(R.id.help_button)
        // Help opens a separate activity rather than a navigation destination, so it is checked
        // through the next started intent.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun signOutReturnsToLogIn() {
        activity.click(R.id.account_icon)
        clickMenuItem(app.getString(R.string.sign_out))
        // Sign-out does not start the next activity right away, so the test waits until an
        // activity start has been queued.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(AWSMobileClient.getInstance().isSignedIn())
    }

    @Test
    fun proModeSurvivesARestart() {
        activity.click(R.id.mode_toggle_button)
        assertEquals(app.getColor(R.color.red), activity.findViewById<TextView>(R.id.text_pro_mode).currentTextColor)
        // Destroying and rebuilding shows the toggle's state is not held only by the old instance.
        screen.pause().stop().destroy()
        screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.mode_toggle_button).isChecked)
        activity.click(R.id.mode_toggle_button)
        // Turning the toggle off again brings the label back to gray.
        assertEquals(app.getColor(R.color.gray500), activity.findViewById<TextView>(R.id.text_pro_mode).currentTextColor)
    }

    /** A rotation-vector reading of the phone turned by this angle about its upright axis. */
    private fun turn(degrees: Double) {
        // A rotation vector stores the sine of half the angle on the rotation axis and the cosine
        // as the scalar. For 60 degrees, half is 30, giving y = 0.5 and w ≈ 0.866.
        val half = Math.toRadians(degrees) / 2
        val event = SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, sin(half).toFloat(), 0f, cos(half).toFloat(), 0f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
        // Idling the main looper delivers the listeners' work before the test inspects the views.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun warningShown() =
        activity.window.decorView.find { it is TextView && it.isShown && it.text == app.getString(R.string.hold_steady_instruction) } != null

    @Test
    fun fastRotationShowsTheMovementWarningAndSlowDismissesIt() {
        // Two still readings give the screen a starting orientation with no movement, so no
        // warning should show.
        turn(0.0)
        turn(0.0)
        assertFalse(warningShown())
        // A jump of 60 degrees between consecutive readings counts as a fast turn.
        turn(60.0)
        idleUntil { warningShown() }
        // The next reading matches the last one and arrives more than two seconds later, so it
        // counts as no movement and the warning is cleared.
        Thread.sleep(2100)
        turn(60.0)
        idleUntil { !warningShown() }
        // Parallel orientations are no angle apart, though rounding puts their cosine past 1.
        assertEquals(0f, Utilities.angleBetween(floatArrayOf(0.3f, 0.4f, 0.5f), floatArrayOf(0.3f, 0.4f, 0.5f)))
    }
}
