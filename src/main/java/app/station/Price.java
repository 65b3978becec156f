/*
 * Models one fuel's price at a station as read from JSON through Gson's field names: a reported
 * date and value, an optional patched date and value that override them, and an optional shortage
 * date. The effective getters pick the patch over the report, and the staleness checks measure
 * whole days from that effective date to the device clock. It also travels in an Android Parcel,
 * with CREATOR reading fields back in exactly the order writeToParcel wrote them, and as a
 * ListEntry it can sit in the same list as the other entry types.
 */
package app.station;

import android.os.Parcel;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class Price implements android.os.Parcelable, ListEntry {
   @com.google.gson.annotations.SerializedName(value = "fuelId")
   private final int fuelId;
   @com.google.gson.annotations.SerializedName(value = "date")
   @org.jetbrains.annotations.NotNull()
   private final java.util.Date date;
   @com.google.gson.annotations.SerializedName(value = "value")
   private final double value;
   @com.google.gson.annotations.SerializedName(value = "patchedDate")
   @org.jetbrains.annotations.Nullable()
   private final java.util.Date patchedDate;
   @com.google.gson.annotations.SerializedName(value = "patchedValue")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.Double patchedValue;
   @com.google.gson.annotations.SerializedName(value = "shortageDate")
   @org.jetbrains.annotations.Nullable()
   private final java.util.Date shortageDate;
   @org.jetbrains.annotations.NotNull()
   public static final android.os.Parcelable.Creator<app.station.Price> CREATOR = new PriceCreator();
   
   public final int getFuelId() {
      return fuelId;
   }
   
   @org.jetbrains.annotations.NotNull()
   public final java.util.Date getDate() {
      return date;
   }
   
   public final double getValue() {
      return value;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.util.Date getPatchedDate() {
      return patchedDate;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.Double getPatchedValue() {
      return patchedValue;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.util.Date getShortageDate() {
      return shortageDate;
   }
   
   /** The patched date when there is one, else the reported date. */
   @org.jetbrains.annotations.NotNull()
   public final java.util.Date getEffectiveDate() {
      return patchedDate == null ? date : patchedDate;
   }
   
   /** The patched value when there is one, else the reported value. */
   public final double getEffectiveValue() {
      return patchedValue != null ? patchedValue.doubleValue() : value;
   }
   
   public final boolean hasShortage() {
      // Any non-null shortage date counts as a shortage, whatever the date is; the price value is
      // not consulted.
      return shortageDate != null;
   }
   
   public final boolean isStale() {
      // Days are whole and truncated, so an effective date 5 days and 23 hours old is not stale,
      // while one 6 days old is.
      return daysSinceEffectiveDate() > 5L;
   }
   
   public final boolean isVeryStale() {
      // Any age over 14 days is also over 5, so a very stale price is always stale too.
      return daysSinceEffectiveDate() > 14L;
   }
   
   public final long daysSinceEffectiveDate() {
      // Measures from the patched date when present, so a patch resets the age; TimeUnit.toDays
      // truncates toward zero, so a future effective date yields zero or a negative count and
      // never counts as stale.
      long elapsed = System.currentTimeMillis() - getEffectiveDate().getTime();
      return TimeUnit.MILLISECONDS.toDays(elapsed);
   }
   
   public Price(int fuelId, @org.jetbrains.annotations.NotNull()
   java.util.Date date, double value, @org.jetbrains.annotations.Nullable()
   java.util.Date patchedDate, @org.jetbrains.annotations.Nullable()
   java.lang.Double patchedValue, @org.jetbrains.annotations.Nullable()
   java.util.Date shortageDate) {
      super();
      this.fuelId = fuelId;
      this.date = date;
      this.value = value;
      this.patchedDate = patchedDate;
      this.patchedValue = patchedValue;
      this.shortageDate = shortageDate;
   }
   
   @org.jetbrains.annotations.NotNull()
   public final app.station.Price copy(int fuelId, @org.jetbrains.annotations.NotNull()
   java.util.Date date, double value, @org.jetbrains.annotations.Nullable()
   java.util.Date patchedDate, @org.jetbrains.annotations.Nullable()
   java.lang.Double patchedValue, @org.jetbrains.annotations.Nullable()
   java.util.Date shortageDate) {
      // Every field comes from the arguments; nothing is taken from this instance.
      return new Price(fuelId, date, value, patchedDate, patchedValue, shortageDate);
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public java.lang.String toString() {
      return "Price(fuelId=" + fuelId + ", date=" + date + ", value=" + value + ", patchedDate=" + patchedDate
            + ", patchedValue=" + patchedValue + ", shortageDate=" + shortageDate + ")";
   }
   
   @java.lang.Override()
   public int hashCode() {
      int result = fuelId * 31 + date.hashCode();
      // Double.hashCode works on the same bit pattern that Double.compare uses in equals, so
      // prices equal under equals share a hash.
      result = result * 31 + Double.hashCode(value);
      result = result * 31 + (patchedDate == null ? 0 : patchedDate.hashCode());
      result = result * 31 + (patchedValue == null ? 0 : patchedValue.hashCode());
      return result * 31 + (shortageDate == null ? 0 : shortageDate.hashCode());
   }
   
   @java.lang.Override()
   public boolean equals(@org.jetbrains.annotations.Nullable()
   java.lang.Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof Price)) {
         return false;
      }
      Price that = (Price) other;
      // Double.compare rather than == makes NaN equal to itself and 0.0 differ from -0.0, in line
      // with hashCode.
      return fuelId == that.fuelId && Objects.equals(date, that.date) && Double.compare(value, that.value) == 0
            && Objects.equals(patchedDate, that.patchedDate) && Objects.equals(patchedValue, that.patchedValue)
            && Objects.equals(shortageDate, that.shortageDate);
   }
   
   @java.lang.Override()
   public void writeToParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel out, int flags) {
      out.writeInt(fuelId);
      // Dates go through writeSerializable, which also writes a null, and readSerializable gives
      // that null back.
      out.writeSerializable(date);
      out.writeDouble(value);
      out.writeSerializable(patchedDate);
      // writeDouble cannot carry null, so a 0 or 1 flag comes first and the double follows only
      // after 1; the creator checks this flag at the same position.
      if (patchedValue == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         out.writeDouble(patchedValue);
      }
      out.writeSerializable(shortageDate);
   }
   
   @java.lang.Override()
   public int describeContents() {
      return 0;
   }

public static final class PriceCreator implements android.os.Parcelable.Creator<app.station.Price> {
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.Price createFromParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel parcel) {
      // Java evaluates arguments left to right, so the reads run in the written order; moving an
      // argument would shift every later field.
      return new Price(parcel.readInt(), (Date) parcel.readSerializable(), parcel.readDouble(),
            (Date) parcel.readSerializable(),
            parcel.readInt() == 0 ? null : Double.valueOf(parcel.readDouble()),
            (Date) parcel.readSerializable());
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.Price[] newArray(int size) {
      return new Price[size];
   }
}
}
