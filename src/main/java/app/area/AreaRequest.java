/*
 * Holds one request's type, map center, country code and name, and email, with Gson mapping each
 * field to the JSON key in its SerializedName. writeToParcel and
 * AreaRequestCreator.createFromParcel move the same five fields through a Parcel in one fixed
 * order, so the two must change together. equals and hashCode both cover all five fields.
 */
package app.area;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * Immutable request serialized to JSON under the SerializedName keys and passed between components as a
 * Parcelable.
 */
public final class AreaRequest implements Parcelable {
    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AreaRequest> CREATOR = new AreaRequestCreator();

    @SerializedName("type")
    private final AreaType type;

    @SerializedName("center")
    private final LatLng center;

    @SerializedName("countryCode")
    private final String countryCode;

    @SerializedName("countryName")
    private final String countryName;

    @SerializedName("email")
    private final String email;

    public AreaRequest(AreaType type, LatLng center, String countryCode, String countryName, String email) {
        this.type = type;
        this.center = center;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.email = email;
    }

    public final LatLng getCenter() {
        return center;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened form carries no file descriptors.
        return 0;
    }

    public final AreaType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AreaRequest)) {
            return false;
        }
        AreaRequest that = (AreaRequest) other;
        if (type != that.type) {
            return false;
        }
        if (!Objects.equals(center, that.center)) {
            return false;
        }
        if (!Objects.equals(countryCode, that.countryCode)) {
            return false;
        }
        if (!Objects.equals(countryName, that.countryName)) {
            return false;
        }
        if (!Objects.equals(email, that.email)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with a multiplier of 31, and a null string field adds 0, so
        // equal objects hash alike as equals requires.
        int result = (type.hashCode() * 31 + center.hashCode()) * 31;
        result = (result + (countryCode == null ? 0 : countryCode.hashCode())) * 31;
        result = (result + (countryName == null ? 0 : countryName.hashCode())) * 31;
        return result + (email != null ? email.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AreaRequest(type=" + type + ", center=" + center + ", countryCode=" + countryCode + ", countryName="
                + countryName + ", email=" + email + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum goes in as its constant name and comes back through AreaType.valueOf, so
        // renaming a constant breaks parcels written before the rename.
        out.writeString(type.name());
        out.writeParcelable(center, flags);
        out.writeString(countryCode);
        out.writeString(countryName);
        out.writeString(email);
    }

    public enum AreaType {
        /**
         * Gson writes and reads this constant as "area_request" instead of its Java name.
         */
        @SerializedName("area_request")
        AREA_REQUEST;
    }

    public static final class AreaRequestCreator implements Parcelable.Creator<AreaRequest> {
        @Override
        public final AreaRequest createFromParcel(Parcel parcel) {
            // Reads run in the exact order writeToParcel wrote them: type name, center, country
            // code, country name, email. AreaRequest's class loader is passed so the LatLng can be
            // unparceled.
            return new AreaRequest(
                    AreaType.valueOf(parcel.readString()),
                    parcel.readParcelable(AreaRequest.class.getClassLoader()),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString());
        }

        @Override
        public final AreaRequest[] newArray(int size) {
            return new AreaRequest[size];
        }
    }
}
