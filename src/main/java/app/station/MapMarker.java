package app.station;

/**
 * How a station shows on the map and in the lists, as StationMarkerStyler works it out from its
 * price: colour resources, icon, size, priority, and the state of the station's data.
 */
public final class MapMarker {
   private final int primaryColor;
   private final int secondaryColor;
   private final int icon;
   private final int size;
   private final float priority;
   private final boolean hasFuel;
   private final boolean hasServices;
   private final boolean shortageAllowed;

   public MapMarker(int primaryColor, int secondaryColor, int icon, int size, float priority,
         boolean hasFuel, boolean hasServices, boolean shortageAllowed) {
      this.primaryColor = primaryColor;
      this.secondaryColor = secondaryColor;
      this.icon = icon;
      this.size = size;
      this.priority = priority;
      this.hasFuel = hasFuel;
      this.hasServices = hasServices;
      this.shortageAllowed = shortageAllowed;
   }

   /** The text colour resource. */
   public int getPrimaryColor() {
      return primaryColor;
   }

   /** The fill colour resource. */
   public int getSecondaryColor() {
      return secondaryColor;
   }

   /** The icon drawable resource, 0 for none. */
   public int getIcon() {
      return icon;
   }

   /** The marker's size, a dimension resource. */
   public int getSize() {
      return size;
   }

   /** The marker's rank on the map (its z-index): 4 lowest price down to 0 no price. */
   public float getPriority() {
      return priority;
   }

   /** Whether the station has a price for the chosen fuel. */
   public boolean hasFuel() {
      return hasFuel;
   }

   /** Whether the station offers the services the filters ask for. */
   public boolean hasServices() {
      return hasServices;
   }
}
