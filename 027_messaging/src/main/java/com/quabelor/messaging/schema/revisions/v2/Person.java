/*
 * Holds one person's fields as a plain Java bean and converts it to and from an Avro
 * GenericRecord. The GenericRecord constructor reads each field by name, and getGenericRecord
 * writes the same names back, so the two are inverse mappings. The free-form properties map is
 * kept as a Map in memory but travels in the record as a JSON string, via mapFromJson and
 * mapToJson. The nested site reference is carried as its own nested record. The hand-written
 * PersonBuilder is the alternative to the Lombok constructors and must keep the same field list
 * and order.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/*
    NOTE: Lombok @AllArgsConstructor and @NoArgsConstructor are used to reduce boilerplate code.

          BE CAREFUL. If you add fields, your new field will be included in the generated @AllArgsConstructor
          and has to be added to the hand-written PersonBuilder as well.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data // setProperties is explicitly written, the other accessors are generated.
@Deprecated
public class Person  implements XAvroGenericRecord {

    /**
     * Field declaration order is the parameter order of the Lombok all-args constructor that
     * PersonBuilder.build calls, so reordering fields here changes which value lands where.
     */
    private UUID id;
    private String targetName;
    private RecipientStatus status;
    private String externalKey;
    private Boolean externallyOwned;
    private String firstName;
    private String language;
    private String lastName;
    private String phoneLogin;
    private String timezone;
    private String webLogin;
    private Map<String, Object> properties;
    private SiteReference site;


    public Person(@NonNull Person other) {

        this.id = other.id;
        this.targetName = other.targetName;
        this.status = other.status;
        this.externalKey = other.externalKey;
        this.externallyOwned = other.externallyOwned;
        this.firstName = other.firstName;
        this.language = other.language;
        this.lastName = other.lastName;
        this.phoneLogin = other.phoneLogin;
        this.timezone = other.timezone;
        this.webLogin = other.webLogin;
        this.properties = other.properties;
        this.site = other.site;
    }

    /**
     * Field names used with record.get must match the schema names written by getGenericRecord, or
     * the round trip silently loses that value. Enum, UUID, Boolean and reference conversion is
     * delegated to the getSafe helpers of XAvroGenericRecord.
     */
    public Person(@NonNull GenericRecord record) {

        super();

        this.id = getSafeUUIDValue(record.get("id"));
        this.targetName = getSafeStringValue(record.get("targetName"));
        this.status = getSafeEnumValue(RecipientStatus.class, record.get("status"));
        this.externalKey = getSafeStringValue(record.get("externalKey"));
        this.externallyOwned = getSafeBooleanValue(record.get("externallyOwned"));
        this.firstName = getSafeStringValue(record.get("firstName"));
        this.language = getSafeStringValue(record.get("language"));
        this.lastName = getSafeStringValue(record.get("lastName"));
        this.phoneLogin = getSafeStringValue(record.get("phoneLogin"));
        this.timezone = getSafeStringValue(record.get("timezone"));
        this.webLogin = getSafeStringValue(record.get("webLogin"));
        // The record's properties field is a JSON string, so it is read as a string first and then
        // parsed into a map.
        this.properties = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("properties")));
        this.site = getSafeReferenceValue(record.get("site"), SiteReference.class);
    }

    public static PersonBuilder builder() {

        return new PersonBuilder();
    }

    @Override
    public GenericRecord getGenericRecord() {

        // Three fields need conversion before writing: status becomes an Avro enum via
        // getGenericEnum, properties is serialized to JSON, and site becomes its own nested
        // record, or null when absent.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("targetName", getTargetName())
                .set("status", getGenericEnum(getStatus()))
                .set("externalKey", getExternalKey())
                .set("externallyOwned", getExternallyOwned())
                .set("firstName", getFirstName())
                .set("language", getLanguage())
                .set("lastName", getLastName())
                .set("phoneLogin", getPhoneLogin())
                .set("timezone", getTimezone())
                .set("webLogin", getWebLogin())
                .set("properties", mapToJson(getProperties()))
                .set("site", getSite() == null ? null : getSite().getGenericRecord())
                .build();
    }

    /**
     * Returns null for a null map instead of passing it to mapToJson, mirroring the null check in
     * setProperties(String).
     */
    public String getPropertiesAsJson() {

        return
                properties == null ?
                        null :
                        mapToJson(properties);
    }

    /*
        NOTE: There are 2 setProperties, one for JSON and one for the map.
     */
    public void setProperties(Map<String, Object> properties) {

        this.properties = properties;
    }

    /**
     * A null string clears the map rather than being parsed. Because both overloads take a
     * reference type, a call with a bare null literal is ambiguous and does not compile, so
     * callers must cast it to Map or String.
     */
    public void setProperties(String serializedProperties) {

        this.properties =
                serializedProperties == null ?
                        null :
                        XAvroGenericRecord.mapFromJson(serializedProperties);
    }

    /**
     * Mirrors every field of Person. A field added to Person needs a field, a setter method, a
     * build argument and a toString entry here too.
     */
    public static class PersonBuilder {

        private UUID id;
        private String targetName;
        private RecipientStatus status;
        private String externalKey;
        private Boolean externallyOwned;
        private String firstName;
        private String language;
        private String lastName;
        private String phoneLogin;
        private String timezone;
        private String webLogin;
        private Map<String, Object> properties;
        private SiteReference site;

        /**
         * Package-private, so code outside this package obtains a builder only through
         * Person.builder().
         */
        PersonBuilder() {
        }

        public PersonBuilder id(UUID id) {

            this.id = id;
            return this;
        }

        public PersonBuilder targetName(String targetName) {

            this.targetName = targetName;
            return this;
        }

        public PersonBuilder status(RecipientStatus status) {

            this.status = status;
            return this;
        }

        public PersonBuilder externalKey(String externalKey) {

            this.externalKey = externalKey;
            return this;
        }

        public PersonBuilder externallyOwned(Boolean externallyOwned) {

            this.externallyOwned = externallyOwned;
            return this;
        }

        public PersonBuilder firstName(String firstName) {

            this.firstName = firstName;
            return this;
        }

        public PersonBuilder language(String language) {

            this.language = language;
            return this;
        }

        public PersonBuilder lastName(String lastName) {

            this.lastName = lastName;
            return this;
        }

        public PersonBuilder phoneLogin(String phoneLogin) {

            this.phoneLogin = phoneLogin;
            return this;
        }

        public PersonBuilder timezone(String timezone) {

            this.timezone = timezone;
            return this;
        }

        public PersonBuilder webLogin(String webLogin) {

            this.webLogin = webLogin;
            return this;
        }

        public PersonBuilder properties(Map<String, Object> properties) {

            this.properties = properties;
            return this;
        }

        /**
         * Parses the JSON immediately with mapFromJson, with no null check, unlike
         * setProperties(String).
         */
        public PersonBuilder properties(String propertiesAsString) {

            this.properties = XAvroGenericRecord.mapFromJson(propertiesAsString);
            return this;
        }

        public PersonBuilder site(SiteReference site) {

            this.site = site;
            return this;
        }

        /**
         * Arguments must follow Person's field declaration order. Many of them are Strings, so a
         * swapped pair would still compile but fill the wrong fields.
         */
        public Person build() {

            return
                    new Person(
                            this.id,
                            this.targetName,
                            this.status,
                            this.externalKey,
                            this.externallyOwned,
                            this.firstName,
                            this.language,
                            this.lastName,
                            this.phoneLogin,
                            this.timezone,
                            this.webLogin,
                            this.properties,
                            this.site
                    );
        }

        /**
         * The properties map and the site reference are printed through their own toString
         * methods.
         */
        @Override
        public String toString() {

            return "com.quabelor.messaging.schema.revisions.v2.Person.PersonBuilder(id=" + this.id
                    + ", targetName=" + this.targetName
                    + ", status=" + this.status
                    + ", externalKey=" + this.externalKey
                    + ", externallyOwned=" + this.externallyOwned
                    + ", firstName=" + this.firstName
                    + ", language=" + this.language
                    + ", lastName=" + this.lastName
                    + ", phoneLogin=" + this.phoneLogin
                    + ", timezone=" + this.timezone
                    + ", webLogin=" + this.webLogin
                    + ", properties=" + this.properties
                    + ", site=" + this.site + ")";
        }
    }
}
