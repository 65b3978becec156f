/*
 * Immutable record of one refuelling: id, date, station, fuel id, price, total price, volume and
 * an optional note. Gson maps the fields by their serialized names, and Parcelable writes and
 * reads them in one fixed order through writeToParcel and the Creator. Its location is the
 * station's, so map code can place a refuel wherever its station is.
 */
package app.refuel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.time.OffsetDateTime;

import java.util.Objects;
import java.util.UUID;

import app.station.Located;
import app.station.Station;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;

public final class Refuel implements ListItem, Parcelable, Located {
    @SerializedName("id")
    private final UUID refuelId;
    @SerializedName("date")
    private final OffsetDateTime date;
    @SerializedName("station")
    private final Station station;
    @SerializedName("fuelId")
    private final int fuelId;
    @SerializedName("price")
    private final double price;
    @SerializedName("totalPrice")
    private final double totalPrice;
    @SerializedName("volume")
    private final double volume;
    /**
     * Nullable: the constructor does not check it, hashCode maps null to 0 and the parcel carries
     * it as a possibly null string.
     */
    @SerializedName("note")
    private final String note;

    /**
     * Android finds this static field by the name CREATOR when it rebuilds a Refuel from a parcel.
     */
    public static final Parcelable.Creator<Refuel> CREATOR = new Refuel.Creator();

    /**
     * id, date and station must be non-null; the checks throw before any field is set.
     */
    public Refuel(UUID id, OffsetDateTime date, Station station, int fuelId, double price, double totalPrice, double volume, String note) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(station, "station");

        this.refuelId = id;
        this.date = date;
        this.station = station;
        this.fuelId = fuelId;
        this.price = price;
        this.totalPrice = totalPrice;
        this.volume = volume;
        this.note = note;
    }

    @Override
    public double getLatitude() {
        // Latitude and longitude come from the station, not from the refuel itself.
        return this.station.getLatitude();
    }

    @Override
    public LatLng toLatLng() {
        return Located.LocatedHelpers.toLatLng(this);
    }

    public final OffsetDateTime getDate() {
        return this.date;
    }

    public final int getFuelId() {
        return this.fuelId;
    }

    public final UUID getRefuelId() {
        return this.refuelId;
    }

    public final String getNote() {
        return this.note;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public final double getPrice() {
        return this.price;
    }

    /**
     * Equal only to another Refuel whose eight fields all match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Refuel)) {
            return false;
        }

        Refuel that = (Refuel) other;

        if (!Objects.equals(this.refuelId, that.refuelId)) {
            return false;
        }
        if (!Objects.equals(this.date, that.date)) {
            return false;
        }
        if (!Objects.equals(this.station, that.station)) {
            return false;
        }
        if (this.fuelId != that.fuelId) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which keeps equals
        // consistent with Double.hashCode.
        if (Double.compare(this.price, that.price) != 0) {
            return false;
        }
        if (Double.compare(this.totalPrice, that.totalPrice) != 0) {
            return false;
        }
        if (Double.compare(this.volume, that.volume) != 0) {
            return false;
        }
        if (!Objects.equals(this.note, that.note)) {
            return false;
        }
        return true;
    }

    public final Station getStation() {
        return this.station;
    }

    public final double getTotalPrice() {
        return this.totalPrice;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals in the same order with the usual 31 multiplier, so equal
        // refuels hash alike.
        int result = 31 * this.refuelId.hashCode() + this.date.hashCode();
        result = 31 * result + this.station.hashCode();
        result = 31 * result + Integer.hashCode(this.fuelId);
        result = 31 * result + Double.hashCode(this.price);
        result = 31 * result + Double.hashCode(this.totalPrice);
        result = 31 * result + Double.hashCode(this.volume);
        return 31 * result + (this.note == null ? 0 : this.note.hashCode());
    }

    public final double getVolume() {
        return this.volume;
    }

    @Override
    public double getLongitude() {
        return station.getLongitude();
    }

    @Override
    public String toString() {
        return "Refuel(id=" + this.refuelId + ", date=" + this.date + ", station=" + this.station + ", fuelId=" + this.fuelId + ", price=" + this.price + ", totalPrice=" + this.totalPrice + ", volume=" + this.volume + ", note=" + this.note + ')';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // The write order here must match the read order in createFromParcel field for field;
        // changing one side alone scrambles every value after the change.
        out.writeSerializable(refuelId);
        out.writeSerializable(date);
        // The station is written inline without a class name, so the reader must call
        // Station.CREATOR directly rather than a generic readParcelable.
        station.writeToParcel(out, flags);
        out.writeInt(fuelId);
        out.writeDouble(price);
        out.writeDouble(totalPrice);
        out.writeDouble(volume);
        out.writeString(note);
    }

    public static final class Creator implements Parcelable.Creator<Refuel> {
        @Override
        public final Refuel createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, which reproduces the write order: id, date,
            // station, fuel id, then the three doubles and the note.
            return new Refuel((UUID) parcel.readSerializable(),
                    (OffsetDateTime) parcel.readSerializable(),
                    Station.CREATOR.createFromParcel(parcel),
                    parcel.readInt(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString());
        }

        @Override
        public final Refuel[] newArray(int size) {
            return new Refuel[size];
        }
    }
}
