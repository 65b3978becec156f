package app.station;

/**
 * The card inviting to share the app. Declares no members; it only takes part as a StationLike,
 * and StationListAdapter picks its row by its class.
 */
public final class AppShareSuggestion implements StationLike {
   
}
