/*
 * Models a fuel station as read from JSON through Gson, with its location, address fields, service
 * mask, opening hours, current prices and price history. Identity rests on the id alone: equals
 * and hashCode ignore every other field, so a refreshed copy of a station replaces the old one in
 * sets and maps. Transient fields carry per-display state: a price history variation list, three
 * filter flags and a map marker. The object also travels in an Android Parcel, where writeToParcel
 * and StationCreator must agree on field order and on the 0/1 presence flags put in front of
 * nullable objects.
 */
package app.station;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import fr.sylelin.android.core.data.adapter.ServicesJsonAdapter;

import java.util.ArrayList;
import java.util.List;

public final class Station implements android.os.Parcelable, app.station.StationLike, app.station.Located {
   /**
    * The only field that equals and hashCode use.
    */
   @com.google.gson.annotations.SerializedName(value = "id")
   private final long id;
   @com.google.gson.annotations.SerializedName(value = "name")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String name;
   @com.google.gson.annotations.SerializedName(value = "latitude")
   private final double latitude;
   @com.google.gson.annotations.SerializedName(value = "longitude")
   private final double longitude;
   @com.google.gson.annotations.SerializedName(value = "zipCode")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String zipCode;
   @com.google.gson.annotations.SerializedName(value = "address")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String address;
   @com.google.gson.annotations.SerializedName(value = "city")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String city;
   @com.google.gson.annotations.SerializedName(value = "countryCode")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String countryCode;
   /**
    * Gson reads this through ServicesJsonAdapter; when the JSON lacks it the field can stay null,
    * which getServices turns into an empty mask.
    */
   @com.google.gson.annotations.JsonAdapter(value = ServicesJsonAdapter.class)
   @com.google.gson.annotations.SerializedName(value = "servicesMask")
   @org.jetbrains.annotations.Nullable()
   private app.station.ServicesMask services;
   @com.google.gson.annotations.SerializedName(value = "openingHours")
   @org.jetbrains.annotations.Nullable()
   private final java.lang.String openingHours;
   @com.google.gson.annotations.SerializedName(value = "prices")
   @org.jetbrains.annotations.Nullable()
   private java.util.List<app.station.Price> prices;
   @com.google.gson.annotations.SerializedName(value = "pricesHistory")
   @org.jetbrains.annotations.Nullable()
   private java.util.List<app.station.Price> pricesHistory;
   /**
    * Gson skips transient fields, so this list never comes from JSON; it is filled by
    * setPricesHistoryVariation or the constructor, yet unlike the flags and marker it is written
    * to the parcel.
    */
   @org.jetbrains.annotations.Nullable()
   private transient java.util.List<app.station.Price> pricesHistoryVariation;
   /**
    * These are not written to the parcel, so a rebuilt station takes them from the constructor and
    * its marker stays null.
    * StationMarkerStyler sets the flags for the chosen fuel and filters: a price for the fuel, the
    * services the filters ask for, and no shortage that they hide.
    */
   private transient boolean fuelPriced;
   private transient boolean servicesMatched;
   private transient boolean shortageAllowed;
   /**
    * Neither read from JSON nor written to the parcel, so it is null on every new or rebuilt
    * station until setMarker runs.
    */
   @org.jetbrains.annotations.Nullable()
   private transient app.station.MapMarker marker;
   @org.jetbrains.annotations.NotNull()
   public static final android.os.Parcelable.Creator<app.station.Station> CREATOR = new StationCreator();
   
