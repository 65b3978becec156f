package app.station;

/**
 * The card offering to clear the filters when they leave few stations. Declares no members; it
 * only takes part as a StationLike, and StationListAdapter picks its row by its class.
 */
public final class ClearFiltersSuggestion implements StationLike {
   
}
