package fr.sylelin.android.core.data.adapter;

import androidx.annotation.Keep;

import json.core.TypeAdapter;

import java.io.IOException;

import app.station.ServicesMask;

import collections.Intrinsics;

import stream.JsonException;
import stream.JsonReader;
import stream.JsonWriter;

/**
 * Keep stops shrinking tools from removing or renaming this adapter.
 */
@Keep
public final class ServicesJsonAdapter extends TypeAdapter<ServicesMask> {
    @Override
    public ServicesMask read(JsonReader reader) throws JsonException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        return new ServicesMask(reader.nextInt());
    }

    @Override
    public void write(JsonWriter out, ServicesMask value) throws IOException {
        Intrinsics.checkNotNullParameter(out, "out");
        Intrinsics.checkNotNullParameter(value, "value");
        out.value(value.getMask());
    }
}
