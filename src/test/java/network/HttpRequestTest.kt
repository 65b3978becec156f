package network

import android.app.Application
import java.nio.file.Path
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.StationServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpRequestTest {
    @Test
    fun aGetWithItsQueryAndHeadersGetsTheServersStatusAndBody() {
        // linkedMapOf keeps the query parameters in insertion order.
        val near = HttpRequest(server.baseUrl() + "stations", linkedMapOf("location" to "47.213857,-1.555287"))
            .addHeader("User-Token", "driver")
            .execute()
        assertEquals(200, near.code())
        assertTrue(near.body(), near.body().startsWith("[{") && near.body().contains("Relais Erdre"))

        // the headers reach the server: a quota lowered to nothing refuses the path
        val path = linkedMapOf("origin" to "47.21,-1.55", "destination" to "47.30,-1.50")
        val refused = HttpRequest(server.baseUrl() + "path", path)
            .addHeader("User-Token", "driver").addHeader("Extra-Quota", "-${StationServer.PATH_LIMIT}")
            .execute()
        // 429 is the HTTP status for too many requests; the body says why.
        assertEquals(429, refused.code())
        assertEquals("""{"error":"path quota used up"}""", refused.body())

        // An empty map sends the request with no query parameters.
        val unknown = HttpRequest(server.baseUrl() + "fuels", emptyMap()).execute()
        assertEquals(404, unknown.code())
        assertEquals("""{"error":"no such endpoint"}""", unknown.body())
    }

    companion object {
        private val localhost = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        /**
         * Captured before the server's also block below replaces the default factory, because
         * companion fields initialise in order.
         */
        private val previousSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        private val server = StationServer(
            Path.of("stubs/server/stations.json"), 0,
            HandshakeCertificates.Builder().heldCertificate(localhost).build().sslContext()
        ).also {
            // HttpRequest speaks HTTPS only: the client trusts the stand-in server's certificate
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build().sslSocketFactory()
            )
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // Stops the server first, then restores the socket factory captured before this class
            // changed it.
            server.stop()
            HttpsURLConnection.setDefaultSSLSocketFactory(previousSockets)
        }
    }
}
