/*
 * Confirms sign-up with the code typed in for the user held in the activity-scoped UserViewModel,
 * then signs that user in with the password stored there. The two calls are chained: signIn starts
 * only from confirmSignUp's success callback, and a complete sign-in goes on to onSignInComplete
 * with the PurchaseViewModel. A failed confirmation shows the verification dialog, and a failed or
 * incomplete sign-in shows the login dialog. Both then turn the confirm button back on through
 * enableUI.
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
import com.nornevik.databinding.FragmentVerifyBinding
import com.nornevik.model.UserViewModel
import com.nornevik.purchases.PurchaseViewModel
import com.nornevik.util.Dialogs

/**
 * Confirms the sign-up code of the user kept in UserViewModel, then signs in with the password
 * kept there and goes on as after a log-in.
 */
class VerifyFragment : Fragment() {
    private var _binding: FragmentVerifyBinding? = null
    private val binding get() = _binding!!
    private val userViewModel: UserViewModel by activityViewModels()
    private val purchasesViewModel: PurchaseViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVerifyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonConfirm.setOnClickListener { onConfirm() }
    }

    private fun onConfirm() {
        // With no user in the view model, the tap does nothing and the button stays enabled.
        val user = userViewModel.getUser() ?: return
        binding.buttonConfirm.isEnabled = false
        // The code is trimmed, so spaces typed or pasted around it are not sent.
        Amplify.Auth.confirmSignUp(user.email, binding.codeView.text.toString().trim(),
            {
                // orEmpty makes signIn always receive a String. With no stored password, the
                // attempt is made with an empty one.
                Amplify.Auth.signIn(user.email, user.password.orEmpty(),
                    { result ->
                        if (result.isSignInComplete) onSignInComplete(purchasesViewModel) else onSignInFailed()
                    },
                    { error ->
                        onSignInFailed()
                        Log.e("VerifyFragment", "Sign in failed", error)
                    })
            },
            { error ->
                activity?.let { Dialogs.showVerificationFailedDialog(it) }
                enableUI()
                Log.e("VerifyFragment", "Verification failed", error)
            })
    }

    /**
     * Used both when the sign-in result is incomplete and when signIn reports an error.
     */
    private fun onSignInFailed() {
        activity?.let { Dialogs.showLoginFailedDialog(it) }
        enableUI()
    }

    private fun enableUI() {
        // Posted to the UI thread because it is called from Amplify callbacks. It is skipped when
        // the fragment has no activity.
        activity?.runOnUiThread { binding.buttonConfirm.isEnabled = true }
    }
}
