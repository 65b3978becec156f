package app.station;

/**
 * An entry of the station lists: a station, or one of the list's other rows.
 */
public interface StationLike {
}
