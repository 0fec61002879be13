/*
 * Robolectric tests of OnboardingActivity's pager. They check the seven pages in order, the Get
 * Started button only on the last page, and that Get Started and Skip open CameraActivity. page()
 * jumps without animation and waits until the pager's inner RecyclerView has bound the page's
 * view. Back presses step the pager back one page at a time, and on the first page move the task
 * to the back.
 */
package com.nornevik

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.nornevik.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val freshProcess = FreshProcess()

    /**
     * Built when JUnit constructs the test instance, which happens once per test method.
     */
    private val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
    private val getStarted = activity.findViewById<View>(R.id.get_started_button)

    /**
     * ViewPager2 keeps its pages in a RecyclerView at child 0. Holders exist only after layout,
     * hence the wait.
     */
    private fun page(position: Int): View {
        pager.setCurrentItem(position, false)
        idleUntil { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position) != null }
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun sevenPagesInOrderWithGetStartedOnlyOnTheLast() {
        val headers = listOf(R.string.onboarding_how_to_use_header, R.string.onboarding_viewing_angle_header,
            R.string.onboarding_capture_credits_header, R.string.onboarding_pro_mode_header,
            R.string.onboarding_basic_mode_header, R.string.onboarding_tip_header, R.string.onboarding_summary_reports_header)
        assertEquals(headers.size, pager.adapter!!.itemCount)
        headers.forEachIndexed { position, header ->
            val page = page(position)
            assertEquals(activity.getString(header), page.findViewById<TextView>(R.id.header).text.toString())
            assertTrue(page.findViewById<TextView>(R.id.content).text.isNotEmpty())
            val picture = page.findViewById<ImageView>(R.id.image).drawable
            // The credits page at position 2 is the only page without a picture.
            if (position == 2) assertNull(picture) else assertNotNull(picture)
            assertEquals(position == headers.size - 1, getStarted.visibility == View.VISIBLE)
        }
        activity.click(R.id.get_started_button)
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun skipOpensTheCameraAndBackStepsBackThenLeaves() {
        activity.click(R.id.skip_button)
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // From page 2, two back presses reach page 0. Only a third press, on the first page, moves
        // the task to the back.
        page(2)
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
