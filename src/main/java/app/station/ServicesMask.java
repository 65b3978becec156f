/*
 * Keeps a station's services as bits in a BitSet that the named setters and getters flip and read.
 * getMask packs the bits into an int, which serves for parcelling, for toString and for matches.
 * matches is a subset test that checks a station against a service filter. The int constructor
 * unpacks such a value, so a mask written to a Parcel comes back with the same bits.
 */
package app.station;

import java.util.BitSet;

/**
 * The station's services, one bit each: 0 open 24 hours, 1 car wash, 2 manual car wash, 3
 * compressed air, 4 vacuum, 5 AdBlue can, 6 AdBlue pump, 7 truck track; the setters are not
 * listed in bit order.
 */
public final class ServicesMask implements android.os.Parcelable {
   /**
    * Holds the actual state; every setter, getter and count goes through it.
    */
   private final java.util.BitSet bits;
   private int mask;
   @org.jetbrains.annotations.NotNull()
   public static final app.station.ServicesMask.ServicesMaskCompanion Companion = new ServicesMaskCompanion();
   @org.jetbrains.annotations.NotNull()
   public static final android.os.Parcelable.Creator<app.station.ServicesMask> CREATOR = new ServicesMaskCreator();
   
   private final void setBit(int position, boolean isSet) {
      // Setting an already set bit or clearing a clear one leaves the set unchanged.
      if (isSet) {
         bits.set(position);
      } else {
         bits.clear(position);
      }
   }
   
   public final void setH24(boolean isSet) {
      setBit(0, isSet);
   }
   
   public final void setCarWash(boolean isSet) {
      setBit(1, isSet);
   }
   
   public final void setCompressedAir(boolean isSet) {
      setBit(3, isSet);
   }
   
   public final void setManualCarWash(boolean isSet) {
      setBit(2, isSet);
   }
   
   public final void setVacuum(boolean isSet) {
      setBit(4, isSet);
   }
   
   public final void setAdBlueCan(boolean isSet) {
      setBit(5, isSet);
   }
   
   public final void setAdBluePump(boolean isSet) {
      setBit(6, isSet);
   }
   
   public final void setTruckTrack(boolean isSet) {
      setBit(7, isSet);
   }
   
   /** The low 32 bits of the current bit set, or 0 when it is empty. */
   public final int getMask() {
      // toLongArray drops trailing zero words, hence the length check. Example: H24 plus vacuum is
      // bits 0 and 4, giving 1 + 16 = 17.
      long[] words = bits.toLongArray();
      return words.length > 0 ? (int) words[0] : 0;
   }
   
   public final boolean isH24() {
      return bits.get(0);
   }
   
   public final boolean isCarWash() {
      return bits.get(1);
   }
   
   public final boolean isCompressedAir() {
      return bits.get(3);
   }
   
   public final boolean isManualCarWash() {
      return bits.get(2);
   }
   
   public final boolean isVacuum() {
      return bits.get(4);
   }
   
   public final boolean isAdBlueCan() {
      return bits.get(5);
   }
   
   public final boolean isAdBluePump() {
      return bits.get(6);
   }
   
   public final boolean isTruckTrack() {
      return bits.get(7);
   }
   
   public final int countServices() {
      // Counts set bits, so a mask of 17 gives 2.
      return bits.cardinality();
   }
   
   public final boolean hasAnyService() {
      return bits.cardinality() > 0;
   }
   
   /** True when every service of the filter is set here, or when both are empty. */
   public final boolean matches(@org.jetbrains.annotations.NotNull()
   app.station.ServicesMask filter) {
      if (bits.isEmpty() && filter.bits.isEmpty()) {
         return true;
      }
      int filterMask = filter.getMask();
      // Subset test on the int masks: with this at 17 (H24, vacuum), filter 1 gives 17 & 1 = 1 and
      // matches, while filter 3 (H24, car wash) gives 1, not 3, and fails.
      return (getMask() & filterMask) == filterMask;
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public java.lang.String toString() {
      return String.valueOf(getMask());
   }
   
   public ServicesMask(int mask) {
      super();
      this.mask = mask;
      // The int is widened to a long before BitSet.valueOf, so a negative value also sets bits 32
      // to 63, while getMask still returns the original int.
      this.bits = BitSet.valueOf(new long[]{mask});
   }
   
   public ServicesMask() {
      this(0);
   }

   @java.lang.Override()
   public int describeContents() {
      return 0;
   }
   
   @java.lang.Override()
   public void writeToParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel out, int flags) {
      // Only the packed int is written; ServicesMaskCreator reads it back through the int
      // constructor.
      out.writeInt(getMask());
   }

public static final class ServicesMaskCompanion {
   
   private ServicesMaskCompanion() {
      super();
   }
}

public static final class ServicesMaskCreator implements android.os.Parcelable.Creator<app.station.ServicesMask> {
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.ServicesMask createFromParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel parcel) {
      return new ServicesMask(parcel.readInt());
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.ServicesMask[] newArray(int size) {
      return new ServicesMask[size];
   }
}
}
