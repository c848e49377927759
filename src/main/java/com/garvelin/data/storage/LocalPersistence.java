/*
 * Saves and loads single Java-serialized objects in the app's private file storage. Both methods
 * hold one shared static lock, so a read never overlaps a write made through this class in the
 * same process. Both swallow failures: a failed read returns null and a failed write gives the
 * caller no signal.
 */
package com.garvelin.data.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {

    private static final Object sLock = new Object();

    // Returns null if the object can't be read
    public static Object readObjectFromFile(Context context, String fileName) {
        Object result = null;
        synchronized (sLock) {
            try (FileInputStream fileInputStream = context.getApplicationContext().openFileInput(fileName);
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                result = objectInputStream.readObject();
            } catch (ClassNotFoundException | IOException ignored) { }
        }
        return result;
    }

    // IOExceptions are ignored here
    public static void writeObjectToFile(Context context, Object object, String fileName) {
        synchronized (sLock) {
            try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                objectOutputStream.writeObject(object);
                // Flushing the descriptor to disk before the streams close makes the written
                // object durable even if the process dies right after this call.
                fileOutputStream.getFD().sync();
            } catch (IOException ignored) { }
        }
    }

}
