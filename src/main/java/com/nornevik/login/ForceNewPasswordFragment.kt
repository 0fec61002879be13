/*
 * Takes the new password that the sign-in flow demands and checks it locally with
 * Utilities.passwordIsValid before sending it through Amplify's confirmSignIn. A complete result
 * hands over to onSignInComplete with the activity-scoped PurchaseViewModel. An incomplete result
 * or an error shows the login-failed dialog and turns the confirm button back on, so the user can
 * try again.
 */
package com.nornevik.login

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.amplifyframework.core.Amplify
import com.nornevik.databinding.FragmentForceNewPasswordBinding
import com.nornevik.purchases.PurchaseViewModel
import com.nornevik.util.Dialogs
import com.nornevik.util.Utilities

/**
 * Finishes a sign-in that requires a new password, then goes on as after a log-in.
 */
class ForceNewPasswordFragment : Fragment() {
    private var _binding: FragmentForceNewPasswordBinding? = null
    /**
     * Non-null view of _binding. Reading it while _binding is null throws, so it is only used
     * while the view exists.
     */
    private val binding get() = _binding!!
    private val purchasesViewModel: PurchaseViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForceNewPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonConfirm.setOnClickListener { onConfirm() }
    }

    private fun onConfirm() {
        val password = binding.editTextPassword.text.toString()
        // A password that fails the local check never reaches Amplify, and the button stays
        // enabled.
        if (!Utilities.passwordIsValid(password)) {
            activity?.let { Dialogs.showWeakPasswordDialog(it) }
            return
        }
        // Disabled so a second tap cannot start another confirmSignIn while one is pending.
        // onFailed is the only place it is turned back on.
        binding.buttonConfirm.isEnabled = false
        Amplify.Auth.confirmSignIn(password,
            { result ->
                if (result.isSignInComplete) {
                    onSignInComplete(purchasesViewModel)
                } else {
                    onFailed()
                }
            },
            { error ->
                onFailed()
                Log.e("ForceNewPasswordFragment", "New password not accepted", error)
            })
    }

    private fun onFailed() {
        activity?.let {
            Dialogs.showLoginFailedDialog(it)
            // The button change is posted to the UI thread because this runs from the Amplify
            // callbacks. With no activity attached, neither the dialog nor the button change
            // happens.
            it.runOnUiThread { binding.buttonConfirm.isEnabled = true }
        }
    }
}
