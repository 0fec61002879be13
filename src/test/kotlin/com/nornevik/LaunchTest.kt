/*
 * Launches LoginActivity through ActivityScenario and checks that its first screen is sign-up: the
 * email field and a button labelled with the sign_up string are both visible.
 */
package com.nornevik

import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import com.nornevik.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val freshProcess = FreshProcess()

    @Test
    fun launcherShowsTheSignUpScreen() {
        ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val email = activity.findViewById<View>(R.id.edit_text_email_address)
                val signUp = activity.findViewById<android.widget.Button>(R.id.button_sign_up)
                assertTrue(email.isShown)
                assertTrue(signUp.isShown)
                assertEquals(activity.getString(R.string.sign_up), signUp.text.toString())
            }
        }
    }
}
