/*
 * Runs the email and password login screen. A tap is refused while the cached connectivity flag is
 * false; otherwise the input is cleaned, the buttons are locked and the credentials go to Amplify
 * Auth. Amplify callbacks are moved onto the UI thread before they navigate, show dialogs or
 * unlock the buttons. A completed sign-in goes to the shared onSignInComplete. A required new
 * password or an unconfirmed account each route to their own screen.
 */
package com.nornevik.login

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.step.AuthSignInStep
import com.amplifyframework.core.Amplify
import com.nornevik.R
import com.nornevik.databinding.FragmentLoginBinding
import com.nornevik.model.User
import com.nornevik.model.UserViewModel
import com.nornevik.onboarding.OnboardingActivity
import com.nornevik.purchases.PurchaseViewModel
import com.nornevik.util.Dialogs
import com.nornevik.util.Utilities

class LoginFragment : Fragment() {
    private var _binding: FragmentLoginBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; code that can run after that reads
     * _binding instead.
     */
    private val binding get() = _binding!!
    private val navController by lazy { findNavController() }
    private val purchasesViewModel: PurchaseViewModel by activityViewModels()
    private val userViewModel: UserViewModel by activityViewModels()
    private val loginViewModel: LoginViewModel by activityViewModels()
    /**
     * Copied from hasNetwork and false until the LiveData first delivers, so a tap before then
     * shows the no-connection dialog.
     */
    private var hasConnection = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Observing with viewLifecycleOwner ends the subscription at onDestroyView and starts a
        // new one with each new view.
        loginViewModel.hasNetwork.observe(viewLifecycleOwner) { hasConnection = it }
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonLogin.setOnClickListener {
            onLogin()
        }

        binding.buttonSignUp.setOnClickListener {
            onSignUp()
        }

        binding.buttonForgotPassword.setOnClickListener {
            onForgotPassword()
        }
    }

    private fun onLogin() {
        if (!this.hasConnection) {
            activity?.let { Dialogs.showNoConnectionDialog(it) }
            return
        }

        val email = Utilities.cleanUpEmailAddress(binding.editTextEmailAddress.text.toString())
        // Leading and trailing spaces are stripped from the password before it is sent.
        val password = binding.editTextPassword.text.toString().trim()

        // Locks the buttons against a second parallel sign-in; the failure branches below call
        // enableUI, while branches that navigate leave them locked.
        disableUI()

        // Sign in with Amplify Auth
        Amplify.Auth.signIn(email,
            password, { result ->
                if(result.isSignInComplete){
                    Log.i("LoginFragment", "Sign in succeeded.")
                    // Called directly on the Amplify callback thread; this branch does not go
                    // through runOnUiThread.
                    onSignInComplete(purchasesViewModel)
                }else {
                    requireActivity().runOnUiThread {
                        // The new-password step is the only incomplete step given its own screen;
                        // any other next step is reported as a failed login.
                        if (result.nextStep.signInStep == AuthSignInStep.CONFIRM_SIGN_IN_WITH_NEW_PASSWORD) {
                            navController.navigate(R.id.action_loginFragment_to_forceNewPasswordFragment)
                        } else {
                            activity?.let { Dialogs.showLoginFailedDialog(it) }
                            enableUI()
                            Log.i("LoginFragment", "Sign in not complete.")
                        }
                    }
                }

            },
            { error ->
                activity?.let {
                    // If the fragment is no longer attached to an activity, the error is dropped
                    // without a dialog or UI change.
                    it.runOnUiThread {
                        if (error is AuthException.UserNotConfirmedException) {
                            // Both callbacks are empty, so the dialog below is shown without
                            // waiting for the resend's outcome.
                            Amplify.Auth.resendSignUpCode(email,
                                { },
                                { })

                            Dialogs.showSendCodeSuccessDialog(it, email)
                            //Pass email and password to user view model
                            userViewModel.setUser(User(email, password))
                            // The verify screen can read the credentials from the activity-scoped
                            // UserViewModel set just above.
                            navController.navigate(R.id.action_loginFragment_to_verifyFragment)
                            Log.e("AuthQuickstart", "User not confirmed")
                        } else {
                            Dialogs.showLoginFailedDialog(it)
                            enableUI()
                        }
                    }
                }
            })
    }

    private fun disableUI() {
        // Posted to the UI thread so these can be called from Amplify callbacks as well as click
        // handlers; once the view is gone there is nothing to change.
        requireActivity().runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.buttonLogin.isEnabled = false
            binding.buttonLogin.text = getString(R.string.logging_in)
            binding.buttonSignUp.isEnabled = false
            binding.buttonForgotPassword.isEnabled = false
        }
    }

    private fun enableUI() {
        requireActivity().runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.buttonLogin.isEnabled = true
            // Restores the label that disableUI replaced with the logging-in text.
            binding.buttonLogin.text = getString(R.string.login)
            binding.buttonSignUp.isEnabled = true
            binding.buttonForgotPassword.isEnabled = true
        }
    }

    private fun onSignUp() {
        navController.navigate(R.id.action_loginFragment_to_signUpFragment)
    }

    private fun onForgotPassword() {
        navController.navigate(R.id.action_loginFragment_to_forgotPasswordFragment)
    }

}

/**
 * What follows every completed sign-in (log-in, verification, forced new password): the username
 * is kept, the cached credits are reset and refreshed, and onboarding opens.
 */
internal fun Fragment.onSignInComplete(purchasesViewModel: PurchaseViewModel) {
    val prefs = requireActivity().getSharedPreferences(
        "prefs",
        Context.MODE_PRIVATE
    )
    val editor = prefs.edit()
    // If Amplify has no current user, a null username is stored.
    editor.putString(getString(R.string.pref_username), Amplify.Auth.currentUser?.username)
    // Marks credits invalid and zeroes them, so cached values are not read as current until
    // updateCredits refreshes them.
    editor.putBoolean(getString(R.string.pref_credits_valid), false)
    editor.putInt(getString(R.string.pref_credits), 0)
    // apply updates the in-memory preferences at once and writes to disk in the background.
    editor.apply()

    // Refresh credits
    purchasesViewModel.updateCredits()

    // Onboarding starts on top of the current activity; nothing here finishes it.
    startActivity(Intent(requireActivity(), OnboardingActivity::class.java))
}
