/*
 * Static helpers for Jackson serializers and deserializers that write named fields to a
 * JsonGenerator and read them back from a JsonNode tree. Reads are layered: a per-node reader
 * turns a missing or JSON-null node into null, and a per-field variant first checks that the field
 * exists. A Nonnull variant turns a null result into an IllegalArgumentException through Spring's
 * Assert, and a try variant logs I/O errors at debug level and returns null. Each plain writer
 * always emits its field, while its Optional twin skips the field when the value is null (or
 * empty, for collections). Serializable values travel as Java-serialized, base64-encoded bytes and
 * are read back only through a class-name allowlist.
 */
package de.braretix.jackson2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.util.Assert;

/**
 * Utility class to make json serdes less painful.
 *
 */
@ParametersAreNonnullByDefault
public class JsonSerdesUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonSerdesUtil.class);

    /**
     * Classes that readSerializable creates: plain values and collections from java.lang, java.math and
     * java.util, SAML credentials, and arrays of these.
     */
    private static final Pattern SERIALIZABLE_CLASSES = Pattern.compile("\\[+[ZBCSIJFD]|(\\[+L)?"
            + "(java\\.(lang|math|util)\\.[^.;]+|org\\.springframework\\.security\\.saml\\.[^;]+);?");

    /**
     * The parser's codec must be an ObjectMapper, since any other codec makes the cast throw
     * ClassCastException; the current value is read as a tree that the field readers below then
     * query.
     */
    @CheckForNull
    public static final JsonNode readTree(final JsonParser parser) throws JsonProcessingException, IOException {

        return ObjectMapper.class.cast(parser.getCodec()).readTree(parser);
    }

    public static final void writeBoolean(final JsonGenerator gen, final String fieldName, final boolean value)
            throws IOException {

        gen.writeBooleanField(fieldName, value);
    }

    @CheckForNull
    public static final Boolean readBoolean(@Nullable final JsonNode jsonNode) {

        // Non-boolean nodes are converted by Jackson's asBoolean rules rather than rejected, so
        // only a null argument or a JSON-null node gives null.
        return jsonNode != null && !jsonNode.isNull() ? jsonNode.asBoolean() : null;
    }

    public static final boolean readBooleanNonnull(@Nullable final JsonNode jsonNode) {

        Boolean result = readBoolean(jsonNode);
        // Assert.notNull throws IllegalArgumentException, which also keeps the unboxing in the
        // return from meeting a null.
        Assert.notNull(result, "deserializer expected boolean value on node " + jsonNode);
        return result;
    }

    @CheckForNull
    public static final Boolean readBoolean(@Nullable final JsonNode jsonNode, final String fieldName) {

        // has() is true for a field set to JSON null, so {"a":null} and {} both give null, while
        // {"a":true} gives true.
        return jsonNode != null && jsonNode.has(fieldName) ? readBoolean(jsonNode.get(fieldName)) : null;
    }

    public static final boolean readBooleanNonnull(@Nullable final JsonNode jsonNode, final String fieldName) {

        Boolean result = readBoolean(jsonNode, fieldName);
        Assert.notNull(result, "deserializer expected string boolean on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    public static final void writeLong(final JsonGenerator gen, final String fieldName, final long value)
            throws IOException {

        gen.writeNumberField(fieldName, value);
    }

    @CheckForNull
    public static final Long readLong(@Nullable final JsonNode jsonNode) {

        // asLong coerces rather than checks: text "42" gives 42, a double is truncated, and text
        // that is not a number gives 0.
        return jsonNode != null && !jsonNode.isNull() ? jsonNode.asLong() : null;
    }

    public static final long readLongNonnull(@Nullable final JsonNode jsonNode) {

        Long result = readLong(jsonNode);
        Assert.notNull(result, "deserializer expected long value on node " + jsonNode);
        return result;
    }

    @CheckForNull
    public static final Long readLong(@Nullable final JsonNode jsonNode, final String fieldName) {

        return jsonNode != null && jsonNode.has(fieldName) ? readLong(jsonNode.get(fieldName)) : null;
    }

    public static final long readLongNonnull(@Nullable final JsonNode jsonNode, final String fieldName) {

        Long result = readLong(jsonNode, fieldName);
        Assert.notNull(result, "deserializer expected string long on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    public static void writeBinary(final JsonGenerator gen, final String fieldName, @Nullable final byte[] value)
            throws IOException {

        // Jackson writes the bytes as a base64 string in its default variant, which readBinary
        // decodes through binaryValue.
        gen.writeBinaryField(fieldName, value);
    }

    public static void writeOptionalBinary(
        final JsonGenerator gen, final String fieldName, @Nullable final byte[] value)
            throws IOException {

        // The field is left out entirely instead of being written as JSON null; both forms read
        // back as null.
        if (value != null) {
            writeBinary(gen, fieldName, value);
        }
    }

    @CheckForNull
    public static final byte[] readBinary(@Nullable final JsonNode jsonNode) throws IOException {

        // binaryValue decodes base64 text and returns the bytes of binary nodes, but gives null
        // for other node types, so a number node also fails readBinaryNonnull; malformed base64
        // raises an IOException.
        return jsonNode != null && !jsonNode.isNull() ? jsonNode.binaryValue() : null;
    }

    @Nonnull
    public static final byte[] readBinaryNonnull(@Nullable final JsonNode jsonNode) throws IOException {

        byte[] result = readBinary(jsonNode);
        Assert.notNull(result, "deserializer expected binary value on node " + jsonNode);
        return result;
    }

    @CheckForNull
    public static final byte[] readBinary(@Nullable final JsonNode jsonNode, final String fieldName)
            throws IOException {

        return jsonNode != null && jsonNode.has(fieldName) ? readBinary(jsonNode.get(fieldName)) : null;
    }

    @Nonnull
    public static final byte[] readBinaryNonnull(@Nullable final JsonNode jsonNode, final String fieldName)
            throws IOException {

        byte[] result = readBinary(jsonNode, fieldName);
        Assert.notNull(result, "deserializer expected binary value on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    public static void writeString(final JsonGenerator gen, final String fieldName, @Nullable final String value)
            throws IOException {

        gen.writeStringField(fieldName, value);
    }

    public static void writeOptionalString(
        final JsonGenerator gen, final String fieldName, @Nullable final String value)
            throws IOException {

        if (value != null) {
            writeString(gen, fieldName, value);
        }
    }

    @CheckForNull
    public static final String readString(@Nullable final JsonNode jsonNode) {

        return jsonNode != null && !jsonNode.isNull() ? jsonNode.asText() : null;
    }

    @Nonnull
    public static final String readStringNonnull(@Nullable final JsonNode jsonNode) {

        String result = readString(jsonNode);
        // hasText rejects null, empty and whitespace-only text, so {"name":""} fails here although
        // readString returns "" for it, and so does an object node, whose asText is empty.
        Assert.hasText(result, "deserializer expected string value on node " + jsonNode);
        return result;
    }

    @CheckForNull
    public static final String readString(@Nullable final JsonNode jsonNode, final String fieldName) {

        return jsonNode != null && jsonNode.has(fieldName) ? readString(jsonNode.get(fieldName)) : null;
    }

    @Nonnull
    public static final String readStringNonnull(@Nullable final JsonNode jsonNode, final String fieldName) {

        String result = readString(jsonNode, fieldName);
        Assert.hasText(result, "deserializer expected string value on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    @CheckForNull
    public static final <T> T readObject(@Nullable final JsonNode jsonNode, final JsonParser jp) throws IOException {

        // Only object nodes are converted; arrays, strings and numbers give null instead of an
        // error. The node is traversed with the parser's own codec, so the same mapper
        // configuration applies.
        return jsonNode != null && !jsonNode.isNull() && jsonNode.isObject()
                ? jsonNode.traverse(jp.getCodec()).readValueAs(new TypeReference<T>() {
                }) : null;
    }

    @CheckForNull
    public static final <T> T readObject(@Nullable final JsonNode jsonNode, final String fieldName,
            final JsonParser jp) throws IOException {

        return jsonNode != null && jsonNode.has(fieldName) ? readObject(jsonNode.get(fieldName), jp) : null;
    }

    @Nonnull
    public static final <T> T readObjectNonnull(@Nullable final JsonNode jsonNode, final String fieldName,
            final JsonParser jp) throws IOException {

        T result = readObject(jsonNode, fieldName, jp);
        // A field that is present but does not hold a JSON object fails here just as a missing
        // field does.
        Assert.notNull(result, "deserializer expected json object on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    @CheckForNull
    public static final <T> T tryReadObject(
        @Nullable final JsonNode jsonNode, final String fieldName, final JsonParser jp) {

        // Both malformed content and an absent field come back as null here, so the caller cannot
        // tell them apart.
        try {
            return readObject(jsonNode, fieldName, jp);
        } catch (IOException e) {
            LOGGER.debug("ignored object parser exception: ", e);
            return null;
        }
    }

    public static void writeObject(final JsonGenerator gen, final String fieldName, @Nullable final Object value)
            throws IOException {

        gen.writeObjectField(fieldName, value);
    }

    public static void writeOptionalObject(
        final JsonGenerator gen, final String fieldName, @Nullable final Object value)
            throws IOException {

        if (value != null) {
            writeObject(gen, fieldName, value);
        }
    }

    /**
     * The value is Java-serialized in memory, then base64-encoded with Spring's codec before
     * writeBinaryField encodes it a second time, so the JSON string is base64 of base64 text;
     * readSerializable removes both layers in reverse order. A null value is written as a
     * serialized null and reads back as null.
     */
    public static final void writeSerializable(
        final JsonGenerator gen, final String fieldName, @Nullable final Object value)
            throws IOException {

        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);

            oos.writeObject(value);
            oos.flush();
            // Flushing and closing push any block-buffered data into baos before its bytes are
            // taken.
            oos.close();
            gen.writeBinaryField(fieldName, Base64.encode(baos.toByteArray()));
        } finally {
            // Releases the stream when writeObject throws, for instance NotSerializableException
            // for a value that does not implement Serializable, since the parameter is typed
            // Object.
            if (oos != null) {
                oos.close();
            }
        }
    }

    public static void writeOptionalSerializable(
        final JsonGenerator gen, final String fieldName, @Nullable final Object value)
            throws IOException {

        if (value != null) {
            writeSerializable(gen, fieldName, value);
        }
    }

    @CheckForNull
    public static final Serializable readSerializable(@Nullable final JsonNode jsonNode)
            throws IOException, ClassNotFoundException {

        // A missing or JSON-null node yields null without opening any stream.
        if (jsonNode != null && !jsonNode.isNull()) {
            ObjectInputStream ois = null;
            try {
                // binaryValue removes Jackson's base64 layer and Base64.decode removes the one
                // added by writeSerializable; the constructor then reads the stream header and
                // throws if it is corrupt.
                ois = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(jsonNode.binaryValue()))) {

                    @Override
                    protected Class<?> resolveClass(final ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {

                        // Called for each non-proxy class descriptor in the stream, including the
                        // classes of elements nested in collections, before any instance is built;
                        // the name must match as a whole. For example "java.util.ArrayList",
                        // "[Ljava.lang.String;" and "[I" pass, while
                        // "java.util.concurrent.ConcurrentHashMap" fails because [^.;]+ allows no
                        // further dot.
                        if (!SERIALIZABLE_CLASSES.matcher(desc.getName()).matches()) {
                            throw new InvalidClassException(desc.getName(), "class not allowed in serialized field");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The cast checks only the top-level object; a serialized null passes through as
                // null.
                return Serializable.class.cast(ois.readObject());
            } finally {
                if (ois != null) {
                    ois.close();
                }
            }
        }
        return null;
    }

    @CheckForNull
    public static final Serializable tryReadSerializable(@Nullable final JsonNode jsonNode) {

        // The allowlist's InvalidClassException is an IOException, so a rejected class also comes
        // back as null here.
        try {
            return readSerializable(jsonNode);
        } catch (ClassNotFoundException | IOException e) {
            LOGGER.debug("ignored object parser exception: ", e);
            return null;
        }
    }

    @CheckForNull
    public static final Serializable readSerializable(@Nullable final JsonNode jsonNode, final String fieldName)
            throws IOException, ClassNotFoundException {

        return jsonNode != null && jsonNode.has(fieldName) ? readSerializable(jsonNode.get(fieldName)) : null;
    }

    @CheckForNull
    public static final Serializable tryReadSerializable(@Nullable final JsonNode jsonNode, final String fieldName) {

        try {
            return readSerializable(jsonNode, fieldName);
        } catch (ClassNotFoundException | IOException e) {
            LOGGER.debug("ignored object parser exception: ", e);
            return null;
        }
    }

    /**
     * A null or empty map is written as an explicit JSON null, not {}, and readMap reads that back
     * as an empty map. Entries whose key maps to null are dropped, a null mapped value becomes a
     * JSON-null field that readMap then skips, and fields follow the map's iteration order.
     */
    public static final <K, V> void writeStringMap(
        final JsonGenerator gen, final String fieldName, @Nullable final Map<K, V> map,
            final Function<K, String> keyMapper, final Function<V, String> valueMapper)
                throws IOException {

        if (map != null && !map.isEmpty()) {
            gen.writeObjectFieldStart(fieldName);
            for (Map.Entry<K, V> entry : map.entrySet()) {
                final String key = keyMapper.apply(entry.getKey());
                if (key != null) {
                    writeString(gen, key, valueMapper.apply(entry.getValue()));
                }
            }
            gen.writeEndObject();
        } else {
            gen.writeNullField(fieldName);
        }
    }

    public static final <K, V> void writeOptionalStringMap(
        final JsonGenerator gen, final String fieldName, @Nullable final Map<K, V> map,
            final Function<K, String> keyMapper, final Function<V, String> valueMapper)
                throws IOException {

        // Omitting the field makes readMap return null for it instead of an empty map.
        if (map != null && !map.isEmpty()) {
            writeStringMap(gen, fieldName, map, keyMapper, valueMapper);
        }
    }

    public static final <K> void writeSerializableMap(
        final JsonGenerator gen, final String fieldName, @Nullable final Map<K, ? extends Serializable> map,
            final Function<K, String> keyMapper)
                throws IOException {

        // Each value becomes a nested field encoded exactly as writeSerializable encodes it, so
        // readMap with a value mapper that calls readSerializable reverses it.
        if (map != null && !map.isEmpty()) {
            gen.writeObjectFieldStart(fieldName);
            for (Map.Entry<K, ? extends Serializable> entry : map.entrySet()) {
                final String key = keyMapper.apply(entry.getKey());
                if (key != null) {
                    writeSerializable(gen, key, entry.getValue());
                }
            }
            gen.writeEndObject();
        } else {
            gen.writeNullField(fieldName);
        }
    }

    public static final <K, V> void writeOptionalSerializableMap(
        final JsonGenerator gen, final String fieldName,
            @Nullable final Map<K, ? extends Serializable> map, final Function<K, String> keyMapper)
                throws IOException {

        if (map != null && !map.isEmpty()) {
            writeSerializableMap(gen, fieldName, map, keyMapper);
        }
    }

    /**
     * JSON-null and missing nodes never reach the mapper, so mappers need not handle NullNode.
     */
    @CheckForNull
    private static final <V> V mapNode(final Function<JsonNode, V> valueMapper, @Nullable final JsonNode valueNode) {

        return valueNode != null && !valueNode.isNull() ? valueMapper.apply(valueNode) : null;
    }

    @CheckForNull
    public static final <K, V> Map<K, V> readMap(
        @Nullable final JsonNode jsonNode, final String fieldName,
            final Function<String, K> keyMapper, final Function<JsonNode, V> valueMapper) {

        // Only a null jsonNode or an absent field gives null. fields() yields nothing for
        // non-object nodes, so {"m":null} or an array value gives an empty map.
        if (jsonNode != null && jsonNode.has(fieldName)) {
            ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
            jsonNode.get(fieldName).fields().forEachRemaining(field -> {
                final K key = keyMapper.apply(field.getKey());
                // The value mapper runs only for non-null keys, and null values are dropped
                // because ImmutableMap rejects nulls.
                final V value = key != null ? mapNode(valueMapper, field.getValue()) : null;
                if (value != null) {
                    builder.put(key, value);
                }
            });
            // build throws IllegalArgumentException when keyMapper has turned two names into the
            // same key; otherwise entries keep their JSON order.
            return builder.build();
        }
        return null;
    }

    @Nonnull
    public static final <K, V> Map<K, V> readMapNonnull(
        @Nullable final JsonNode jsonNode, final String fieldName, final Function<String, K> keyMapper,
            final Function<JsonNode, V> valueMapper) {

        // Only a null jsonNode or a missing field fails here; a field holding JSON null passes as
        // an empty map.
        final Map<K, V> result = readMap(jsonNode, fieldName, keyMapper, valueMapper);
        Assert.notNull(result, "deserializer expected object on field " + fieldName + " of node "
                + jsonNode);
        return result;
    }

    public static final <V> void writeStringArray(
        final JsonGenerator gen, final String fieldName, @Nullable final Iterable<V> values,
            final Function<V, String> valueMapper)
                throws IOException {

        // A null iterable is written as JSON null and an empty one as []; a null mapped element is
        // written by Jackson as a JSON null item.
        if (values != null) {
            gen.writeArrayFieldStart(fieldName);
            for (V value : values) {
                gen.writeString(valueMapper.apply(value));
            }
            gen.writeEndArray();
        } else {
            gen.writeNullField(fieldName);
        }
    }

    public static final <V> void writeOptionalStringArray(
        final JsonGenerator gen, final String fieldName, @Nullable final Iterable<V> values,
            final Function<V, String> valueMapper)
                throws IOException {

        // Null and empty iterables both omit the field, so readSet returns null for it.
        if (values != null && !Iterables.isEmpty(values)) {
            writeStringArray(gen, fieldName, values, valueMapper);
        }
    }

    @CheckForNull
    public static final <V> ImmutableSet<V> readSet(
        @Nullable final JsonNode jsonNode, final String fieldName, final Function<JsonNode, V> valueMapper) {

        if (jsonNode != null && jsonNode.has(fieldName)) {
            ImmutableSet.Builder<V> builder = ImmutableSet.builder();
            // elements() gives an array's items, an object's field values, and nothing for other
            // nodes. JSON-null items and null mapped values are dropped and duplicates collapse in
            // first-seen order, so ["a",null,"a","b"] mapped with asText gives {a, b}.
            jsonNode.get(fieldName).elements().forEachRemaining(valueNode -> {
                final V value = mapNode(valueMapper, valueNode);
                if (value != null) {
                    builder.add(value);
                }
            });
            return builder.build();
        }
        return null;
    }

    @Nonnull
    public static final <V> ImmutableSet<V> readSetNonnull(
        @Nullable final JsonNode jsonNode, final String fieldName, final Function<JsonNode, V> valueMapper) {

        // As with readMapNonnull, a field holding JSON null gives an empty set and passes.
        final ImmutableSet<V> result = readSet(jsonNode, fieldName, valueMapper);
        Assert.notNull(result, "deserializer expected array on field " + fieldName + " of node " + jsonNode);
        return result;
    }
}
