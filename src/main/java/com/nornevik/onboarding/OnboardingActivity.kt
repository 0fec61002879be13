/*
 * Builds a seven-page onboarding pager from string and drawable resources and lets the user go on
 * to CameraActivity. addToList fills three parallel lists, one entry per page, and the adapter is
 * built from them once all pages are added. A page-change callback shows the Get Started button
 * only on the last page, while Skip opens the camera at any point. Back steps one page back, or on
 * the first page sends the whole task to the background.
 */
package com.nornevik.onboarding

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.nornevik.CameraActivity
import com.nornevik.R
import com.nornevik.databinding.ActivityOnboardingBinding

class OnboardingActivity : AppCompatActivity() {

    private lateinit var binding : ActivityOnboardingBinding

    /**
     * Index i in each of these lists describes page i, so they must stay the same length and be
     * complete before the adapter is built.
     */
    private val headerList = ArrayList<String>()
    private val contentList = ArrayList<String>()
    /**
     * Nullable so that a page can have no image; the third page passes null.
     */
    private val imageList = ArrayList<Int?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Remove the status bar background
        window.statusBarColor = Color.TRANSPARENT

        // Call order sets page order: these seven calls give pages 0 to 6, so page 6 is the last.
        addToList(R.string.onboarding_how_to_use_header, R.string.onboarding_how_to_use_content, R.drawable.hand_holding)
        addToList(R.string.onboarding_viewing_angle_header, R.string.onboarding_viewing_angle_content, R.drawable.road_top)
        addToList(R.string.onboarding_capture_credits_header, R.string.onboarding_capture_credits_content, null)
        addToList(R.string.onboarding_pro_mode_header, R.string.onboarding_pro_mode_content, R.drawable.example_report)
        addToList(R.string.onboarding_basic_mode_header, R.string.onboarding_basic_mode_content, R.drawable.captures_screenshot)
        addToList(R.string.onboarding_tip_header, R.string.onboarding_tip_content, R.drawable.warning_triangle)
        addToList(R.string.onboarding_summary_reports_header, R.string.onboarding_summary_reports_content, R.drawable.summary_example)

        // Built only after every page is added, because the adapter takes its page count from the
        // header list.
        val adapter = ViewPagerAdapter(headerList, contentList, imageList)
        binding.viewPager.adapter = adapter

        val indicator = binding.indicator
        indicator.setViewPager(binding.viewPager)

        binding.getStartedButton.setOnClickListener { startCameraActivity() }

        // The last page is itemCount - 1, here 6: Get Started is visible there and GONE on pages 0
        // to 5.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == adapter.itemCount - 1)
                    binding.getStartedButton.visibility = View.VISIBLE
                else
                    binding.getStartedButton.visibility = View.GONE

                super.onPageSelected(position)
            }
        })

        binding.skipButton.setOnClickListener { startCameraActivity() }


    }

    /**
     * On page 0 the task moves to the background rather than leaving this screen; on any other
     * page the pager steps back one page, so page 3 goes to 2.
     */
    override fun onBackPressed() {
       if(this.binding.viewPager.currentItem == 0)
           this.moveTaskToBack(true)
        else
            this.binding.viewPager.currentItem = this.binding.viewPager.currentItem - 1
    }

    /**
     * This activity is not finished here, so onboarding stays on the back stack under the camera
     * screen.
     */
    private fun startCameraActivity(){
        val myIntent = Intent(applicationContext, CameraActivity::class.java)
        startActivity(myIntent)
    }

    /**
     * Resolves both string ids at once and adds to all three lists, so each call adds exactly one
     * page.
     */
    private fun addToList(headerId : Int, contentId : Int, imageId : Int?){
        headerList.add(resources.getString(headerId))
        contentList.add(resources.getString(contentId))
        imageList.add(imageId)
    }
}
