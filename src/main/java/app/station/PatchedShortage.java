/*
 * Records whether one fuel id is in shortage at a given date, as an immutable value whose equals,
 * hashCode and toString all use the fuel id, the flag and the date.
 */
package app.station;

import java.util.Objects;

public final class PatchedShortage {
   private final int fuelId;
   private final boolean shortage;
   @org.jetbrains.annotations.NotNull()
   private final java.util.Date date;
   
   public PatchedShortage(int fuelId, boolean shortage, @org.jetbrains.annotations.NotNull()
   java.util.Date date) {
      super();
      this.fuelId = fuelId;
      this.shortage = shortage;
      this.date = date;
   }
   
   @org.jetbrains.annotations.NotNull()
   public final java.util.Date getDate() {
      return date;
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public java.lang.String toString() {
      return "PatchedShortage(fuelId=" + fuelId + ", shortage=" + shortage + ", date=" + date + ")";
   }
   
   @java.lang.Override()
   public int hashCode() {
      // The flag adds 1 when true and 0 when false: fuel id 3 in shortage gives 94 before the
      // date's hash is mixed in; date is dereferenced, so it must not be null.
      int result = fuelId * 31 + (shortage ? 1 : 0);
      return result * 31 + date.hashCode();
   }
   
   @java.lang.Override()
   public boolean equals(@org.jetbrains.annotations.Nullable()
   java.lang.Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PatchedShortage)) {
         return false;
      }
      PatchedShortage that = (PatchedShortage) other;
      return fuelId == that.fuelId && shortage == that.shortage && Objects.equals(date, that.date);
   }
   
   public final int getFuelId() {
      return fuelId;
   }
   
   public final boolean isShortage() {
      return shortage;
   }
}
