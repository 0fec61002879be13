/*
 * Collects an email and password, checks them locally, and registers the account through Amplify
 * Auth, using the cleaned email as both username and email attribute. Network state comes from the
 * activity-scoped LoginViewModel, is cached in hasConnection, and is checked first in onSignUp. On
 * success the credentials go into the shared UserViewModel and the fragment navigates to
 * verification. On failure a dialog matched to the error type is shown, the password is cleared
 * and the buttons are re-enabled.
 */
package com.nornevik.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.nornevik.CameraActivity
import com.nornevik.R
import com.nornevik.databinding.FragmentSignUpBinding
import com.nornevik.model.User
import com.nornevik.model.UserViewModel
import com.nornevik.util.Dialogs
import com.nornevik.util.Utilities

class SignUpFragment : Fragment() {

    private var _binding: FragmentSignUpBinding? = null

    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!

    private val navController by lazy { findNavController() }

    private val viewModel: UserViewModel by activityViewModels()

    private val loginViewModel: LoginViewModel by activityViewModels()

    /**
     * Starts false, so sign-up shows the no-connection dialog until hasNetwork has delivered a
     * value.
     */
    private var hasConnection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with enabled set to false, so default back handling applies while it stays
        // disabled.
        requireActivity().onBackPressedDispatcher.addCallback(this, false) {
            requireActivity().moveTaskToBack(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        loginViewModel.hasNetwork.observe(viewLifecycleOwner) { hasNetwork ->
            hasConnection = hasNetwork
        }

        _binding = FragmentSignUpBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // An existing session opens CameraActivity, but the click listeners below are still
        // attached.
        if (AWSMobileClient.getInstance().isSignedIn()) {
            startActivity(Intent(requireActivity(), CameraActivity::class.java))
        }

        super.onViewCreated(view, savedInstanceState)
        binding.buttonSignUp.setOnClickListener { onSignUp() }
        binding.buttonLogin.setOnClickListener { onLogIn() }
    }

    private fun onSignUp() {

        if (!hasConnection) {
            activity?.let {
                Dialogs.showNoConnectionDialog(it)
            }
            return
        }

        val emailAddress = Utilities.cleanUpEmailAddress(binding.editTextEmailAddress.text.toString())
        val password = binding.editTextPassword.text.toString()
        // Email is checked before password, so if both are invalid only the email dialog appears.
        if (Utilities.emailIsValid(emailAddress).not()) {
            activity?.let {
                Dialogs.showInvalidEmailDialog(it)
            }
        } else if (Utilities.passwordIsValid(password).not()) {
            activity?.let {
                Dialogs.showWeakPasswordDialog(it)
            }
        } else {
            // Buttons stay disabled while the request is pending, which blocks a second
            // submission. Only the error callback re-enables them.
            disableUI()
            Amplify.Auth.signUp(
                emailAddress,
                password,
                AuthSignUpOptions.builder().userAttribute(AuthUserAttributeKey.email(), emailAddress).build(),
                { result ->
                    Log.i("AuthQuickStart", "Result: $result")
                    // Skipped when the fragment is detached by the time sign-up returns, so no
                    // navigation happens from a dead fragment. Navigation runs on the main thread.
                    activity?.let {
                        // Dialog, user record and navigation run together on the UI thread, in
                        // this order.
                        it.runOnUiThread {
                            Dialogs.showSendCodeSuccessDialog(it, emailAddress)
                            // The password is kept with the email in the activity-scoped
                            // UserViewModel, where other fragments can read it.
                            viewModel.setUser(User(emailAddress, password))
                            navController.navigate(R.id.action_signUpFragment_to_verifyFragment)
                        }
                    }
                },
                { error ->
                    activity?.let {
                        // Any other error type shows no dialog, but the password is still cleared
                        // and the buttons are re-enabled.
                        if (error is AuthException.InvalidPasswordException) {
                            Dialogs.showWeakPasswordDialog(it)
                        } else if (error is AuthException.UsernameExistsException) {
                            Dialogs.showEmailAlreadyRegisteredDialog(it)
                        } else if (error.cause is NotAuthorizedException) {
                            Dialogs.showNotAuthorizedDialog(it)
                        }
                    }
                    resetUI()
                    enableUI()
                    Log.e("AuthQuickStart", "Sign up failed", error)
                }
            )
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It does nothing if the fragment
     * is detached.
     */
    private fun disableUI() {
        activity?.let {
            it.runOnUiThread {
                binding.buttonSignUp.isEnabled = false
                binding.buttonLogin.isEnabled = false
                binding.buttonSignUp.text = getString(R.string.signing_up)
            }
        }
    }

    /**
     * Reverses disableUI, including restoring the sign-up button label.
     */
    private fun enableUI() {
        activity?.let {
            it.runOnUiThread {
                binding.buttonLogin.isEnabled = true
                binding.buttonSignUp.isEnabled = true
                binding.buttonSignUp.text = getString(R.string.sign_up)
            }
        }
    }

    /**
     * Clears only the password, so the email remains for a retry.
     */
    private fun resetUI() {
        activity?.runOnUiThread {
            binding.editTextPassword.text.clear()
        }
    }

    private fun onLogIn() {
        navController.navigate(R.id.action_signUpFragment_to_loginFragment)
    }
}
