package fuel;

import java.util.Comparator;

import app.station.FuelType;
import app.station.Station;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for station comparators tied to one fuel, measuring from an origin. Fuel and origin can be
 * changed through the setters, so the same comparator can order stations differently between
 * sorts. Both coordinates are nullable.
 */
public abstract class FuelComparator implements Comparator<Station> {

    private FuelType fuel;
    private Double latitude;
    private Double longitude;

    public FuelComparator(FuelType fuel, Double latitude, Double longitude) {
        Intrinsics.checkNotNullParameter(fuel, "fuel");
        this.fuel = fuel;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final FuelType getFuel() {
        return this.fuel;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final void setFuel(FuelType fuel) {
        Intrinsics.checkNotNullParameter(fuel, "<set-?>");
        this.fuel = fuel;
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
