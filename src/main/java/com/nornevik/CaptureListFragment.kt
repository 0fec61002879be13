/*
 * Shows the current user's captures in a list, hides those marked as deleted, and acts on the
 * list's delete, retry-upload and report-download requests. In onCreateView, view-scoped LiveData
 * observers from the activity-shared CaptureListViewModel feed the adapter, and onViewCreated then
 * attaches that adapter to the RecyclerView. onViewCreated also links the credit label and top-up
 * button to PurchaseViewModel flows. Report-download results from APIHelper are posted to the UI
 * thread, and they check that the view still exists before touching it. Top-up requests name the
 * product by credit count, so 1000 becomes "credits_1000".
 */
package com.nornevik

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.snackbar.Snackbar
import com.nornevik.databinding.FragmentCaptureListBinding
import com.nornevik.model.Capture
import com.nornevik.model.CaptureListViewModel
import com.nornevik.model.CaptureState
import com.nornevik.purchases.PurchaseViewModel
import com.nornevik.util.APIHelper
import kotlinx.coroutines.flow.collect
import java.util.Timer

class CaptureListFragment : Fragment(), CaptureListAdapter.OnItemClickListener, APIHelper.APIHelperListener {

    private var _binding: FragmentCaptureListBinding? = null
    private var adapter: CaptureListAdapter? = null
    private var timer: Timer = Timer("CaptureListSyncTimer")

    private val navController by lazy { findNavController() }
    private val captureListViewModel: CaptureListViewModel by activityViewModels()
    private val purchasesViewModel: PurchaseViewModel by activityViewModels()
    private val apiHelper = APIHelper.getInstance()

    // Only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // A new adapter is built for each view and before the observers, because both observers
        // dereference it with !!; observing with viewLifecycleOwner stops the updates once the
        // view is destroyed.
        adapter = CaptureListAdapter(this)
        captureListViewModel.allCapturesForCurrentUser.observe(viewLifecycleOwner) { captures ->
            adapter!!.setCaptures(captures.filterNot { it.state == CaptureState.MARKED_AS_DELETED.name })
        }
        captureListViewModel.hasNetwork.observe(viewLifecycleOwner) { hasNetwork ->
            adapter!!.setHasNetworkConnection(hasNetwork)
        }
        _binding = FragmentCaptureListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fallback returns false, so an up action the graph cannot handle is reported as not
        // handled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                return@setFallbackOnNavigateUpListener false
            }
            .build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)

        binding.videoListView.adapter = adapter
        binding.videoListView.addItemDecoration(DividerItemDecoration(binding.videoListView.context,
                                                                      DividerItemDecoration.VERTICAL))

        binding.progressIndicator.visibility = View.GONE
        // Credits are refreshed each time the view is created, so the balance flow below gets a
        // current value.
        apiHelper.updateAvailableCredits()

        // launchWhenStarted suspends collection while the view is below STARTED, so binding is
        // not written while the view is paused, and the view's scope ends it with the view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            purchasesViewModel.purchaseInProgress.collect {
                Log.d("CaptureListFragment", "Updated billing flow state ${it}")
                // The button stays disabled while a purchase flow is running and is enabled again
                // when the flow reports false.
                binding.buttonTopUpCredits.isEnabled = !it

            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            purchasesViewModel.balance.collect {
                Log.d("CaptureListFragment", "Available credits: ${it}")
                // The balance is turned into text before it fills the placeholder in the string
                // resource.
                binding.textCredits.text = requireActivity().getString(R.string.credits_placeholder, "$it")
            }
        }

        // This runs before either collector starts; once the view is started, the purchase flow's
        // values take over the button's state.
        binding.buttonTopUpCredits.isEnabled = true

        binding.buttonTopUpCredits.setOnClickListener {
            onAddCredits(1000)
        }
    }

    override fun onDelete(capture: Capture) {
      captureListViewModel.deleteCapture(capture)
    }

    /**
     * Clearing _binding releases the view, and the callbacks below test _binding for null rather
     * than using binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The timer belongs to the fragment rather than to its view, so it is cancelled when the
     * fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    override fun onDownloadReport(capture: Capture) {
        // The progress indicator and disabled button are set before the remoteID check; a
        // capture without a remote id has no report, and the failure resets them.
        binding.progressIndicator.visibility = View.VISIBLE
        binding.buttonTopUpCredits.isEnabled = false

        if (capture.remoteID != null) {
            apiHelper.downloadReport(requireContext(), capture, this)
        }
        else {
            onDownloadReportFailed()
        }
    }

    override fun onRetryUpload(capture: Capture) {
        captureListViewModel.uploadCapture(capture)
    }

    /**
     * Builds and shows the dialog on the UI thread. Its positive button starts the same
     * 1000-credit purchase as the top-up button.
     */
    override fun onOutOfCredits() {
        requireActivity().runOnUiThread {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setPositiveButton(R.string.top_up) { _, _ -> onAddCredits(1000) }
            builder.setNegativeButton(R.string.not_now, null)
            builder.setTitle(R.string.out_of_credits)
            builder.setMessage(R.string.out_of_credits_advice)
            builder.create().show()
        }
    }

    override fun onDownloadReportFailed(message: String?) {
        super.onDownloadReportFailed(message)
        // Once the user has left this screen there is nothing to change.
        activity?.runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.buttonTopUpCredits.isEnabled = true
            binding.progressIndicator.visibility = View.GONE
            // If message is null, the text reads "PDF download failed: null".
            Snackbar.make(binding.mainLayout, "PDF download failed: ${message}",
                          Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onDownloadReportComplete(uri: Uri) {
        super.onDownloadReportComplete(uri)
        // The report is not opened once the user has left this screen.
        val activity = activity ?: return
        // Only the UI reset is posted to the UI thread. The viewer is started right after it, from
        // the activity captured above.
        activity.runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            binding.buttonTopUpCredits.isEnabled = true
            binding.progressIndicator.visibility = View.GONE
        }

        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setDataAndType(uri, "application/pdf")
        // The read grant lets the PDF viewer open the uri even though the viewer is another app.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(viewIntent)
    }

    private fun onAddCredits(credits: Int) {
        // The button is disabled at once so that a second tap cannot start another purchase; the
        // purchase-in-progress flow turns it back on. requireActivity throws if the fragment is no
        // longer attached.
        binding.buttonTopUpCredits.isEnabled = false
        val activity = requireActivity()
        purchasesViewModel.buyCredits(activity, "credits_${credits}")
    }
}
