/*
 * Robolectric tests of buying capture credits on the camera screen's video library. The Play Store
 * billing flow is armed through PlayStoreStandIn, and the balance is kept on the backend host
 * started for each test. A top-up click runs the billing flow, and a paid token is validated by
 * the server and then consumed. The result shows up in the credits text and in a toast. The last
 * test logs in as another user and checks that the purchases repository's balance flow picks up
 * that user's server balance.
 */
package com.nornevik

import android.app.Application
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.amplifyframework.auth.cognito.CognitoUserPool
import com.android.billingclient.api.PlayStoreStandIn
import com.nornevik.login.LoginActivity
import com.nornevik.purchases.PurchasesRepository
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    @get:Rule
    val freshProcess = FreshProcess()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn
    private lateinit var email: String
    private var screen: ActivityController<CameraActivity>? = null
    private lateinit var activity: CameraActivity

    @Before
    fun signIn() {
        backend = startHost(app)
        giveHostACamera(app)
        email = signedInUser(app)
    }

    @After
    fun closeCameraScreen() {
        screen?.pause()?.stop()?.destroy()
    }

    private fun openVideoLibrary() {
        screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        activity = screen!!.get()
        activity.click(R.id.video_library_button)
    }

    private fun awaitCredits(credits: Int) {
        val shown = { activity.findViewById<TextView>(R.id.text_credits).text.toString() }
        // The expected text passes the count to credits_placeholder as a string; shown is printed
        // if the wait times out.
        idleUntil(what = shown) { shown() == app.getString(R.string.credits_placeholder, "$credits") }
    }

    private fun awaitToast(text: String) = idleUntil(what = { "${ShadowToast.getTextOfLatestToast()}" }) {
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun topUp() = activity.click(R.id.button_top_up_credits)

    @Test
    fun topUpUnpaidChangesNothing() {
        // No paid flow is armed with payNextBillingFlow here, and the balance of 3 must survive
        // untouched.
        backend.grantCredits(email, 3)
        openVideoLibrary()
        awaitCredits(3)
        topUp()
        awaitToast("Purchase cancelled.")
        idleUntil { activity.findViewById<Button>(R.id.button_top_up_credits).isEnabled }
        awaitCredits(3)
        assertEquals(3, backend.credits(email))
    }

    @Test
    fun aPaidPackIsValidatedConsumedAndShownOncePerToken() {
        openVideoLibrary()
        awaitCredits(0)
        val token = UUID.randomUUID().toString()
        // Arms the next billing flow to be paid with this token. One pack takes the balance from 0
        // to 1000, and the token must be consumed afterwards.
        PlayStoreStandIn.payNextBillingFlow(token)
        topUp()
        awaitCredits(1000)
        awaitToast("Credits added.")
        assertTrue("consumed", !PlayStoreStandIn.isOwned(token))
        assertEquals(1000, backend.credits(email))

        // The same token again: the server refuses it, the user is told, nothing is consumed.
        PlayStoreStandIn.payNextBillingFlow(token)
        // The second purchase waits until top-up is enabled again after the first one.
        idleUntil { activity.findViewById<Button>(R.id.button_top_up_credits).isEnabled }
        topUp()
        awaitToast("Your purchase could not be validated.")
        assertTrue("not consumed", PlayStoreStandIn.isOwned(token))
        assertEquals(1000, backend.credits(email))
        awaitCredits(1000)
    }

    @Test
    fun logInRefreshesTheBalanceFromTheServer() {
        val other = newEmail()
        CognitoUserPool.adminCreateUser(other, PASSWORD)
        backend.grantCredits(other, 7)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.button_login)
        login.type(R.id.edit_text_email_address, other)
        login.type(R.id.edit_text_password, PASSWORD)
        login.click(R.id.button_login)
        // balance is a flow, and first() reads its current value. The wait ends when the login has
        // replaced it with the other user's 7 credits from the server.
        val repository = PurchasesRepository.getInstance(app)
        idleUntil { runBlocking { repository.balance.first() } == 7 }
    }
}
