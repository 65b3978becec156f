/*
 * An empty ListEntry with no state; only its type tells it apart in a list.
 */
package app.station;

public final class AdEntry implements ListEntry {
   
}
