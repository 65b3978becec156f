package app.station;

/**
 * An entry of the price lists: a price, or one of the list's other rows.
 */
public interface ListEntry {
}
