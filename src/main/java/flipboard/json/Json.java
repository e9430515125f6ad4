package flipboard.json;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class for converting JSON to and from object models.
 */
public class Json {
    /**
     * Stays null until registerTypes runs; every read and write method below depends on it.
     */
    private static Gson gson;

    /**
     * Gets the underlying gson instance that Json uses.
     */
    public static Gson gsonInstance() {
        return gson;
    }

    /**
     * Converts an JSONObject to a Map.
     */
    static Map objectToMap(JsonObject jsonObject) {
        return convertObject(jsonObject);
    }

    /**
     * Close failures are only printed, so callers never see an IOException from cleanup.
     */
    private static void closeQuietly(Closeable reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Convert JSONObject to Map recursively.
     */
    private static Map<String, Object> convertObject(JsonObject jsonObject) {
        // Nested objects become maps and arrays become lists, recursively, through toJavaValue.
        Map<String, Object> result = new ArrayMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            result.put(entry.getKey(), toJavaValue(entry.getValue()));
        }

        return result;
    }

    /**
     * Parse JSON from a file.
     */
    public static <T> T readFile(File file, TypeToken<T> type) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            return gson.fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Parse JSON from a file into the object supplied, or null if parse fails.
     */
    public static <T> T readFileAs(File file, Class<T> type) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            return gson.fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Parse from a stream.
     */
    public static <T> T readStream(InputStream inputStream, TypeToken<T> type) {
        try {
            return gson.fromJson(new InputStreamReader(inputStream), type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static <T> T readStreamAs(InputStream inputStream, Class<T> type) {
        try {
            return gson.fromJson(new InputStreamReader(inputStream), type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Parse JSON from a string.
     */
    public static <T> T fromString(String json, TypeToken<T> type) {
        // Any failure, including a null gson, is printed and turned into a null result.
        try {
            return gson.fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Parse JSON from a string as an object of the given class.
     */
    public static <T> T fromStringAs(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Parse JSON from an array of bytes.
     */
    public static <T> T fromBytes(byte[] jsonBytes, TypeToken<T> type) {
        return readStream(new ByteArrayInputStream(jsonBytes), type);
    }

    /**
     * Parse JSON from an array of bytes as an object of the given class.
     */
    public static <T> T fromBytesAs(byte[] jsonBytes, Class<T> type) {
        return readStreamAs(new ByteArrayInputStream(jsonBytes), type);
    }

    /**
     * Wrap a stream of JSON objects of the given class.
     *
     * @param inputStream to read JSON from.
     * @param type        the type of object in the stream
     * @return a closeable iterator over the objects in the stream, or an empty one if it cannot be created.
     */
    public static <T> CloseableIterator<T> streamOf(InputStream inputStream, Class<T> type) {
        // Construction errors give an empty iterator; the reader and stream then stay open.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            return new JsonLinesIterator<>(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return new EmptyCloseableIterator<>();
        }
    }

    /**
     * Wrap a stream of JSON objects read with a lenient reader.
     *
     * @param inputStream to read JSON from.
     * @param typeToken   type token describing the objects in the stream
     * @return a closeable iterator over the objects in the stream, or an empty one if it cannot be created.
     */
    public static <T> CloseableIterator<T> streamOfType(InputStream inputStream, TypeToken<T> typeToken) {
        // Lenient mode accepts several top-level values and other relaxed syntax in one stream.
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
        jsonReader.setLenient(true);
        try {
            return new JsonObjectIterator<>(jsonReader, gson, typeToken);
        } catch (Throwable t) {
            t.printStackTrace();
            return new EmptyCloseableIterator<>();
        }
    }




    /**
     * Gets an instance of Gson
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * Convert a JSON element to an appropriate plain Java value.
     */
    private static Object toJavaValue(JsonElement element) {
        // JSON null becomes Java null, so maps built from objects may hold null values.
        if (element.isJsonObject()) {
            // that means key-value pairs
            return convertObject(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            // that means array
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<>(array.size());
            for (JsonElement el : array) {
                list.add(Json.toJavaValue(el));
            }
            return list;
        } else if (element.isJsonNull()) {
            return null;
        } else {
            // primitives
            JsonPrimitive jsonPrimitive = element.getAsJsonPrimitive();
            if (jsonPrimitive.isBoolean()) {
                return jsonPrimitive.getAsBoolean();
            } else if (jsonPrimitive.isString()) {
                return jsonPrimitive.getAsString();
            } else {
                // Here the primitive is a number value. Converting to big integer if the value is an integer,
                // otherwise to big decimal
                String value = jsonPrimitive.getAsString();
                try {
                    return new BigInteger(value);
                } catch (NumberFormatException ignore) {
                }

                return new BigDecimal(value);
            }
        }
    }

    /**
     * The plain Gson returned here has no UnknownElementsAdapter, so adapters can use it without
     * recursing into themselves.
     */
    private static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();

        // override to return as map
        gsonBuilder.registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
            @Override
            public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // Throws IllegalStateException if the element is not a JSON object.
                return objectToMap(json.getAsJsonObject());
            }
        });

        return gsonBuilder.create();
    }

    /**
     * Register types for JSON parsing using Gson.
     *
     * @param classes type list
     */
    @SafeVarargs
    public static void registerTypes(Class<? extends HasUnknownElements>... classes) {
        GsonBuilder typeAdapterBuilder = new GsonBuilder();
        typeAdapterBuilder.disableHtmlEscaping();
        Gson gson = createGson();
        for (Class<? extends HasUnknownElements> cls : classes) {
            // Hierarchy registration also covers subclasses of each listed class.
            typeAdapterBuilder.registerTypeHierarchyAdapter(cls, new UnknownElementsAdapter<>(cls, gson));
        }

        Json.gson = typeAdapterBuilder.create();
    }

    /**
     * Parse a JSON list from a string, or an empty list if parsing fails.
     */
    public static <T> List<T> listFromString(String json, TypeToken<List<T>> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
            // Raw, immutable empty list; callers must not add to it.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Adapter for handling JSONObjects that may have unknown fields and need to be preserved.
     */
    private final static class UnknownElementsAdapter<T extends HasUnknownElements> extends TypeAdapter<T> {
        final Class<T> type;
        final Gson gson;

        UnknownElementsAdapter(Class<T> type, Gson gson) {
            this.type = type;
            this.gson = gson;
        }

        @Override
        public T read(JsonReader reader) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonNull()) {
                return null;
            }
            T object;
            Map unknownElements = objectToMap(element.getAsJsonObject());
            // Re-serializes through the shared gson, so Maps go through the Map deserializer.
            String json = Json.toJson(unknownElements);
            //noinspection unchecked
            object = gson.fromJson(json, type);
            //noinspection unchecked
            object.setUnknownElements(unknownElements);
            return object;
        }

        @Override
        public void write(JsonWriter out, T value) {
            if (value == null) {
                Json.gsonInstance().toJson(JsonNull.INSTANCE, out);
                return;
            }
            Map<String, Object> unknownElements = value.getUnknownElements();
            // Cleared first so the unknown map is not serialized as a field of the known output.
            value.setUnknownElements(null); // cleared while the known fields are serialized
            Map knownElements = objectToMap(JsonParser.parseString(gson.toJson(value)).getAsJsonObject());
            Map<String, Object> finalElements = knownElements;
            if (unknownElements != null && !unknownElements.isEmpty()) {
                // combine known and unknown elements
                finalElements = new ArrayMap<>();
                // Unknown entries go in first so known fields with the same key overwrite them.
                // Example: unknown {a:1, b:2} and known {b:3} give {a:1, b:3}.
                finalElements.putAll(unknownElements);
                finalElements.putAll(knownElements);
            }
            Json.gsonInstance().toJson(finalElements, Map.class, out);
            // Not reached if serialization throws, and the object would then keep a null map.
            value.setUnknownElements(unknownElements); // restore old unknown elements
        }
    }

    /**
     * Creates JSON from an object.
     */
    public static String toJson(Object object) {
        try {
            return gson.toJson(object);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Outputs JSON to a file. If the folder doesn't exist, this method creates it.
     */
    public static void writeFile(Object object, File file) {
        // mkdirs on the file path itself creates a directory of that name; delete then removes it,
        // and createNewFile makes an empty file.
        try {
            file.mkdirs();
            file.delete();
            file.createNewFile();

            // The writer is not closed if toJson throws.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            gson.toJson(object, writer);
            closeQuietly(writer);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Write a JSON stream to an OutputStream. The stream must be closed by the caller.
     */
    public static void writeStream(Object obj, OutputStream stream) {
        // Flushed but never closed, so the caller's stream stays open.
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        try {
            gson.toJson(obj, writer);
            writer.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a JSON byte[] from an object using the default charset.
     */
    public static byte[] toJsonBytes(Object object) {
        try {
            // getBytes uses the platform default charset.
            return gson.toJson(object).getBytes();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /** Same as {@link #streamOf(InputStream, Class)}: the consecutive JSON objects of a stream. */
    public static <T> CloseableIterator<T> fromJsonStreaming(InputStream inputStream, Class<T> type) {
        return streamOf(inputStream, type);
    }

    /** Same as {@link #streamOfType(InputStream, TypeToken)}. */
    public static <T> CloseableIterator<T> fromJsonStreamingGson(InputStream inputStream, TypeToken<T> typeToken) {
        return streamOfType(inputStream, typeToken);
    }

    /** Same as {@link #fromString(String, TypeToken)}. */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        return fromString(json, type);
    }

    /** Same as {@link #listFromString(String, TypeToken)}. */
    public static <T> List<T> listFromJson(String json, TypeToken<List<T>> type) {
        return listFromString(json, type);
    }

    /** Same as {@link #listFromString(String, TypeToken)}. */
    public static <T> List<T> fromStringList(String json, TypeToken<List<T>> type) {
        return listFromString(json, type);
    }

    /** Same as {@link #toJson(Object)}. */
    public static String toJsonString(Object object) {
        return toJson(object);
    }

    /** Same as {@link #writeStream(Object, OutputStream)}. */
    public static void writeJson(Object object, OutputStream stream) {
        writeStream(object, stream);
    }
}
