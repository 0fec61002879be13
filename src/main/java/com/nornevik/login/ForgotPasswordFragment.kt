/*
 * Asks Amplify to send a password-reset code to the address typed in, after passing it through
 * Utilities.cleanUpEmailAddress. On success it works on the UI thread: it stores a User made from
 * that address in the activity-scoped UserViewModel, shows a confirmation dialog and navigates to
 * the new-password screen. On failure it turns the send button back on and reports the error
 * through showSendCodeError.
 */
package com.nornevik.login

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.amplifyframework.core.Amplify
import com.nornevik.R
import com.nornevik.databinding.FragmentForgotPasswordBinding
import com.nornevik.model.User
import com.nornevik.model.UserViewModel
import com.nornevik.util.Dialogs
import com.nornevik.util.Utilities

/**
 * Sends a password reset code and keeps the user for NewPasswordFragment, which confirms the new
 * password and can resend the code.
 */
class ForgotPasswordFragment : Fragment() {
    private var _binding: FragmentForgotPasswordBinding? = null
    private val binding get() = _binding!!
    /**
     * Resolved lazily, so findNavController first runs inside the success callback, when the view
     * already exists.
     */
    private val navController by lazy { findNavController() }
    private val userViewModel: UserViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForgotPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonSendCode.setOnClickListener { onSendCode() }
    }

    private fun onSendCode() {
        val email = Utilities.cleanUpEmailAddress(binding.editTextEmailAddress.text.toString())
        // Blocks repeat requests while one is pending. Only the error path turns it back on,
        // because success leaves this screen.
        binding.buttonSendCode.isEnabled = false
        Amplify.Auth.resetPassword(email,
            {
                activity?.let {
                    it.runOnUiThread {
                        // The user is stored before navigating, so the next screen can read the
                        // address from the shared view model.
                        userViewModel.setUser(User(email))
                        Dialogs.showSendCodeSuccessDialog(it, email)
                        navController.navigate(R.id.action_forgotPasswordFragment_to_newPasswordFragment)
                    }
                }
            },
            { error ->
                activity?.let {
                    // Only the button is restored. The typed address stays, so the user can
                    // correct it and send again.
                    it.runOnUiThread { binding.buttonSendCode.isEnabled = true }
                    showSendCodeError(it, error)
                }
                Log.e("ForgotPasswordFragment", error.toString())
            })
    }
}
