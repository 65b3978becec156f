package fuel;

import java.util.Comparator;

import app.station.FuelType;
import app.station.Station;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for station comparators tied to one fuel. Fuel and bounds can be changed through the
 * setters, so the same comparator can order stations differently between sorts. Both bounds are
 * nullable.
 */
public abstract class FuelComparator implements Comparator<Station> {

    private FuelType fuel;
    private Double lowerBound;
    private Double upperBound;

    public FuelComparator(FuelType fuel, Double lowerBound, Double upperBound) {
        Intrinsics.checkNotNullParameter(fuel, "fuel");
        this.fuel = fuel;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public final FuelType getFuel() {
        return this.fuel;
    }

    public final Double getLowerBound() {
        return this.lowerBound;
    }

    public final Double getUpperBound() {
        return this.upperBound;
    }

    public final void setFuel(FuelType fuel) {
        Intrinsics.checkNotNullParameter(fuel, "<set-?>");
        this.fuel = fuel;
    }

    public final void setLowerBound(Double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public final void setUpperBound(Double upperBound) {
        this.upperBound = upperBound;
    }
}
