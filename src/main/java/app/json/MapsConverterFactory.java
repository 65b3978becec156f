/*
 * Lets Retrofit send LatLng and LatLngBounds values as parameter text. A point becomes "lat,lng"
 * and bounds become "neLat,neLng,swLat,swLng", each number fixed to four decimals by
 * Companion.formatCoordinate. Both converters are stateless singletons shared by every factory,
 * and factories are built only through Companion.create().
 */
package app.json;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class MapsConverterFactory extends Converter.Factory {

    public static final Companion Companion = new Companion();

    private MapsConverterFactory() {
    }

    @Override
    public Converter<?, String> stringConverter(final Type type,
                                                final Annotation[] annotations,
                                                final Retrofit retrofit) {
        // Only exact classes match; any other type gets null, so Retrofit falls through to the
        // next factory.
        return (type == LatLng.class) ?
                latLngAdapter :
                (type == LatLngBounds.class) ?
                        boundsAdapter :
                        null;
    }

    private static final class LatLngAdapter implements Converter<LatLng, String> {

        @Override
        public String convert(final LatLng latLng) {
            return Companion.formatCoordinate(latLng.latitude) + ',' +
                    Companion.formatCoordinate(latLng.longitude);
        }
    }

    private static final class LatLngBoundsAdapter implements Converter<LatLngBounds, String> {

        @Override
        public String convert(final LatLngBounds bounds) {

            final LatLng northeast = bounds.northeast;
            final LatLng southwest = bounds.southwest;

            // The north-east corner comes first, then the south-west, with latitude before
            // longitude in each.
            return
                    Companion.formatCoordinate(northeast.latitude) + ',' +
                            Companion.formatCoordinate(northeast.longitude) + ',' +
                            Companion.formatCoordinate(southwest.latitude) + ',' +
                            Companion.formatCoordinate(southwest.longitude);
        }
    }

    private static final LatLngAdapter latLngAdapter = new LatLngAdapter();

    private static final LatLngBoundsAdapter boundsAdapter = new LatLngBoundsAdapter();

    public static final class Companion {

        private Companion() {
        }

        public MapsConverterFactory create() {
            return new MapsConverterFactory();
        }

        /**
         * Rounds half up to four places, so 55.75583 becomes "55.7558" and 37.6 becomes "37.6000".
         * Locale.ENGLISH keeps the decimal point a dot, so the commas that join coordinates stay
         * the only commas in the output.
         */
        public String formatCoordinate(final double coord) {
            return String.format(Locale.ENGLISH, "%.4f", coord);
        }
    }
}
