package app.refuel;

/**
 * A row of the refuels list: a refuel, a group header or the trailing ad item.
 */
public interface ListItem {
}
