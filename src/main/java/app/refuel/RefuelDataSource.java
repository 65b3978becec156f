/*
 * Contract for storing refuel records per Context and for telling registered listeners when the
 * stored set changes. The data methods have the compiled shape of Kotlin suspend functions. Each
 * takes a Continuation and returns, as Object, either its result or a suspension marker.
 */
package app.refuel;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.List;
import java.util.UUID;

public interface RefuelDataSource {

    void registerListener(RefuelListener listener);

    void unregisterListener(RefuelListener listener);

    Object getRefuels(
            Context context,
            Continuation<? super List<Refuel>> continuation);

    Object getRefuel(
            Context context,
            UUID refuelId,
            Continuation<? super Refuel> continuation);

    Object addRefuel(
            Context context,
            Refuel refuel,
            Continuation<? super Unit> continuation);

    Object removeRefuel(
            Context context,
            Refuel refuel,
            Continuation<? super Unit> continuation);

    interface RefuelListener {

        void onRefuelsChanged();
    }
}