   public final long getId() {
      return id;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.String getName() {
      return name;
   }
   
   @java.lang.Override()
   public double getLatitude() {
      return latitude;
   }
   
   @java.lang.Override()
   public double getLongitude() {
      return longitude;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.String getAddress() {
      return address;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.String getCity() {
      return city;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.String getCountryCode() {
      return countryCode;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.lang.String getOpeningHours() {
      return openingHours;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.util.List<app.station.Price> getPrices() {
      return prices;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final java.util.List<app.station.Price> getPricesHistory() {
      return pricesHistory;
   }
   
   public final void setMarker(@org.jetbrains.annotations.Nullable()
   app.station.MapMarker marker) {
      this.marker = marker;
   }
   
   @org.jetbrains.annotations.Nullable()
   public final app.station.MapMarker getMarker() {
      return marker;
   }
   
   @org.jetbrains.annotations.NotNull()
   public final app.station.ServicesMask getServices() {
      // A null services field yields a new empty mask on each call, so changes made to that
      // returned mask are not kept by the station.
      return services == null ? new ServicesMask() : services;
   }
   
   /** Only the city when the station has no name, else address and city. */
   public final java.lang.String getLocationLabel() {
      // String concatenation writes a null address or city as the text null; with no name and no
      // city the result is null.
      return name == null ? city : address + ", " + city;
   }
   
   /** The name, or the address when there is no name. */
   public final java.lang.String getDisplayName() {
      // Returns null when both name and address are null.
      return name == null ? address : name;
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public LatLng toLatLng() {
      // Builds the LatLng from getLatitude and getLongitude through LocatedHelpers.
      return Located.LocatedHelpers.toLatLng(this);
   }
   
   @java.lang.Override()
   public boolean equals(@org.jetbrains.annotations.Nullable()
   java.lang.Object other) {
      // A null or non-Station argument gives false; two stations with the same id are equal even
      // when names, prices or flags differ.
      Station that = other instanceof Station ? (Station) other : null;
      return that != null && that.id == this.id;
   }
   
   /** Distance in meters from this station to the given point. */
   public final float distanceTo(double latitude, double longitude) {
      float[] results = new float[1];
      // Location.distanceBetween writes the distance into slot 0 and bearings into slots 1 and 2
      // only when the array is long enough, so one slot is all that is needed.
      Location.distanceBetween(getLatitude(), getLongitude(), latitude, longitude, results);
      return results[0];
   }
   
   @org.jetbrains.annotations.NotNull()
   public final app.station.Station copyWithServices() {
      // Keeps identity, location, address, services and opening hours but drops prices, history
      // and variation. getServices turns a missing mask into an empty one, so the copy always has
      // a non-null mask. The constructor resets the filter flags to true, and the marker starts
      // null.
      return new Station(id, name, getLatitude(), getLongitude(), zipCode, address, city, countryCode,
            getServices(), openingHours, null, null, null);
   }
   
   @org.jetbrains.annotations.NotNull()
   public final app.station.Station copyWithoutServices() {
      // Keeps only identity, location and address fields; services, opening hours and all price
      // lists are null in the copy.
      return new Station(id, name, getLatitude(), getLongitude(), zipCode, address, city, countryCode,
            null, null, null, null, null);
   }
   
   @java.lang.Override()
   public int hashCode() {
      // equals only compares ids, so the hash must only depend on the id
      return Long.hashCode(id);
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public java.lang.String toString() {
      return "Station(id=" + id + ", name=" + name + ", latitude=" + latitude + ", longitude=" + longitude
            + ", zipCode=" + zipCode + ", address=" + address + ", city=" + city + ", countryCode=" + countryCode
            + ", _services=" + services + ", openingHours=" + openingHours + ", prices=" + prices
            + ", pricesHistory=" + pricesHistory + ", pricesHistoryVariation=" + pricesHistoryVariation + ")";
   }
   
   public final boolean isFuelPriced() {
      return fuelPriced;
   }
   
   public final void setFuelPriced(boolean fuelPriced) {
      this.fuelPriced = fuelPriced;
   }
   
   public final boolean isServicesMatched() {
      return servicesMatched;
   }
   
   public final void setServicesMatched(boolean servicesMatched) {
      this.servicesMatched = servicesMatched;
   }
   
   public final boolean isShortageAllowed() {
      return shortageAllowed;
   }
   
   public final void setShortageAllowed(boolean shortageAllowed) {
      this.shortageAllowed = shortageAllowed;
   }
   
   public final void setPricesHistoryVariation(@org.jetbrains.annotations.Nullable()
   java.util.List<app.station.Price> pricesHistoryVariation) {
      this.pricesHistoryVariation = pricesHistoryVariation;
   }
   
   public Station(long id, @org.jetbrains.annotations.Nullable()
   java.lang.String name, double latitude, double longitude, @org.jetbrains.annotations.Nullable()
   java.lang.String zipCode, @org.jetbrains.annotations.Nullable()
   java.lang.String address, @org.jetbrains.annotations.Nullable()
   java.lang.String city, @org.jetbrains.annotations.Nullable()
   java.lang.String countryCode, @org.jetbrains.annotations.Nullable()
   app.station.ServicesMask services, @org.jetbrains.annotations.Nullable()
   java.lang.String openingHours, @org.jetbrains.annotations.Nullable()
   java.util.List<app.station.Price> prices, @org.jetbrains.annotations.Nullable()
   java.util.List<app.station.Price> pricesHistory, @org.jetbrains.annotations.Nullable()
   java.util.List<app.station.Price> pricesHistoryVariation) {
      super();
      this.id = id;
      this.name = name;
      this.latitude = latitude;
      this.longitude = longitude;
      this.zipCode = zipCode;
      this.address = address;
      this.city = city;
      this.countryCode = countryCode;
      this.services = services;
      this.openingHours = openingHours;
      this.prices = prices;
      this.pricesHistory = pricesHistory;
      this.pricesHistoryVariation = pricesHistoryVariation;
      // All three flags start true, so a station passes every filter check until the flags are set
      // otherwise.
      this.fuelPriced = true;
      this.servicesMatched = true;
      this.shortageAllowed = true;
   }
   
   @java.lang.Override()
   public int describeContents() {
      return 0;
   }
   
   @java.lang.Override()
   public void writeToParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel out, int flags) {
      // The write order here must match StationCreator's read order field for field; writeString
      // also accepts a null string.
      out.writeLong(id);
      out.writeString(name);
      out.writeDouble(latitude);
      out.writeDouble(longitude);
      out.writeString(zipCode);
      out.writeString(address);
      out.writeString(city);
      out.writeString(countryCode);
      // A 0 or 1 flag marks a null mask, since the mask is written inline through its own
      // writeToParcel and carries no null marker of its own.
      if (services == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         services.writeToParcel(out, flags);
      }
      out.writeString(openingHours);
      // Each list is a presence flag, then the size, then each Price inline, so a null list and an
      // empty one (flag 1, size 0) stay distinct after the round trip.
      if (prices == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         out.writeInt(prices.size());
         for (Price price : prices) {
            price.writeToParcel(out, flags);
         }
      }
      if (pricesHistory == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         out.writeInt(pricesHistory.size());
         for (Price price : pricesHistory) {
            price.writeToParcel(out, flags);
         }
      }
      // The variation list is parcelled even though Gson skips it; the flags and marker are not.
      if (pricesHistoryVariation == null) {
         out.writeInt(0);
      } else {
         out.writeInt(1);
         out.writeInt(pricesHistoryVariation.size());
         for (Price price : pricesHistoryVariation) {
            price.writeToParcel(out, flags);
         }
      }
   }

public static final class StationCreator implements android.os.Parcelable.Creator<app.station.Station> {
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.Station createFromParcel(@org.jetbrains.annotations.NotNull()
   android.os.Parcel parcel) {
      long id = parcel.readLong();
      String name = parcel.readString();
      double latitude = parcel.readDouble();
      double longitude = parcel.readDouble();
      String zipCode = parcel.readString();
      String address = parcel.readString();
      String city = parcel.readString();
      String countryCode = parcel.readString();
      // The mask was written inline, not through writeParcelable, so it is read straight through
      // ServicesMask.CREATOR after the flag.
      ServicesMask services = parcel.readInt() == 0 ? null : ServicesMask.CREATOR.createFromParcel(parcel);
      String openingHours = parcel.readString();
      List<Price> prices;
      if (parcel.readInt() == 0) {
         prices = null;
      } else {
         // Reads the size written before the elements and fills a list sized to it, one
         // Price.CREATOR call per element in write order.
         int size = parcel.readInt();
         prices = new ArrayList<>(size);
         for (int i = 0; i != size; i++) {
            prices.add(Price.CREATOR.createFromParcel(parcel));
         }
      }
      List<Price> pricesHistory;
      if (parcel.readInt() == 0) {
         pricesHistory = null;
      } else {
         int size = parcel.readInt();
         pricesHistory = new ArrayList<>(size);
         for (int i = 0; i != size; i++) {
            pricesHistory.add(Price.CREATOR.createFromParcel(parcel));
         }
      }
      List<Price> pricesHistoryVariation;
      if (parcel.readInt() == 0) {
         pricesHistoryVariation = null;
      } else {
         int size = parcel.readInt();
         pricesHistoryVariation = new ArrayList<>(size);
         for (int i = 0; i != size; i++) {
            pricesHistoryVariation.add(Price.CREATOR.createFromParcel(parcel));
         }
      }
      // The rebuilt station holds new ArrayList instances for each non-null list, separate from
      // the sender's lists.
      return new Station(id, name, latitude, longitude, zipCode, address, city, countryCode, services,
            openingHours, prices, pricesHistory, pricesHistoryVariation);
   }
   
   @java.lang.Override()
   @org.jetbrains.annotations.NotNull()
   public app.station.Station[] newArray(int size) {
      return new Station[size];
   }
}
}
