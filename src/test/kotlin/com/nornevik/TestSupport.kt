package com.nornevik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import backend.BackendStandIn
import com.amplifyframework.auth.cognito.CognitoUserPool
import com.amplifyframework.core.Amplify
import com.nornevik.purchases.BillingDataSource
import com.nornevik.purchases.PurchasesRepository
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities

const val PASSWORD = "Passw0rdOK"

fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

/**
 * Each test runs as a fresh process would. Robolectric keeps static state from one test to the next
 * but drops what the last test left queued on the main looper, so after each test the process-wide
 * singletons that hold an Application or a billing connection are let go, and the next test's
 * App.onCreate makes new ones: lifecycle 2.4's view model factory, the purchases repository and its
 * billing data source.
 */
class FreshProcess : ExternalResource() {
    override fun after() {
        for ((owner, field) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
                PurchasesRepository::class.java to "instance", BillingDataSource::class.java to "instance")) {
            // Sets the static field to null; the names must match the private fields exactly, or
            // getDeclaredField throws NoSuchFieldException.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}

/**
 * The host's part: its active network reaches the internet (Robolectric's has no capabilities by
 * default), and the API host is the backend stand-in.
 */
fun startHost(context: Context): BackendStandIn {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are tied to the active network, which is the one the app's connectivity
    // checks look at.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // start returns the server already running for this host, so every test may call this.
    return BackendStandIn.start(Globals.api_host)
}

/** The host's part: a back camera with the ranges CameraFragment reads. */
fun giveHostACamera(context: Context) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
        set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
    }
    // Camera "0" with the sensitivity, exposure and frame rate ranges set above.
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
}

/** Runs the main looper, its clock keeping pace, until the condition holds; background work runs meanwhile. */
fun idleUntil(timeoutMillis: Long = 15_000, what: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Advances the looper clock 20 ms per turn; with the sleep below, background threads get
        // real time to finish between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // The timeout is wall-clock time, and what() is only built on failure.
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in $timeoutMillis ms ${what()}")
        Thread.sleep(20)
    }
}

/** Waits for an alert dialog with this title (as Dialogs shows them). */
fun awaitDialog(context: Context, titleId: Int) {
    val title = context.getString(titleId)
    fun shown() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    idleUntil(what = { "waiting for dialog '$title', latest: '${shown()}'" }) { shown() == title }
    // Cleared so a later awaitDialog cannot match this dialog again.
    ShadowAlertDialog.reset()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    // A disabled view is never clicked; performClick also returns false when the view has no click
    // listener, which fails the assert too.
    assertTrue("view is enabled", findViewById<View>(id).run { isEnabled && performClick() })
    shadowOf(Looper.getMainLooper()).idle()
}

/** A confirmed account, signed in through the app's sign-in client, with its username kept as after a log-in. */
fun signedInUser(context: Context): String {
    val email = newEmail()
    CognitoUserPool.adminCreateUser(email, PASSWORD)
    val done = CountDownLatch(1)
    // On failure the latch is never counted down, so the await below fails after 10 s.
    Amplify.Auth.signIn(email, PASSWORD, { done.countDown() }, { throw it })
    assertTrue(done.await(10, TimeUnit.SECONDS))
    context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
        .putString(context.getString(R.string.pref_username), email).commit()
    return email
}

/** The first view in the tree (depth first) that matches. */
fun View.find(predicate: (View) -> Boolean): View? {
    if (predicate(this)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(predicate)?.let { return it }
    return null
}

fun View.hasText(text: String) = find { it is TextView && it.text.toString() == text } != null

/** Clicks the item with this title in the popup menu that is showing (a list in a window of its own). */
fun clickMenuItem(title: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val windows = WindowManagerGlobal.getInstance()
    for (name in windows.viewRootNames) {
        val list = windows.getRootView(name).find { it is ListView } as ListView? ?: continue
        for (i in 0 until list.childCount) {
            if (list.getChildAt(i).hasText(title)) {
                // i counts the visible children, so it equals the adapter position only while the
                // list is scrolled to the top.
                list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
        }
    }
    throw AssertionError("No menu item '$title' is showing")
}

/** Waits for the app to open a PDF through the FileProvider, and returns its text. */
fun awaitPdf(activity: Activity): String {
    idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    val intent = shadowOf(activity).nextStartedActivity
    assertTrue(intent.type == "application/pdf" && intent.data?.authority == "com.nornevik.provider")
    // Reads as (flags and FLAG_GRANT_READ_URI_PERMISSION) != 0, because infix calls bind tighter
    // than !=.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val text = activity.contentResolver.openInputStream(intent.data!!)!!.use { String(it.readBytes()) }
    assertTrue(text.startsWith("%PDF"))
    return text
}
