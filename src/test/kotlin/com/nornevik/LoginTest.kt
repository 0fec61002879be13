/*
 * Robolectric tests of sign-up, verification, login and password flows in LoginActivity, against a
 * user pool driven through CognitoUserPool's admin helpers. Those helpers create users, force a
 * new password and read issued confirmation codes. Each test starts the host, builds a fresh
 * activity and tracks navigation through destination(). Successful flows end in awaitOnboarding,
 * which checks that OnboardingActivity was started, that the client is signed in and that the
 * username was stored. The last test checks the email and password rules directly.
 */
package com.nornevik

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import androidx.navigation.findNavController
import androidx.test.core.app.ApplicationProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amplifyframework.auth.cognito.CognitoUserPool
import com.nornevik.login.LoginActivity
import com.nornevik.onboarding.OnboardingActivity
import com.nornevik.util.Utilities
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val freshProcess = FreshProcess()

    private lateinit var activity: LoginActivity

    @Before
    fun launch() {
        // The host is started before the activity is built; the returned backend is not needed
        // here.
        startHost(ApplicationProvider.getApplicationContext())
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    /**
     * peekNextStartedActivity waits without consuming the intent, and nextStartedActivity then
     * takes it. The stored username must equal the email exactly as given to this helper.
     */
    private fun awaitOnboarding(email: String) {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(AWSMobileClient.getInstance().isSignedIn())
        assertEquals(email, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("username", null))
    }

    /**
     * The first click moves from the sign-up screen, shown first, to the login screen. The second
     * click submits the typed credentials.
     */
    private fun logIn(email: String, password: String) {
        activity.click(R.id.button_login)
        activity.type(R.id.edit_text_email_address, email)
        activity.type(R.id.edit_text_password, password)
        activity.click(R.id.button_login)
    }

    @Test
    fun signUpThenVerify() {
        val email = newEmail()
        // Padded with spaces and upper-cased, yet awaitOnboarding expects the plain email stored,
        // so the app must trim and lower-case the address.
        activity.type(R.id.edit_text_email_address, " ${email.uppercase()} ")
        activity.type(R.id.edit_text_password, PASSWORD)
        activity.click(R.id.button_sign_up)
        awaitDialog(activity, R.string.confirmation_code_sent)
        idleUntil { destination() == R.id.verifyFragment }

        // A wrong code fails verification. Confirm must be enabled again before the real code from
        // the pool is typed.
        activity.type(R.id.code_view, "000000")
        activity.click(R.id.button_confirm)
        awaitDialog(activity, R.string.verification_failed)

        idleUntil { activity.findViewById<Button>(R.id.button_confirm).isEnabled }
        activity.type(R.id.code_view, CognitoUserPool.confirmationCode(email)!!)
        activity.click(R.id.button_confirm)
        awaitOnboarding(email)
    }

    @Test
    fun signUpRefusesInvalidEmailAndRegisteredEmail() {
        activity.type(R.id.edit_text_email_address, "not-an-email")
        activity.type(R.id.edit_text_password, PASSWORD)
        activity.click(R.id.button_sign_up)
        awaitDialog(activity, R.string.invalid_email)
        // The invalid address is refused before it reaches the pool, so no confirmation code
        // exists for it.
        assertNull(CognitoUserPool.confirmationCode("not-an-email"))

        val email = newEmail()
        // An already registered address makes sign-up fail, and the screen stays on sign-up.
        CognitoUserPool.adminCreateUser(email, PASSWORD)
        activity.type(R.id.edit_text_email_address, email)
        activity.type(R.id.edit_text_password, PASSWORD)
        activity.click(R.id.button_sign_up)
        awaitDialog(activity, R.string.sign_up_failed)
        idleUntil { activity.findViewById<Button>(R.id.button_sign_up).isEnabled }
        assertEquals(R.id.signUpFragment, destination())
    }

    @Test
    fun noConnectionShowsTheDialog() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A fresh activity is built after connectivity is switched off, so this one starts without
        // a network.
        val fresh = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fresh.type(R.id.edit_text_email_address, newEmail())
        fresh.type(R.id.edit_text_password, PASSWORD)
        fresh.click(R.id.button_sign_up)
        awaitDialog(fresh, R.string.no_network_connection)
    }

    @Test
    fun logIn() {
        val email = "ivy-${newEmail()}"
        CognitoUserPool.adminCreateUser(email, PASSWORD)
        // Typed in capitals on a phone set to Turkish: the address still matches.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            logIn(email.uppercase(Locale.ROOT), PASSWORD)
        } finally {
            Locale.setDefault(locale)
        }
        awaitOnboarding(email)
    }

    @Test
    fun logInFailures() {
        val email = newEmail()
        CognitoUserPool.adminCreateUser(email, PASSWORD)
        logIn(email, "Wrong0password")
        awaitDialog(activity, R.string.login_failed)
        idleUntil { activity.findViewById<Button>(R.id.button_login).isEnabled }
        assertTrue(activity.findViewById<Button>(R.id.button_forgot_password).isEnabled)
        assertFalse(AWSMobileClient.getInstance().isSignedIn())

        val unconfirmed = newEmail()
        // Signs up directly through Amplify, leaving the user unconfirmed. Logging in as that user
        // must lead to the verify screen.
        com.amplifyframework.core.Amplify.Auth.signUp(unconfirmed, PASSWORD,
            com.amplifyframework.auth.options.AuthSignUpOptions.builder().build(), {}, {})
        // A code exists once the pool has processed the sign-up.
        idleUntil { CognitoUserPool.confirmationCode(unconfirmed) != null }
        activity.type(R.id.edit_text_email_address, unconfirmed)
        activity.type(R.id.edit_text_password, PASSWORD)
        activity.click(R.id.button_login)
        idleUntil { destination() == R.id.verifyFragment }
    }

    @Test
    fun logInWithNewPasswordRequired() {
        val email = newEmail()
        CognitoUserPool.adminCreateUser(email, PASSWORD)
        // The user must choose a new password at first login. "weak" fails the rules, and
        // "New0password" passes them.
        CognitoUserPool.adminRequireNewPassword(email)
        logIn(email, PASSWORD)
        idleUntil { destination() == R.id.forceNewPasswordFragment }
        activity.type(R.id.edit_text_password, "weak")
        activity.click(R.id.button_confirm)
        awaitDialog(activity, R.string.weak_password)
        activity.type(R.id.edit_text_password, "New0password")
        activity.click(R.id.button_confirm)
        awaitOnboarding(email)
    }

    @Test
    fun forgotAndNewPassword() {
        val email = newEmail()
        CognitoUserPool.adminCreateUser(email, PASSWORD)
        activity.click(R.id.button_login)
        activity.click(R.id.button_forgot_password)
        activity.type(R.id.edit_text_email_address, email)
        activity.click(R.id.button_send_code)
        awaitDialog(activity, R.string.confirmation_code_sent)
        idleUntil { destination() == R.id.newPasswordFragment }

        val confirm = activity.findViewById<Button>(R.id.button_confirm)
        val code = CognitoUserPool.confirmationCode(email)!!
        // A code one character short keeps Confirm disabled.
        activity.type(R.id.code_view, code.take(5))
        assertFalse(confirm.isEnabled)
        activity.type(R.id.code_view, "000000")
        activity.type(R.id.edit_text_password, "New0password")
        activity.click(R.id.button_confirm)
        awaitDialog(activity, R.string.verification_failed)
        // After a failed code the field is cleared, and Confirm is disabled again.
        idleUntil { activity.findViewById<EditText>(R.id.code_view).text.isEmpty() }
        assertFalse(confirm.isEnabled)

        activity.type(R.id.code_view, code)
        assertTrue(confirm.isEnabled)
        activity.type(R.id.edit_text_password, "weak")
        activity.click(R.id.button_confirm)
        awaitDialog(activity, R.string.weak_password)

        activity.type(R.id.edit_text_password, "New0password")
        activity.click(R.id.button_confirm)
        awaitDialog(activity, R.string.password_updated)
        idleUntil { destination() == R.id.loginFragment }
        activity.type(R.id.edit_text_email_address, email)
        activity.type(R.id.edit_text_password, "New0password")
        activity.click(R.id.button_login)
        awaitOnboarding(email)
    }

    @Test
    fun emailAndPasswordRules() {
        // Surrounding spaces and mixed case are accepted, while "someone@" and blanks are not. A
        // password needs at least eight characters with an upper-case letter, a lower-case letter
        // and a digit: each rejected example lacks exactly one of these.
        assertTrue(Utilities.emailIsValid("  Someone@Example.COM "))
        assertFalse(Utilities.emailIsValid("someone@"))
        assertFalse(Utilities.emailIsValid("   "))
        assertTrue(Utilities.passwordIsValid("Abcdefg1"))
        assertFalse(Utilities.passwordIsValid("Abcdef1"))
        assertFalse(Utilities.passwordIsValid("abcdefg1"))
        assertFalse(Utilities.passwordIsValid("ABCDEFG1"))
        assertFalse(Utilities.passwordIsValid("Abcdefgh"))
    }
}
