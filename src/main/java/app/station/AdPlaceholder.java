package app.station;

/**
 * The list row holding an ad (StationListAdapter inserts these between the stations). Declares no
 * members; it only takes part as a StationLike, and StationListAdapter picks its row by its
 * class.
 */
public final class AdPlaceholder implements StationLike {
   
}
