/*
 * Turns a Serializable object into Base64 text through Java serialization and back, so objects can
 * be kept as strings.
 */
package com.eltanex.utill;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable objects to Base64 text and back, for keeping them in preferences.
 */
public class Base64Util {
    private static final String TAG = "Base64Util";

    /**
     * Returns null when the object cannot be serialized.
     */
    public static String objectToString(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // Base64.DEFAULT adds line breaks, which decoding with DEFAULT in stringToObject()
            // accepts.
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Text that is not Base64 of a serialized object throws, as does a class not on the classpath;
     * the stream is closed even when reading fails.
     */
    public static Object stringToObject(String str) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
