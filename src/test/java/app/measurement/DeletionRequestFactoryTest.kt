/*
 * Tests that DeletionRequestFactory.newBuilder returns a new DeletionRequest builder on each call.
 * A request built with only domain URIs keeps those URIs and ends up with DELETION_MODE_ALL.
 */
package app.measurement

import android.adservices.measurement.DeletionRequest
import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeletionRequestFactoryTest {
    @Test
    fun eachCallGivesItsOwnBuilder() {
        val builder = DeletionRequestFactory.newBuilder()
        // If two calls shared one builder, settings made for one request would show up in another
        // request.
        assertNotSame(builder, DeletionRequestFactory.newBuilder())

        val request = builder.setDomainUris(listOf(Uri.parse("https://example.org"))).build()
        assertEquals(listOf(Uri.parse("https://example.org")), request.domainUris)
        // No mode is set on the builder, so this is the mode the request gets without one.
        assertEquals(DeletionRequest.DELETION_MODE_ALL, request.deletionMode)
    }
}
