package com.nornevik.uielements

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Animates a trailing ellipsis by reposting a runnable on the main looper every half second until
 * the text is set again. The animation pauses while the view is detached from its window.
 */
class AnimatedEllipsisTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val animationRateSeconds = .5
    private val maxDots = 3

    private var isRunning = false
    private var numDots = 0
    private var baseText: CharSequence = text
    private val backgroundHandler = Handler(Looper.getMainLooper())

    private lateinit var updateText: Runnable

    init {
        updateText = Runnable {
            // Cycles through 0..maxDots, so with maxDots of 3 the text shows 0, 1, 2, 3 dots and
            // then starts over.
            numDots = (numDots + 1) % (maxDots + 1)
            val dots = ".".repeat(numDots)
            // Calls TextView's own setText so the animation does not reset baseText or cancel itself
            // through the overloads below.
            super.setText(baseText.toString() + dots, BufferType.NORMAL)
            backgroundHandler.postDelayed(updateText, (animationRateSeconds * 1000).toLong())
        }
    }

    fun setText(text: CharSequence, animateEllipsis: Boolean = false) {
        super.setText(text)
        baseText = text

        // Cancels any pending tick first, so repeated calls never stack several animation loops.
        backgroundHandler.removeCallbacks(updateText)
        isRunning = animateEllipsis
        if (animateEllipsis) {
            updateText.run()
        }
    }

    // Any other setText, such as the one-argument form, stops the animation. TextView's constructor
    // also comes here, before isRunning is set.
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        if (isRunning) {
            backgroundHandler.removeCallbacks(updateText)
            isRunning = false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isRunning) {
            setText(baseText, true)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        backgroundHandler.removeCallbacks(updateText)
    }
}
