/*
 * Holds a notification setup as one value: an on/off switch, which price-change types to report
 * and the ids of the fuels to watch. It is Parcelable, so it can travel in Intents and Bundles.
 * writeToParcel and NotificationSettingsCreator must keep the same field order: the enabled int,
 * the single int written by NotificationTypes, the id count and then each id. equals and hashCode
 * use the same three fields.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationSettings implements Parcelable {

    private final boolean enabled;

    private final NotificationTypes notificationTypes;

    private final List<Integer> fuelIds;

    /**
     * The list is stored as passed, without a copy, so later changes made through the caller's
     * reference show up in this object and in its equals and hashCode.
     */
    public NotificationSettings(final boolean enabled, final NotificationTypes notificationTypes, final List<Integer> fuelIds) {
        Intrinsics.checkNotNullParameter(notificationTypes, "notificationTypes");
        Intrinsics.checkNotNullParameter(fuelIds, "fuelIds");
        this.enabled = enabled;
        this.notificationTypes = notificationTypes;
        this.fuelIds = fuelIds;
    }

    public final List<Integer> getFuelIds() {
        return this.fuelIds;
    }

    public final NotificationTypes getNotificationTypes() {
        return this.notificationTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Companion factory = new Companion();

    public static final Parcelable.Creator<NotificationSettings> CREATOR = new NotificationSettingsCreator();

    public static final class Companion {
        /**
         * Gives a disabled setting with both price-change types on (createAll) for the given fuel
         * ids.
         */
        public final NotificationSettings createDefault(final List<Integer> checkedFuelsId) {
            Intrinsics.checkNotNullParameter(checkedFuelsId, "checkedFuelsId");
            return new NotificationSettings(false, NotificationTypes.factory.createAll(), checkedFuelsId);
        }

        private Companion() {
            super();
        }
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotificationSettings)) {
            return false;
        }
        NotificationSettings that = (NotificationSettings) o;
        if (this.enabled != that.enabled) {
            return false;
        }
        if (!Objects.equals(this.notificationTypes, that.notificationTypes)) {
            return false;
        }
        return Objects.equals(this.fuelIds, that.fuelIds);
    }

    /**
     * Combines the fields with multiplier 31, counting enabled as 1 or 0; for example enabled=true
     * gives (1*31 + typesHash)*31 + listHash.
     */
    public int hashCode() {
        int enabledHash = this.enabled ? 1 : 0;

        return (enabledHash * 0x1F + this.notificationTypes.hashCode()) * 0x1F + this.fuelIds.hashCode();
    }

    @Override
    public String toString() {
        boolean enabled = this.enabled;
        NotificationTypes types = this.notificationTypes;
        List<Integer> list = this.fuelIds;
        return "NotificationSettings(isEnabled=" + enabled + ", notificationTypes=" + types + ", fuelIds=" + list + ")";
    }

    public final boolean getEnabled() {
        return this.enabled;
    }


    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // The boolean travels as an int and is read back at the creator as "non-zero means true".
        out.writeInt(this.enabled ? 1 : 0);
        // The nested types write exactly one int into the same parcel, which
        // NotificationTypes.CREATOR reads back at the matching point.
        this.notificationTypes.writeToParcel(out, flags);
        List<Integer> list = this.fuelIds;
        // The size goes first so the reader knows how many ints follow. For enabled=true, types 3
        // and ids [1, 4], the parcel holds 1, 3, 2, 1, 4.
        out.writeInt(list.size());
        for (Integer id : list) {
            out.writeInt(id.intValue());
        }
    }

    public static final class NotificationSettingsCreator implements Creator<NotificationSettings> {
        @Override
        public final NotificationSettings createFromParcel(final Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            boolean enabled = parcel.readInt() != 0;
            NotificationTypes notificationTypes = NotificationTypes.CREATOR.createFromParcel(parcel);
            int size = parcel.readInt();
            // The list capacity is set from the size that was read; the loop then reads exactly
            // that many ints, in the order they were written.
            ArrayList<Integer> fuelIds = new ArrayList<>(size);
            for (int i = 0; i != size; ++i) {
                Integer id = parcel.readInt();
                fuelIds.add(id);
            }
            return new NotificationSettings(enabled, notificationTypes, fuelIds);
        }

        @Override
        public final NotificationSettings[] newArray(final int size) {
            return new NotificationSettings[size];
        }
    }
}
