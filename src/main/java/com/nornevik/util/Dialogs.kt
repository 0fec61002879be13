/*
 * Each function builds a one-button AlertDialog on the given activity, with its title and message
 * taken from string resources, and shows it. Building and showing both happen inside
 * runOnUiThread, so the functions can be called from any thread. The OK button is given no
 * listener, so tapping it only dismisses the dialog.
 */
package com.nornevik.util

import android.app.Activity
import android.app.AlertDialog
import com.nornevik.R

/**
 * Utilities used to show different error dialogs.
 */
object Dialogs {
     fun showVerificationFailedDialog(activity: Activity) {
        // runOnUiThread runs the block at once when the caller is already on the UI thread;
        // otherwise it posts the block to run later, so this function may return before the dialog
        // appears.
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.verification_failed)
            builder.setMessage(R.string.verification_failed_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    /**
     * The email is shown to the user inside the dialog message.
     */
    fun showSendCodeSuccessDialog(activity: Activity, email: String) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.confirmation_code_sent)
            // The email is passed as the format argument of confirmation_code_advice and fills
            // that resource's placeholder.
            val advice = activity.getString(R.string.confirmation_code_advice, email)
            builder.setMessage(advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showSendCodeFailedDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.resend_failed)
            builder.setMessage(R.string.resend_failed_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showWeakPasswordDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.weak_password)
            builder.setMessage(R.string.password_policy)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showEmailAlreadyRegisteredDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.sign_up_failed)
            builder.setMessage(R.string.email_already_registered_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showLoginFailedDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.login_failed)
            builder.setMessage(R.string.login_failed_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showInvalidEmailDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.invalid_email)
            builder.setMessage(R.string.invalid_email_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    /**
     * Uses the same sign_up_failed title as showEmailAlreadyRegisteredDialog; only the message
     * tells the two dialogs apart.
     */
    fun showNotAuthorizedDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.sign_up_failed)
            builder.setMessage(R.string.not_authorized_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showNoLocationPermissions(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.no_location_permissions)
            builder.setMessage(R.string.location_permissions_advice)

            val alert = builder.create()
            alert.show()
        }
    }


    fun showNoConnectionDialog(activity: Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.OK, null)
            builder.setTitle(R.string.no_network_connection)
            builder.setMessage(R.string.no_network_connection)

            val alert = builder.create()
            alert.show()
        }
    }
}
