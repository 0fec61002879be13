/*
 * Shows recorded captures in a RecyclerView, one row per capture, with its date, place, thumbnail
 * and either a status line or the speed result. The host passes in the whole list and the network
 * flag through the two setters, and each call replaces that state and redraws every row without
 * computing a diff. Binding first resets a row to the status layout with report, retry and advice
 * hidden, then shows parts again according to the capture's state. Row buttons look up the capture
 * at click time and pass it to the listener, while the advice popup, options menu and video
 * playback are handled inside the row.
 */
package com.nornevik

import android.app.Dialog
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.nornevik.databinding.CapturesListItemBinding
import com.nornevik.model.Capture
import com.nornevik.model.CaptureState
import com.nornevik.uielements.AnimatedEllipsisTextView

import java.text.SimpleDateFormat
import java.util.Date

class CaptureListAdapter(
    private var listener: OnItemClickListener
) : RecyclerView.Adapter<CaptureListAdapter.ViewHolder>() {

    /**
     * This adapter only replaces this list as a whole, through setCaptures, and never changes it
     * in place; getItemCount and the click handlers both read it.
     */
    private var captures: List<Capture> = ArrayList()
    /**
     * Starts true. While false, the in-flight states show the waiting-for-network text, and the
     * report button shows a toast instead of calling the listener.
     */
    private var hasConnection = true

    /**
     * Keeps the given list reference, not a copy, and rebinds every row; an empty list leaves the
     * view with no rows.
     */
    fun setCaptures(captures: List<Capture>) {
        this.captures = captures
        notifyDataSetChanged()
    }

    /**
     * Every row is rebound, because the status text of the in-flight states depends on this flag.
     */
    fun setHasNetworkConnection(hasConnection: Boolean) {
        this.hasConnection = hasConnection
        notifyDataSetChanged()
    }

    /**
     * Callbacks for the row actions; each receives the capture bound to the tapped row when it is
     * tapped.
     */
    interface OnItemClickListener {
        fun onDownloadReport(capture: Capture)
        fun onRetryUpload(capture: Capture)
        fun onDelete(capture: Capture)
    }

    /**
     * Holds the views of one row and wires their click handlers once, at creation. It is inner so
     * that the handlers read the adapter's current list, flag and listener.
     */
    inner class ViewHolder(binding: CapturesListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val getReportButton: Button = binding.buttonGetReport
        val showAdviceButton: ImageButton = binding.buttonAdvice
        val thumbnailView: ImageView = binding.imgThumbnail
        val dateTimeText: TextView = binding.textDateTime
        val roadNameText: TextView = binding.textRoadName
        val speedEstimateText: TextView = binding.textEstimatedSpeed
        val speedLimitText: TextView = binding.textSpeedLimit
        val estOrAccText: TextView = binding.textEstOrAcc
        val resultsView: LinearLayout = binding.layoutMain
        val statusText: AnimatedEllipsisTextView = binding.textStatus
        val statusLayout: LinearLayout = binding.layoutStatus
        val retryButton: Button = binding.buttonRetry
        private val playButton: ImageView = binding.imgPlayButton
        val proModeIndicator: TextView = binding.textProMode
        private val menuButton: ImageButton = binding.buttonMore

        init {
            getReportButton.setOnClickListener {
                if (hasConnection) {
                    // The click handlers read the captures list by bindingAdapterPosition at click
                    // time, so they act on whatever capture is bound to that row now; while the list
                    // is being updated the row has no position and the click is ignored.
                    captures.getOrNull(bindingAdapterPosition)?.let { listener.onDownloadReport(it) }
                }
                else {
                    // Offline taps never reach the listener.
                    Toast.makeText(getReportButton.context, "Can't download report: No internet connection.", Toast.LENGTH_SHORT).show()
                }
            }
            // Starts disabled. onBindViewHolder enables it only for a completed pro-mode
            // measurement that is over its limit.
            getReportButton.isEnabled = false
            showAdviceButton.setOnClickListener {
                showAdvicePopupMenu(it)
            }
            retryButton.setOnClickListener {
                captures.getOrNull(bindingAdapterPosition)?.let { listener.onRetryUpload(it) }
            }
            menuButton.setOnClickListener {
                showPopupOptionsMenu(it)
            }
            playButton.setOnClickListener {
                playVideo(it)
            }
        }

        /**
         * Shows the capture's raw failureMode text in a focusable popup anchored below the advice
         * button. Does nothing if the row currently has no adapter position.
         */
        private fun showAdvicePopupMenu(view: View) {
            val capture = captures.getOrNull(bindingAdapterPosition) ?: return
            val popupMenu = PopupWindow(view.context)
            popupMenu.isFocusable = true
            val layout = LayoutInflater.from(view.context).inflate(R.layout.layout_popup_advice, null)
            layout.findViewById<TextView>(R.id.text_advice).text = capture.failureMode
            popupMenu.contentView = layout
            popupMenu.showAsDropDown(view)
        }

        /**
         * Options menu anchored on the more button. Only the delete item has an action, and every
         * item click returns true, so it is reported as handled.
         */
        private fun showPopupOptionsMenu(view: View) {
            val popupMenu = PopupMenu(view.context, menuButton)
            popupMenu.inflate(R.menu.capture_list_item_menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.delete -> {
                        captures.getOrNull(bindingAdapterPosition)?.let { listener.onDelete(it) }
                    }
                }
                true
            }
            popupMenu.show()
        }

        /**
         * Opens a titleless dialog that plays the capture's video. The path joins the directory,
         * the file name and the extension with no dot added, so the extension must carry its own
         * dot: "/videos" + "/" + "abc" + ".mp4" gives /videos/abc.mp4. The dialog is built before
         * the position check, so a row with no position leaves it unshown.
         */
        private fun playVideo(view: View) {
            val dialog = Dialog(itemView.context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_popup_video)
            val videoView = dialog.findViewById<VideoView>(R.id.videoView)
            val capture = captures.getOrNull(bindingAdapterPosition) ?: return
            val videoSrc = Uri.parse(
                Globals.videoFileDirectory + "/" + capture.videoFilename + capture.extension
            )
            // Looping is turned on once the player is prepared, so the clip repeats.
            videoView.setOnPreparedListener { mp -> mp.isLooping = true }
            videoView.setVideoURI(videoSrc)
            videoView.start()
            dialog.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CapturesListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val capture = captures[position]
        val context = holder.itemView.context

        // The report button visibility set here does not last: it is hidden again below and shown
        // only in the completed case.
        if (!capture.proMode) {
            holder.proModeIndicator.visibility = View.INVISIBLE
            holder.getReportButton.visibility = View.INVISIBLE
        }
        else {
            holder.proModeIndicator.visibility = View.VISIBLE
            holder.getReportButton.visibility = View.VISIBLE
        }

        // With no timestamp the text is cleared, so a recycled row does not show the previous
        // capture's date.
        if (capture.unixTimestamp != null) {
            // The timestamp is in seconds, so it is multiplied by 1000 for Date: 1700000000
            // becomes 1700000000000 ms. It is formatted in the device's default locale and time
            // zone.
            val formatter = SimpleDateFormat("dd MMM yyyy HH:mm")
            holder.dateTimeText.text = formatter.format(Date(capture.unixTimestamp * 1000))
        }
        else {
            holder.dateTimeText.text = ""
        }
        // With a post code, road and post code are combined through the location_placeholder
        // string. Without a road name, the line is removed from the layout with GONE.
        if (capture.roadName != null) {
            holder.roadNameText.visibility = View.VISIBLE
            if (capture.postCode != null) {
                holder.roadNameText.text = context.getString(
                    R.string.location_placeholder,
                    capture.roadName, capture.postCode
                )
            }
            else {
                holder.roadNameText.text = capture.roadName
            }
        }
        else {
            holder.roadNameText.visibility = View.GONE
        }
        if (capture.thumbnailFilename != null) {
            holder.thumbnailView.visibility = View.VISIBLE
            // The thumbnail is read from the app's external cache directory on the binding thread.
            // If the file cannot be decoded, decodeFile returns null and the image is cleared.
            val thumbnailPath = context.externalCacheDir.toString() + "/" + capture.thumbnailFilename
            holder.thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath))
        }
        else {
            holder.thumbnailView.visibility = View.INVISIBLE
        }

        // Every state-dependent view is reset to the default status layout, because rows are
        // recycled and each branch below only turns on what its own state needs.
        holder.getReportButton.isEnabled = false
        holder.getReportButton.visibility = View.INVISIBLE
        holder.retryButton.visibility = View.GONE
        holder.statusLayout.visibility = View.VISIBLE
        holder.resultsView.visibility = View.INVISIBLE
        holder.showAdviceButton.visibility = View.GONE

        // The state is stored as a string and converted to the enum by name. A string that matches
        // no constant makes enumValueOf throw IllegalArgumentException.
        when (enumValueOf<CaptureState>(capture.state)) {
            // The four in-flight states pass true as setText's second argument only when
            // connected. Offline, they all show the same waiting-for-network text with false.
            CaptureState.PREPARING -> {
                if (hasConnection) {
                    holder.statusText.setText(context.getString(R.string.preparing), true)
                }
                else {
                    holder.statusText.setText(context.getString(R.string.waiting_for_network), false)
                }
            }
            CaptureState.WAITING_TO_UPLOAD -> {
                if (hasConnection) {
                    holder.statusText.setText(context.getString(R.string.waiting_to_upload), true)
                }
                else {
                    holder.statusText.setText(context.getString(R.string.waiting_for_network), false)
                }
            }
            CaptureState.UPLOAD_IN_PROGRESS -> {
                if (hasConnection) {
                    holder.statusText.setText(context.getString(R.string.uploading), true)
                }
                else {
                    holder.statusText.setText(context.getString(R.string.waiting_for_network), false)
                }
            }
            CaptureState.UPLOADED -> {
                if (hasConnection) {
                    holder.statusText.setText(context.getString(R.string.analysing_video), true)
                }
                else {
                    holder.statusText.setText(context.getString(R.string.waiting_for_network), false)
                }
            }
            // A failureMode containing "Camera" is reported as camera movement, and any other or
            // null mode uses the default reason. This is the only state that shows the advice
            // button.
            CaptureState.ANALYSIS_FAILED -> {
                holder.showAdviceButton.visibility = View.VISIBLE
                var failreason = context.getString(R.string.default_fail_string)
                if (capture.failureMode != null && capture.failureMode!!.contains("Camera")) {
                    failreason = context.getString(R.string.camera_movement)
                }
                holder.statusText.setText(context.getString(R.string.failed_template, failreason), false)
            }
            CaptureState.PROCESSING_ERROR -> {
                // The reason is the literal "Unknown", placed into the failed template.
                holder.statusText.setText(context.getString(R.string.failed_template, "Unknown"), false)
            }
            CaptureState.NOT_ENOUGH_CREDITS -> {
                // This is the only state that shows the retry button, which sends the capture to
                // onRetryUpload.
                holder.retryButton.visibility = View.VISIBLE
                holder.statusText.setText(context.getString(R.string.not_enough_credits), false)
            }
            CaptureState.ANALYSIS_COMPLETE -> {
                // Swaps the status line for the results view.
                holder.resultsView.visibility = View.VISIBLE
                holder.statusLayout.visibility = View.INVISIBLE
                holder.speedEstimateText.text = context.getString(
                    R.string.speed_template, capture.speedEstimate, capture.units)
                // The estimate is force-unwrapped here, so a completed capture must carry one; an
                // unknown speed limit counts as not over it.
                var overSpeedLimit = capture.speedLimit != null && capture.speedEstimate!! > capture.speedLimit!!
                // The report is offered only for pro mode, over the limit, and a measurement
                // rather than an estimate. For example, 58 against a limit of 50 with isEstimate
                // false enables it; the same with isEstimate true does not. isEstimate must be
                // non-null here.
                if (capture.proMode && overSpeedLimit && !capture.isEstimate!!) {
                    holder.getReportButton.visibility = View.VISIBLE
                    holder.getReportButton.isEnabled = true
                }
                if (capture.isEstimate!!) {
                    holder.estOrAccText.text = context.getString(R.string.estimate)
                }
                else {
                    holder.estOrAccText.text = context.getString(R.string.measurement)
                }
                if (capture.speedLimit != null) {
                    // toInt drops any fractional part of the limit before it is displayed.
                    holder.speedLimitText.text = context.getString(R.string.speed_limit_template,
                        capture.speedLimit!!.toInt(), capture.units)
                    // An estimate equal to the limit is not over it, so it is shown green too.
                    when {
                        (capture.speedEstimate!! - capture.speedLimit!!) > 0 -> {
                            // speed estimate is higher
                            holder.speedEstimateText.setTextColor(context.getColor(R.color.red))
                        }
                        else -> {
                            // speed limit is higher or equal
                            holder.speedEstimateText.setTextColor(context.getColor(R.color.green))
                        }
                    }
                }
                else {
                    // Cleared so that a recycled row does not keep an earlier capture's limit.
                    holder.speedLimitText.text = ""
                }
            }
            else -> {}
        }
    }

    /**
     * Zero until setCaptures is first called, because the list starts empty.
     */
    override fun getItemCount(): Int {
        return captures.size
    }
}
