/*
 * An immutable report about one station, holding its id, a FeedbackType, two optional messages and
 * an optional distance. Gson uses the @SerializedName annotations for its field and constant
 * names, and the class packs itself into Android Parcels. writeToParcel and
 * StationFeedbackCreator.createFromParcel must keep the same order: id, type name, message,
 * provider message, then a 0/1 flag, followed by the distance only when the flag is 1. equals and
 * hashCode both cover all five fields.
 */
package app.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class StationFeedback implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name when it rebuilds the object from a
     * Parcel.
     */
    public static final Parcelable.Creator<StationFeedback> CREATOR = new StationFeedback.StationFeedbackCreator();
    @SerializedName("stationId")
    private final long stationId;
    @SerializedName("type")
    private final app.feedback.StationFeedback.FeedbackType type;
    @SerializedName("message")
    private final String message;
    @SerializedName("providerReportMessage")
    private final String providerReportMessage;
    @SerializedName("distanceToLocation")
    private final Integer distanceToLocation;

    /**
     * type must be non-null because hashCode and writeToParcel dereference it; the messages and
     * the distance may be null.
     */
    public StationFeedback(long stationId, FeedbackType type, String message, String providerReportMessage,
            Integer distanceToLocation) {
        this.stationId = stationId;
        this.type = type;
        this.message = message;
        this.providerReportMessage = providerReportMessage;
        this.distanceToLocation = distanceToLocation;
    }

    public final Integer getDistanceToLocation() {
        return this.distanceToLocation;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getProviderReportMessage() {
        return this.providerReportMessage;
    }

    public final long getStationId() {
        return this.stationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final FeedbackType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StationFeedback)) {
            return false;
        }
        StationFeedback other = (StationFeedback) o;
        if (stationId != other.stationId) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (!Objects.equals(message, other.message)) {
            return false;
        }
        if (!Objects.equals(providerReportMessage, other.providerReportMessage)) {
            return false;
        }
        if (!Objects.equals(distanceToLocation, other.distanceToLocation)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Chains the five fields in declaration order with the multiplier 31. Null strings and a
        // null distance contribute 0, and Long.hashCode folds the id's high and low halves
        // together.
        int result = (Long.hashCode(stationId) * 31 + type.hashCode()) * 31;
        result = (result + (message == null ? 0 : message.hashCode())) * 31;
        result = (result + (providerReportMessage == null ? 0 : providerReportMessage.hashCode())) * 31;
        return result + (distanceToLocation != null ? distanceToLocation.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "StationFeedback(stationId=" + stationId + ", type=" + type + ", message=" + message
                + ", providerReportMessage=" + providerReportMessage
                + ", distanceToLocation=" + distanceToLocation + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(stationId);
        // The type is stored by constant name rather than its Gson name, so valueOf later receives
        // WRONG_PRICES, not wrongPrices; renaming a constant breaks reading parcels that hold the
        // old name.
        out.writeString(type.name());
        out.writeString(message);
        out.writeString(providerReportMessage);
        // A leading flag tells whether the optional distance follows
        if (distanceToLocation == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(distanceToLocation);
        }
    }

    public static final class StationFeedbackCreator implements Parcelable.Creator<StationFeedback> {
        @Override
        public final StationFeedback createFromParcel(Parcel parcel) {
            // Arguments are evaluated left to right, which matches the write order. The flag int
            // is read first, and a second readInt runs only when the flag is non-zero: 0 gives
            // null, while 1 followed by 250 gives 250.
            return new StationFeedback(parcel.readLong(), StationFeedback.FeedbackType.valueOf(parcel.readString()), parcel.readString(), parcel.readString(), parcel.readInt() == 0 ? null : parcel.readInt());
        }

        @Override
        public final StationFeedback[] newArray(int size) {
            return new StationFeedback[size];
        }
    }

    /**
     * Gson writes and reads each constant under the name in its annotation; for example,
     * CLOSED_STATION appears as closedStation.
     */
    public static enum FeedbackType {
        @SerializedName(
                value = "wrongPrices"
        )
        WRONG_PRICES,
        @SerializedName(
                value = "confirmPrices"
        )
        CONFIRM_PRICES,
        @SerializedName(
                value = "shortage"
        )
        SHORTAGE,
        @SerializedName(
                value = "wrongName"
        )
        WRONG_NAME,
        @SerializedName(
                value = "wrongPosition"
        )
        WRONG_POSITION,
        @SerializedName(
                value = "closedStation"
        )
        CLOSED_STATION,
        @SerializedName(
                value = "other"
        )
        OTHER;
    }
}
