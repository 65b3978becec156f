package app.station;

/**
 * The card offering to remove the ads with a subscription. Declares no members; it only takes
 * part as a StationLike, and StationListAdapter picks its row by its class.
 */
public final class AdRemovalSuggestion implements StationLike {
   
}
