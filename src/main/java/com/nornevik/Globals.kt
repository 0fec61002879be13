package com.nornevik

object Globals {
    /**
     * Mutable, so the host can be changed at run time.
     */
    var api_host: String = "api.trafficapp.example"
    /**
     * Used as the prefix for video playback URIs.
     */
    var videoFileDirectory: String = "/videos"
    /**
     * The credit balance the server last reported.
     */
    var availableCredits: Int = 0
    /**
     * Credits used since the user was last asked for a review.
     */
    var usedCreditsSinceReview: Int = 0
}
