/*
 * Handles the last step of a password reset: the user enters a new password and an emailed code,
 * and Amplify Auth confirms them before the app returns to the login screen. The view binding
 * exists only between onCreateView and onDestroyView. Helpers called from Amplify callbacks post
 * to the UI thread and read _binding null-safely, so they do nothing once the view is gone. The
 * password is checked locally before any network call. Resending the code uses the email held by
 * the activity-scoped UserViewModel.
 */
package com.nornevik.login

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Amplify
import com.nornevik.R
import com.nornevik.databinding.FragmentNewPasswordBinding
import com.nornevik.model.UserViewModel
import com.nornevik.util.Dialogs
import com.nornevik.util.Utilities

class NewPasswordFragment : Fragment() {

    private var _binding: FragmentNewPasswordBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; any other access throws.
     */
    private val binding get() = _binding!!

    private val navController: NavController by lazy {
        findNavController()
    }

    var password: String = ""

    /**
     * Scoped to the activity, so it holds the same user that earlier screens stored.
     */
    private val viewModel: UserViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentNewPasswordBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The confirm button starts disabled and stays so until the code watcher below sees at
        // least six characters.
        binding.buttonConfirm.isEnabled = false

        binding.buttonConfirm.setOnClickListener {

            onConfirm()

        }

        binding.buttonResend.setOnClickListener{

            onResend();

        }

        binding.codeView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Enable confirmation only while a full six-digit code is entered
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.buttonConfirm.isEnabled = binding.codeView.getText().length >= 6
            }

            override fun afterTextChanged(s: Editable?) {}
        })

    }

    private fun onConfirm() {

        password = binding.editTextPassword.text.toString()

        // A weak password only shows a dialog, and no request is sent.
        if (!Utilities.passwordIsValid(password)){

            activity?.let {
                Dialogs.showWeakPasswordDialog(it)
            }

        } else {

            // Disabling the button and relabelling it while the request is pending stops a second
            // confirmation from being sent.
            binding.buttonConfirm.isEnabled = false
            binding.buttonConfirm.text = getString(R.string.confirming)

            // Arguments are the new password, then the code, then success and error callbacks.
            Amplify.Auth.confirmResetPassword(
                binding.editTextPassword.text.toString(),
                binding.codeView.text.toString(),
                {
                    // The dialog and navigation run on the main thread, not the auth callback's.
                    requireActivity().runOnUiThread {
                        val alertDialog = AlertDialog.Builder(requireActivity())
                        alertDialog.setPositiveButton(R.string.OK, null)
                        alertDialog.setTitle(R.string.password_updated)
                        alertDialog.setMessage(R.string.password_updated_advice)
                        alertDialog.create().show()
                        // The dialog is shown before navigating away.
                        navController.navigate(R.id.action_newPasswordFragment_to_loginFragment)
                        Log.i("AuthQuickstart", "New password confirmed")
                    }
                },
                {
                    // On failure, resetUI clears the code, and the watcher then keeps the button
                    // disabled until a new six-digit code is typed.
                    activity?.let { Dialogs.showVerificationFailedDialog(it) }
                    resetUI()
                    Log.e("AuthQuickstart", it.toString())

                }
            )

        }

    }

    private fun onResend() {

        // Throws if the view model has no user or the user has no email.
        val email = viewModel.getUser()?.email!!

        // Confirmation is blocked while the code is being resent.
        disableUI()

        Amplify.Auth.resetPassword(
            email,
            {
                activity?.let { Dialogs.showSendCodeSuccessDialog(it, email) }
                // Re-enables the button through the UI thread, since this runs on the auth
                // callback.
                enableUI()
            },
            { error ->
                enableUI()
                activity?.let { showSendCodeError(it, error) }

                Log.e("AuthQuickstart", error.toString())
                
            }
        )

    }

    /**
     * Posted to the main thread and skipped when there is no activity or view.
     */
    private fun disableUI() {

        activity?.runOnUiThread {
            _binding?.buttonConfirm?.isEnabled = false
        }

    }

    /**
     * Same guards as disableUI. It enables the button without checking the code length.
     */
    private fun enableUI() {

        activity?.runOnUiThread {
            _binding?.buttonConfirm?.isEnabled = true
        }

    }

    private fun resetUI(){

        // Skipped entirely when the fragment has no activity or view; posted to the main thread, as
        // it is called from the auth callback.
        activity?.runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.codeView.text.clear()
            binding.buttonConfirm.text = getString(R.string.confirm)
            binding.buttonConfirm.isEnabled = false
        }

    }

}

/**
 * The dialog for a reset code that could not be sent; ForgotPasswordFragment shows the same.
 */
internal fun showSendCodeError(activity: Activity, error: AuthException) {
    // Both an invalid parameter and an unknown user show the invalid-email dialog. Every other
    // error shows the generic send-failure dialog.
    if (error is AuthException.InvalidParameterException){
        Dialogs.showInvalidEmailDialog(activity)
    } else if (error is AuthException.UserNotFoundException){
        Dialogs.showInvalidEmailDialog(activity)
    } else {
        Dialogs.showSendCodeFailedDialog(activity)
    }
}
