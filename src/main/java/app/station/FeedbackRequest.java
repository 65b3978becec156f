package app.station;

/**
 * The card asking whether the prices shown are right. Declares no members; it only takes part as
 * a StationLike, and StationListAdapter picks its row by its class.
 */
public final class FeedbackRequest implements StationLike {
   
}
