package com.nornevik

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.nornevik.databinding.LocationSummaryListItemBinding
import com.nornevik.model.Capture
import com.nornevik.model.Location
import com.nornevik.model.LocationSummary

/**
 * Turns a user's captures into one row per location with speeding and total counts, and hands the
 * captures for a row to the listener when its report button is pressed.
 */
class LocationSummaryListAdapter(private var listener: LocationSummaryListListener) :
    RecyclerView.Adapter<LocationSummaryListAdapter.ViewHolder>() {

    /**
     * Kept alongside the summaries so the report button can gather the raw captures for a
     * location.
     */
    private var captures: List<Capture> = mutableListOf()
    private var locationSummaries: List<LocationSummary> = mutableListOf()
    private var hasConnection: Boolean = false

    // Called by LocationSummaryListFragment when the network state changes
    fun setHasNetworkConnection(hasConnection: Boolean) {
        // Rows are not redrawn here, but the click handler reads this flag at press time, so a
        // press always sees the latest state.
        this.hasConnection = hasConnection;
        notifyDataSetChanged();
    }

    // Called by LocationSummaryListFragment when the user's captures change
    fun setCaptures(captures: List<Capture>) {
        // Holds every capture passed in, including those with no speed estimate, so a report can
        // include them too.
        this.captures = captures
        // Group captures by location.
        this.locationSummaries = captures.groupBy { it.location }
            // Remove those with null speeds.
            .mapValues { (_, captures) ->
                captures.filter { it.speedEstimate != null }
            }
            .filter { (_, captures) ->
                captures.isNotEmpty()
            }
            .map { (location, captures) ->
                val total = captures.size
                // Only captures with a speed estimate reach this point. A capture with an unknown
                // speed limit, or exactly at the limit, is not counted as speeding.
                val speeding = captures
                    .filter { it.speedLimit != null && it.speedEstimate!! > it.speedLimit!! }.size
                // Locations whose captures all lack a speed estimate were dropped above, so every
                // row has a total of at least one.
                LocationSummary(location, total, speeding)
            }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val binding = LocationSummaryListItemBinding.inflate(LayoutInflater.from(parent.context),
            parent,
            false)
        return ViewHolder(binding)
    }

    // We bind values to UI elements from our location summary list
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // Positions map directly onto the summary list, which keeps the order in which groupBy
        // first met each location.
        val summary = locationSummaries[position]
        val context = holder.itemView.context
        // Report button enabled only when some captured vehicles are speeding.
        holder.getReportButton.isEnabled = summary.speedingVehicleCount > 0
        holder.locationText.text = context.getString(R.string.location_placeholder,
            summary.location.roadName,
            summary.location.postCode)
        holder.speedLimitText.text = if (summary.location.speedLimit == null) "" else context.getString(
            R.string.speed_limit_template,
            summary.location.speedLimit,
            summary.location.units)
        holder.vehicleCountText.text = context.getString(R.string.speeders_vs_captures_placeholder,
            summary.speedingVehicleCount,
            summary.totalVehicleCount)
    }

    // Returns size of our location summary list
    override fun getItemCount(): Int {
        return locationSummaries.size
    }

    // Provide a reference to the UI widgets for list item(s)
    inner class ViewHolder(binding: LocationSummaryListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val locationText: TextView = binding.textLocation
        val speedLimitText: TextView = binding.textSpeedLimit
        val vehicleCountText: TextView = binding.textVehicleCount
        val getReportButton: Button = binding.buttonGetReport

        init {
            // Define click listener for the ViewHolder's View.
            getReportButton.setOnClickListener {
                if (hasConnection) {
                    // The position is read at click time rather than captured at bind time, so the
                    // row still matches after the list changes; while the list is being updated the
                    // row has no position and the press is ignored.
                    val summary = locationSummaries.getOrNull(bindingAdapterPosition) ?: return@setOnClickListener
                    // Collect the captures whose location matches this summary.
                    val captureSet = captures.filter {
                        // Matches by location equality, the same key used for grouping, so the
                        // report covers all captures for that row, including those without a speed
                        // estimate.
                        it.location == summary.location
                    }
                    listener.onDownloadSummary(captureSet)
                }
                else {
                    val context = getReportButton.context
                    Toast.makeText(context, "Can't download report: No internet connection.", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    interface LocationSummaryListListener {
        fun onDownloadSummary(captures: List<Capture>)
    }
}
