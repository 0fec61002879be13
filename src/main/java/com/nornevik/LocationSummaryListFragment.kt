package com.nornevik

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.nornevik.databinding.FragmentLocationSummaryListBinding
import com.nornevik.model.Capture
import com.nornevik.model.CaptureListViewModel
import com.nornevik.model.CaptureState
import com.nornevik.util.APIHelper

/*
Backing list of information with LiveData to display in a list form on the UI, and observe any potential updates

RecyclerView requires two components: the adapter (extends and implements the inflation of the view) and the view holder (
encapsulates the display view)

LiveData requires having to write observers, which would update our adapter classes that contain our recycler view 

In our adapter, we override onCreateViewHolder which inflates our view tree and holds all widgets in a ViewHolder.
Then onBindViewHolder is called to bind the information we have 
*/
class LocationSummaryListFragment : Fragment(), LocationSummaryListAdapter.LocationSummaryListListener,
    APIHelper.APIHelperListener {

    /**
     * Shared with the activity, so captures and network state outlive this fragment.
     */
    private val model: CaptureListViewModel by activityViewModels()
    private val apiHelper = APIHelper.getInstance()
    private var adapter: LocationSummaryListAdapter? = null
    private val navController by lazy { findNavController() }

    private var _binding: FragmentLocationSummaryListBinding? = null
    // This property is only valid between onCreateView and onDestroyView
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Create our adapter with this fragment as its listener
        adapter = LocationSummaryListAdapter(this)

        // Retrieve the captured vehicles information for this current user
        model.allCapturesForCurrentUser.observe(this.viewLifecycleOwner, { captures ->
            adapter!!.setCaptures(
                captures.filter {
                    // Deleted captures are filtered out before grouping, so they appear in neither
                    // the counts nor the report.
                    it.state != CaptureState.MARKED_AS_DELETED.name
                }
            )
        })

        // Keeps the adapter's connection flag current so a report button press without a
        // connection shows a message instead of downloading.
        model.hasNetwork.observe(this.viewLifecycleOwner, { hasNetwork ->
            adapter!!.setHasNetworkConnection(hasNetwork)
        })

        // Inflate our fragment's view
        // ViewBinding inflates the views and assembles them together and inflates them into a base view hierarchy
        _binding = FragmentLocationSummaryListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configure our NavigationUI
        val appBarConfiguration = AppBarConfiguration(navController.graph)
        val toolbar = binding.toolbar
        toolbar.setupWithNavController(navController, appBarConfiguration)

        // Bind the list view to our recycler view
        val recyclerView = binding.locationSummaryListView
        // The adapter was built in onCreateView, so it is already non-null when attached here.
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        )
        // Disable UI progress indicator.
        binding.progressIndicator.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDownloadSummary(captures: List<Capture>) {
        // Start progress indicator and download summary.
        binding.progressIndicator.visibility = View.VISIBLE
        // The progress indicator stays visible until one of the two callbacks below hides it.
        apiHelper.downloadLocationSummary(requireContext(),
            captures,
            this)
    }

    override fun onDownloadReportFailed(message: String?) {
        super.onDownloadReportFailed(message)
        // The callback may arrive off the main thread, so view changes are posted to the UI
        // thread; once the user has left this screen there is nothing to change.
        activity?.runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.progressIndicator.visibility = View.GONE
            Toast.makeText(requireContext(),
                "PDF download failed.",
                Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onDownloadReportComplete(uri: Uri) {
        super.onDownloadReportComplete(uri)
        // Stop progress indicator and open the report, unless the user has left this screen.
        val activity = activity ?: return
        activity.runOnUiThread {
            // Only the view change is posted to the UI thread. The activity below is started from
            // the callback's own thread.
            val binding = _binding ?: return@runOnUiThread
            binding.progressIndicator.visibility = View.GONE
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Needed because a context that is not an activity may be used to start the viewer. The
        // read grant lets the PDF app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

    }

}
