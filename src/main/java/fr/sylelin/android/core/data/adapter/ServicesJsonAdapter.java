/*
 * Gson adapter that stores a ServicesMask as a bare JSON number. Reading wraps the next integer
 * token in a new mask, and writing emits the mask's integer. @Keep stops code shrinking from
 * removing or renaming the class.
 */
package fr.sylelin.android.core.data.adapter;

import androidx.annotation.Keep;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import app.station.ServicesMask;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

@Keep
public final class ServicesJsonAdapter extends TypeAdapter<ServicesMask> {
    @Override
    public ServicesMask read(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        // A JSON null or a number that is not an int, such as 1.5, makes nextInt throw instead of
        // producing a mask.
        return new ServicesMask(reader.nextInt());
    }

    @Override
    public void write(JsonWriter out, ServicesMask value) throws IOException {
        Intrinsics.checkNotNullParameter(out, "out");
        Intrinsics.checkNotNullParameter(value, "value");
        out.value(value.getMask());
    }
}
