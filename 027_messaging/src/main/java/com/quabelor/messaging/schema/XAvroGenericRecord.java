/*
 * Contract for wrappers around an Avro GenericRecord. Implementations supply getGenericRecord, and
 * the defaults derive schema lookup, Avro binary and Avro JSON from it. Static factories build
 * wrappers from a GenericRecord or from Avro JSON through the codec and the JSON mapper. Most
 * helpers turn raw field values, which may be null, into Java types; the reference helpers build
 * nested wrapper classes by reflection through a constructor taking one GenericRecord. Schemas are
 * looked up in the singleton XAvroSchemaRepository by canonical class name.
 */
package com.quabelor.messaging.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quabelor.messaging.serialization.Codec;
import com.quabelor.messaging.serialization.XAvroJsonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;

public interface XAvroGenericRecord {

    /**
     * T is only a type variable inside the anonymous TypeReference, so Jackson has no concrete
     * value type and builds its default types (maps, lists, strings, numbers); a mismatch with T
     * shows up later as a ClassCastException.
     */
    static <T> Map<String, T> mapFromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, new TypeReference<Map<String, T>>(){});
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to parse into a map this json: " + json + ". ", e);
        }
    }

    static <T> List<T> listFromJson(String json){
        try {
            return new ObjectMapper().readValue(json, new TypeReference<List<T>>(){});
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to parse into a list this json: " + json + ". ", e);
        }
    }

    static XAvroGenericRecord fromGenericRecord(GenericRecord record) {
        return Codec.Avro.Generic.instantiateXAvroGenericRecord(record);
    }

    static XAvroGenericRecord fromAvroJson(String avroJson) throws IOException {

        return XAvroJsonMapper.jsonToGenericRecord(avroJson);
    }

    /**
     * Any non-null value whose text is not "true", ignoring case, gives false; for example "yes"
     * gives false.
     */
    default Boolean getSafeBooleanValue(Object value) {
        if (value != null) {
            return Boolean.parseBoolean(value.toString());
        }
        return null;
    }

    default Boolean getSafeBooleanValue(Object value, Boolean defaultValue) {
        // The default applies only when value is null, because non-null input never yields null.
        Boolean b = this.getSafeBooleanValue(value);
        return (b != null) ? b : defaultValue;
    }

    default String getSafeStringValue(Object value) {
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    default <T extends Enum<T>> T getSafeEnumValue(Class<T> enumType, Object value){
        if (value != null){
            // The value's text must match a constant name exactly; otherwise Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf(enumType, getSafeStringValue(value));
        }
        return null;
    }

    default Integer getSafeIntValue(Object value) {
        if (value != null) {
            // Text that is not a number throws NumberFormatException instead of returning null;
            // parsing goes through toString, so any value whose text is a number is accepted.
            return Integer.parseInt(value.toString());
        }
        return null;
    }

    default Long getSafeLongValue(Object value) {
        if (value != null) {
            return Long.parseLong(value.toString());
        }
        return null;
    }

    default Date getSafeDateValue(Object value) {
        if (value != null) {
            // The value is read as milliseconds since the epoch; for example 1000 gives one second
            // after the epoch.
            return new Date(Long.parseLong(value.toString()));
        }
        return null;
    }

    default UUID getSafeUUIDValue(Object value) {
        if (value != null) {
            try {
                return UUID.fromString(value.toString());
            }
            catch (IllegalArgumentException e) {
                // Unlike the numeric helpers, malformed UUID text gives null instead of an
                // exception.
                return null;
            }
        }
        return null;
    }

    default List<String> getSafeStringList(Object object){
        // The value must be a List, and each element is converted with toString.
        return (object == null) ? null :((List<Object>)object).stream()
                .map(Object::toString).collect(Collectors.toList());
    }


    default <T extends Enum<T>> List<T>getSafeEnumList(List<?> list, Class<T> enumType){
        // Each element goes through getSafeEnumValue, so null elements stay null and unknown names
        // throw.
        return (list == null) ? null : list.stream().map(y ->
                        getSafeEnumValue(enumType, y))
                .collect(Collectors.toList());
    }

    /**
     * The target class must declare a constructor taking a single GenericRecord. Any reflective
     * failure, including an exception thrown inside that constructor, gives null; a value that is
     * not a GenericRecord fails the cast and is not caught.
     */
    @SuppressWarnings("unchecked")
    default <T extends XAvroGenericRecord> T getSafeReferenceValue(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        GenericRecord record = (GenericRecord) value;

        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(new Class[]{GenericRecord.class});
            return constructor.newInstance(record);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            return null;
        }
    }

    // Resolves the record class from the full name of the record's schema
    default <T extends XAvroGenericRecord> T getSafeReferenceValue(Object value) throws ClassNotFoundException {
        if (value == null) { return null; }
        GenericRecord record = (GenericRecord) value;
        // The schema's full name must be a loadable class, otherwise ClassNotFoundException
        // reaches the caller; the cast is unchecked, so a wrong T only fails where the result is
        // used.
        Class<T> clazz = (Class<T>) Class.forName(record.getSchema().getFullName());

        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(GenericRecord.class);
            return constructor.newInstance(record);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            return null;
        }
    }

    default <T> String mapToJson(Map<String, T> map) {
        try {
            return new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(
                    "Unable to serialize map to json. " + map.toString() + ". ", e);
        }
    }

    default <T> String listToJson(List<T> list){
        try {
            return new ObjectMapper().writeValueAsString(list) ;
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Unable to serialize list to json. " + list.toString() + ". ", e);
        }
    }

    default List<GenericRecord> toGenericRecordsList(List<? extends XAvroGenericRecord> list){
        return (list == null)? null : list.stream().map(e -> e.getGenericRecord()).collect(Collectors.toList());
    }

    // Assumes there is no mixture inside an array or only some records have a proper type.
    default <T extends XAvroGenericRecord> List<T> getSafeRecordsList(Object listObj) throws ClassNotFoundException {
        if (listObj == null) { return null; }
        // Each element's class comes from that element's own schema name, so T is not checked per
        // element; null elements stay null.
        List<Object> list = (List<Object>)listObj;

        List<T> returnList = new ArrayList<>(list.size());
        for (Object item : list) {
            returnList.add(this.<T>getSafeReferenceValue(item));
        }
        return returnList;
    }

    default <T extends XAvroGenericRecord> List<T> toXAvroGenericRecordsList(List<GenericRecord> list, Class<T> clazz){
        // An element whose constructor fails becomes a null entry rather than being dropped.
        return (list ==  null) ? null : list.stream().map(e -> getSafeReferenceValue(e, clazz)).collect(Collectors.toList());
    }


    default GenericEnumSymbol getGenericEnum(Enum enumValue) {
        if (enumValue == null) { return null; }
        // The enum's Avro schema is looked up by the enum class's canonical name, so that name
        // must be defined as a type in the .avsc file the repository picks for it.
        return (GenericEnumSymbol) GenericData.get().createEnum(
                enumValue.name(),
                XAvroSchemaRepository.getInstance().getSchemaByClassName(enumValue.getClass().getCanonicalName())
        );
    }

    default List<GenericEnumSymbol> toGenericEnumList(List<? extends Enum> list){
        if (list == null) { return null; }
        return list.stream()
                .map(y -> this.getGenericEnum(y))
                .collect(Collectors.toList());
    }

    //end of utility methods


    GenericRecord getGenericRecord();

    @NonNull
    default Schema getSchema() {
        // An implementation whose class name has no loadable schema fails here unless it overrides
        // getSchema, as IgnoredXAvroGenericRecord does.
        return this.getSchema(XAvroSchemaRepository.getInstance());
    }

    @NonNull
    default Schema getSchema(XAvroSchemaRepository schemaRepository) {
        // The canonical class name must equal the full name of a schema type the repository's
        // parser knows.
        return schemaRepository.getSchemaByClassName(this.getClass().getCanonicalName());
    }

    default byte[] toAvroBinary(XAvroTopicSchema topicSchema) {
        return Codec.Avro.Generic.serialize(topicSchema, this);
    }

    default String toAvroJson() {
        // Compact output unless pretty is requested.
        return this.toAvroJson(false);
    }

    default String toAvroJson(boolean pretty) {
        try {
            return XAvroJsonMapper.genericRecordToJson(this, pretty);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    default String toAvroJson(XAvroSchemaRepository schemaRepository, boolean pretty) {
        try {
            return XAvroJsonMapper.genericRecordToJson(schemaRepository, this, pretty);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
