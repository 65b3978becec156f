/*
 * Holds a path's end point as a sealed Parcelable with two cases. CurrentLocationPlace is a
 * singleton that writes nothing to the parcel. NamedPlace writes its four fields, and its CREATOR
 * reads them back in the same order.
 */
package app.station

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/**
 * A path's end: the user's current location, or a place picked by name. Parcelable, so the paths
 * search bar keeps both ends across a saved instance state.
 */
sealed class Place : Parcelable {
    override fun describeContents(): Int = 0

    object CurrentLocationPlace : Place() {
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        override fun toString(): String = "CurrentLocationPlace"

        @JvmField
        val CREATOR: Parcelable.Creator<CurrentLocationPlace> = object : Parcelable.Creator<CurrentLocationPlace> {
            // Nothing was written, so reading returns the same object and identity checks still
            // hold.
            override fun createFromParcel(source: Parcel): CurrentLocationPlace = CurrentLocationPlace

            override fun newArray(size: Int): Array<CurrentLocationPlace?> = arrayOfNulls(size)
        }
    }

    data class NamedPlace(
        val name: String,
        val description: String? = null,
        val latitude: Double,
        val longitude: Double,
    ) : Place() {
        fun toLatLng(): LatLng = LatLng(latitude, longitude)

        /**
         * The order here must match createFromParcel's reads, or the values end up in the wrong
         * fields.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(description)
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NamedPlace> = object : Parcelable.Creator<NamedPlace> {
                override fun createFromParcel(source: Parcel): NamedPlace =
                    NamedPlace(source.readString() ?: "", source.readString(), source.readDouble(), source.readDouble())

                override fun newArray(size: Int): Array<NamedPlace?> = arrayOfNulls(size)
            }
        }
    }
}
