package app.path

import app.station.Station

/**
 * The stations along a path, the path's length in metres, its duration in seconds and its
 * geometry (an encoded polyline), with the path quota the server reported.
 */
data class PathResult(
    val stations: List<Station>,
    val distance: Int,
    val duration: Int,
    val geometry: String?,
    val rateLimitLimit: Int,
    val rateLimitRemaining: Int,
)
