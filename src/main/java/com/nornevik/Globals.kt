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
}
