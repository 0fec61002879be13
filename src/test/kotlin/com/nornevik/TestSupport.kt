package com.nornevik

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendStandIn
import com.amplifyframework.auth.cognito.CognitoUserPool
import com.amplifyframework.core.Amplify
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

const val PASSWORD = "Passw0rdOK"

fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

/**
 * The host's part: its active network reaches the internet (Robolectric's has no capabilities by
 * default), and the API host is the backend stand-in.
 */
fun startHost(context: Context): BackendStandIn {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    return BackendStandIn.start(Globals.api_host)
}

/** Runs the main looper until the condition holds; the app's background work runs meanwhile. */
fun idleUntil(timeoutMillis: Long = 15_000, what: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in $timeoutMillis ms ${what()}")
        Thread.sleep(20)
    }
}

/** Waits for an alert dialog with this title (as Dialogs shows them). */
fun awaitDialog(context: Context, titleId: Int) {
    val title = context.getString(titleId)
    fun shown() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    idleUntil(what = { "waiting for dialog '$title', latest: '${shown()}'" }) { shown() == title }
    ShadowAlertDialog.reset()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    assertTrue("view is enabled", findViewById<View>(id).run { isEnabled && performClick() })
    shadowOf(Looper.getMainLooper()).idle()
}

/** A confirmed account, signed in through the app's sign-in client, with its username kept as after a log-in. */
fun signedInUser(context: Context): String {
    val email = newEmail()
    CognitoUserPool.adminCreateUser(email, PASSWORD)
    val done = CountDownLatch(1)
    Amplify.Auth.signIn(email, PASSWORD, { done.countDown() }, { throw it })
    assertTrue(done.await(10, TimeUnit.SECONDS))
    context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
        .putString(context.getString(R.string.pref_username), email).commit()
    return email
}
