/*
 * Maps each fuel to a numeric id plus Android string, color and view resource ids, and turns an id
 * back into a constant. Lookup goes through the companion, which the static fromId forwards to.
 * The companion scans the constants in declaration order and falls back to UNKNOWN.
 */
package app.station;

import fr.sylelin.android.R;

/**
 * Declaration order does not follow the ids, so ordinal() and getFuelId() differ: E10 has id 5 but
 * ordinal 2, and E85 has id 3 but ordinal 4.
 */
public enum FuelType {
   B7(1, R.string.fuel_name_b7, R.color.fuelB7, R.id.fuel_b7), 
   SP95(2, R.string.fuel_name_sp95, R.color.fuelSP95, R.id.fuel_sp95), 
   E10(5, R.string.fuel_name_e10, R.color.fuelE10, R.id.fuel_e10), 
   SP98(6, R.string.fuel_name_sp98, R.color.fuelSP98, R.id.fuel_sp98), 
   E85(3, R.string.fuel_name_e85, R.color.fuelE85, R.id.fuel_e85), 
   LPG(4, R.string.fuel_name_lpg, R.color.fuelLPG, R.id.fuel_lgp), 
   UNKNOWN(-1, R.string.fuel_name_unknown, R.color.fuelUnknown, R.id.fuel_unknown);
   @org.jetbrains.annotations.NotNull()
   public static final app.station.FuelType.FuelTypeCompanion Companion = new FuelTypeCompanion();
   private final int fuelId;
   private final int nameRes;
   private final int colorRes;
   private final int viewId;

   FuelType(int fuelId, int nameRes, int colorRes, int viewId) {
      this.fuelId = fuelId;
      this.nameRes = nameRes;
      this.colorRes = colorRes;
      this.viewId = viewId;
   }

   public final int getFuelId() {
      return fuelId;
   }

   public final int getNameRes() {
      return nameRes;
   }

   public final int getViewId() {
      return viewId;
   }

   /** The form Kotlin callers use: Companion.fromId. */
   @org.jetbrains.annotations.NotNull()
   public static FuelType fromId(@org.jetbrains.annotations.Nullable() java.lang.Integer fuelId) {
      return Companion.fromId(fuelId);
   }

public static final class FuelTypeCompanion {
   
   private FuelTypeCompanion() {
      super();
   }
   
   /** Returns the fuel type with the given id, or {@link FuelType#UNKNOWN} when there is none. */
   @org.jetbrains.annotations.NotNull()
   public final app.station.FuelType fromId(@org.jetbrains.annotations.Nullable()
   java.lang.Integer fuelId) {
      for (FuelType type : FuelType.values()) {
         // A null id never matches, so it ends at UNKNOWN; fromId(-1) returns UNKNOWN by matching
         // its own id, and fromId(7) returns it by falling through the loop.
         if (fuelId != null && type.getFuelId() == fuelId.intValue()) {
            return type;
         }
      }
      return FuelType.UNKNOWN;
   }
}
}
