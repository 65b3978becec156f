/*
 * Holds a price value for one fuel id at a date, where the value may be null. It is immutable, and
 * equals, hashCode and toString all cover the same three fields, so instances can serve as set
 * members or map keys.
 */
package app.station;

import java.util.Objects;

public final class PatchedPrice {
   private final int fuelId;
   @org.jetbrains.annotations.NotNull()
   private final java.util.Date date;
   @org.jetbrains.annotations.Nullable()
   private final java.lang.Double value;
   
   public PatchedPrice(int fuelId, @org.jetbrains.annotations.NotNull()
   java.util.Date date, @org.jetbrains.annotations.Nullable()
   java.lang.Double value) {
      super();
      this.fuelId = fuelId;
      this.date = date;
      this.value = value;
   }
   
   @org.jetbrains.annotations.NotNull()
   public final java.util.Date getDate() {
      return date;
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public java.lang.String toString() {
      return "PatchedPrice(fuelId=" + fuelId + ", date=" + date + ", value=" + value + ")";
   }
   
   @java.lang.Override()
   public int hashCode() {
      // Example: fuel id 2 gives 62 plus the date's hash, then that sum times 31 plus the value's
      // hash, with a null value adding 0; date is dereferenced here, so it must not be null.
      int result = fuelId * 31 + date.hashCode();
      return result * 31 + (value == null ? 0 : value.hashCode());
   }
   
   @java.lang.Override()
   public boolean equals(@org.jetbrains.annotations.Nullable()
   java.lang.Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PatchedPrice)) {
         return false;
      }
      PatchedPrice that = (PatchedPrice) other;
      // Objects.equals makes two null values equal, and Double.equals treats NaN as equal to NaN
      // while 0.0 and -0.0 differ.
      return fuelId == that.fuelId && Objects.equals(date, that.date) && Objects.equals(value, that.value);
   }
   
   public final int getFuelId() {
      return fuelId;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.Double getValue() {
      return value;
   }
}
