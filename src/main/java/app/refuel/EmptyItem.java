/*
 * Stateless list item carrying no data, shared as the single INSTANCE.
 */
package app.refuel;

public final class EmptyItem implements ListItem {
    public static final EmptyItem INSTANCE = new EmptyItem();

    private EmptyItem() {}
}
