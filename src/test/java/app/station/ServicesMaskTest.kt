/*
 * Round-trips a ServicesMask and a NotificationTypes through an Android Parcel and checks that the
 * bits set or cleared after construction survive the trip.
 */
package app.station

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import app.core.NotificationTypes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServicesMaskTest {

    /**
     * Writes the object, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel even if reading throws.
     */
    private fun <T : Parcelable> T.throughParcel(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun theBitsSetSinceTheConstructorGoThroughAParcel() {
        val services = ServicesMask(0b1).apply {
            setH24(false)
            setCarWash(true)
            setTruckTrack(true)
        }
        // The constructor's 0b1 does not survive the setters, and the mask read back has only bits
        // 1 and 7 set.
        assertEquals(0b10000010, services.throughParcel(ServicesMask.CREATOR).mask)

        val types = NotificationTypes(0b1).apply {
            setPriceIncrease(false)
            setPriceDecrease(true)
        }
        // Starting from 0b1, the two setters leave 0b10: bit 0 is cleared and bit 1 is set.
        assertEquals(0b10, types.throughParcel(NotificationTypes.CREATOR).value)
    }
}
