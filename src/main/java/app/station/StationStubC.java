package app.station;

/**
 * Declares no members; it only takes part as a StationLike.
 */
public final class StationStubC implements StationLike {
   
}
