/*
 * Provides one shared pretty-printing Gson instance that writes a TransmitterId as its toString()
 * form and reads it back through the TransmitterId(String) constructor.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class GsonFactory {
    private static final Gson m_gson;

    static {
        // nullSafe() wraps the adapter so a null TransmitterId is written as JSON null without
        // reaching write().
        m_gson = new GsonBuilder().setPrettyPrinting().
                registerTypeAdapter(TransmitterId.class, new TransmitterIdAdapter().nullSafe()).
                create();
    }

    private GsonFactory() {

    }

    public static Gson get() {
        return m_gson;
    }

    private static class TransmitterIdAdapter extends TypeAdapter<TransmitterId> {

        @Override
        public void write(JsonWriter out, TransmitterId value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public TransmitterId read(JsonReader in) throws IOException {
            // Peeks first so a JSON null is consumed and turned into null instead of being passed
            // to nextString.
            JsonToken peek = in.peek();

            if (peek == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            String transmitterIdString = in.nextString();
            return new TransmitterId(transmitterIdString);
        }
    }
}
