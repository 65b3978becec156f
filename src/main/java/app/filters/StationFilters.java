package app.filters;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SortOrder;
import app.station.ServicesMask;

/**
 * The stations tab's filters, as the filters dialog sets them: the sort order of the list, the
 * services a station must offer (an empty mask asks for none) and whether stations out of the
 * chosen fuel are hidden. Travels as a Parcelable in the dialog's arguments and result.
 */
public final class StationFilters implements Parcelable {
    private final SortOrder sortComparatorType;
    private final ServicesMask services;
    private final boolean hideShortages;

    public StationFilters(SortOrder sortComparatorType, ServicesMask services, boolean hideShortages) {
        this.sortComparatorType = sortComparatorType;
        this.services = services;
        this.hideShortages = hideShortages;
    }

    /** No filter: sorted by distance, any services, shortages shown (AppPreferences' defaults). */
    public StationFilters() {
        this(SortOrder.LOCATION, new ServicesMask(), false);
    }

    public SortOrder getSortComparatorType() {
        return sortComparatorType;
    }

    public ServicesMask getServices() {
        return services;
    }

    public boolean getHideShortages() {
        return hideShortages;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StationFilters)) {
            return false;
        }
        StationFilters that = (StationFilters) other;
        return sortComparatorType == that.sortComparatorType
                && services.getMask() == that.services.getMask()
                && hideShortages == that.hideShortages;
    }

    @Override
    public int hashCode() {
        return (sortComparatorType.hashCode() * 31 + services.getMask()) * 31 + (hideShortages ? 1 : 0);
    }

    @Override
    public String toString() {
        return "StationFilters(sortComparatorType=" + sortComparatorType + ", services=" + services
                + ", hideShortages=" + hideShortages + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sortComparatorType.name());
        out.writeParcelable(services, flags);
        out.writeInt(hideShortages ? 1 : 0);
    }

    public static final Parcelable.Creator<StationFilters> CREATOR = new Parcelable.Creator<StationFilters>() {
        @Override
        public StationFilters createFromParcel(Parcel in) {
            SortOrder sort = SortOrder.valueOf(in.readString());
            ServicesMask services = in.readParcelable(ServicesMask.class.getClassLoader());
            return new StationFilters(sort, services, in.readInt() != 0);
        }

        @Override
        public StationFilters[] newArray(int size) {
            return new StationFilters[size];
        }
    };
}
