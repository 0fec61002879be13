package com.nornevik.util

import android.app.Activity
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import java.util.Locale
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Miscellaneous helper utilities.
 */
object Utilities {
     fun emailIsValid(email: String): Boolean {
        val cleaned = cleanUpEmailAddress(email)

        // The address is lowercased and trimmed before matching, so surrounding spaces are
        // accepted.
        return cleaned.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(cleaned).matches()
    }


     fun passwordIsValid(password: String): Boolean {
        // Needs at least 8 characters with at least one digit, one uppercase and one lowercase
        // letter.
        if (password.length < 8) {
            return false
        }

        var has_digit = false
        var has_lower = false
        var has_upper = false

        for (c in password) {
            when {
                Character.isDigit(c) -> has_digit = true
                Character.isUpperCase(c) -> has_upper = true
                Character.isLowerCase(c) -> has_lower = true
            }
        }

        return has_lower && has_upper && has_digit
    }


     fun cleanUpEmailAddress(email: String): String {
        // Lowercased without locale rules, so the result does not depend on the device language.
        val lower = email.lowercase(Locale.ROOT)
        return lower.trim()
    }


     fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = activity.currentFocus
        // Without a focused view there is no window token, and nothing is hidden.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


    /**
     * Returns the angle in radians, from 0 to pi; with a zero-length vector the division is NaN.
     * Rounding can put the cosine of parallel vectors just past 1, so it is kept within -1..1.
     */
    fun angleBetween(a: FloatArray, b: FloatArray): Float {
        val valuesVector1: Float = sqrt(a.map { it * it }.sum())
        val valuesVector2: Float = sqrt(b.map { it * it }.sum())
        val zippedVector: List<Pair<Float, Float>> = a.zip(b)
        // Zip stops at the shorter array, and reduce throws if either array is empty.
        val valuesDot: Float = zippedVector.map { (x, y) -> x * y }.reduce { x, y -> x + y }
        return acos((valuesDot / (valuesVector1 * valuesVector2)).toDouble().coerceIn(-1.0, 1.0)).toFloat()
    }
}
