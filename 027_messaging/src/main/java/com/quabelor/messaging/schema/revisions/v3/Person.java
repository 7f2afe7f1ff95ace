/*
 * Holds one person's data for the v3 messaging schema and converts it to and from Avro
 * GenericRecords. Reading goes through the GenericRecord constructor, which pulls each named field
 * through the getSafe helpers. Writing goes through getGenericRecord, which sets the same field
 * names on a record built from getSchema. The three map fields travel as JSON strings in the
 * record and as maps in memory, and the JSON getters and String setter overloads convert between
 * the two. A hand-written PersonBuilder, obtained from builder(), gathers values and passes them
 * all to the Lombok all-args constructor.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.RecipientStatus;
import com.quabelor.messaging.schema.revisions.v2.SiteReference;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Person implements XAvroGenericRecord {
    @NonNull private UUID id;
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
    /**
     * Free-form values keyed by name, stored in the Avro record as a JSON string, as attributes
     * and fields are too.
     */
    private Map<String, Object> properties;
    private Map<String, Collection<String>> attributes;
    private Map<String, String> fields;
    /**
     * Written as a nested sub-record, or as null when absent.
     */
    private SiteReference site;

    /**
     * Copies field by field, so the three maps and the site are shared with other rather than
     * duplicated, and a change to a map through one Person shows through the other.
     */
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
        this.attributes = other.attributes;
        this.fields = other.fields;
        this.site = other.site;
    }

    /**
     * Reads each field by its schema name; no null check is made on id here, so id holds whatever
     * getSafeUUIDValue returns.
     */
    public Person(@NonNull GenericRecord record) {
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
        // The record carries the map fields as JSON strings, which mapFromJson turns back into
        // maps typed by the field they are assigned to.
        this.properties = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("properties")));
        this.attributes = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("attributes")));
        this.fields = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("fields")));
        this.site = getSafeReferenceValue(record.get("site"), SiteReference.class);
    }

    /**
     * The builder's constructor is package-private, so code outside this package gets a
     * PersonBuilder only through this method.
     */
    public static PersonBuilder builder() {
        return new PersonBuilder();
    }

    /**
     * Uses the same field names the GenericRecord constructor reads, so a Person written here and
     * read back keeps its values. Status goes through getGenericEnum, each map through mapToJson,
     * and site becomes a nested record or null; GenericRecordBuilder checks each value against its
     * schema field as it is set.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
            .set("id", this.getId())
            .set("targetName", this.getTargetName())
            .set("status", this.getGenericEnum(this.getStatus()))
            .set("externalKey", this.getExternalKey())
            .set("externallyOwned", this.getExternallyOwned())
            .set("firstName", this.getFirstName())
            .set("language", this.getLanguage())
            .set("lastName", this.getLastName())
            .set("phoneLogin", this.getPhoneLogin())
            .set("timezone", this.getTimezone())
            .set("webLogin", this.getWebLogin())
            .set("properties", mapToJson(this.getProperties()))
            .set("attributes", mapToJson(this.getAttributes()))
            .set("fields", mapToJson(this.getFields()))
            .set("site", this.getSite() == null ? null : this.getSite().getGenericRecord())
            .build();
    }

    /**
     * Returns null for a null map rather than handing null to mapToJson, and the other two JSON
     * getters follow the same rule.
     */
    public String getPropertiesAsJson() {
        return this.properties == null ? null : mapToJson(this.properties);
    }

    public String getAttributesAsJson() {
        return this.attributes == null ? null : mapToJson(this.attributes);
    }
     
    public String getFieldsAsJson() {
        return this.fields == null ? null : mapToJson(this.fields);
    }

    public void setProperties(Map<String, Object> properties) { this.properties = properties; }
    public void setAttributes(Map<String, Collection<String>> attributes) { this.attributes = attributes; }
    public void setFields(Map<String, String> fields) { this.fields = fields; }

    /**
     * The String overloads parse JSON into the map, and a null string sets the map to null instead
     * of being parsed.
     */
    public void setProperties(String serializedProperties) { 
        this.properties = serializedProperties == null ? null : XAvroGenericRecord.mapFromJson(serializedProperties); 
    }
    public void setAttributes(String attributes) { 
        this.attributes = attributes == null ? null : XAvroGenericRecord.mapFromJson(attributes); 
    }
    public void setFields(String fields) { 
        this.fields = fields == null ? null : XAvroGenericRecord.mapFromJson(fields); 
    }

    /**
     * Offers the same chainable setters a Lombok builder would, plus String overloads for the
     * three maps, and keeps its own copy of every Person field until build.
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
        private Map<String, Collection<String>> attributes;
        private Map<String, String> fields;
        private SiteReference site;

        PersonBuilder() {
        
        }

        public PersonBuilder id(UUID id) {
            this.id = id; return this;
        }

        public PersonBuilder targetName(String targetName) {
            this.targetName = targetName; return this;
        }

        public PersonBuilder status(RecipientStatus status) {
            this.status = status; return this;
        }

        public PersonBuilder externalKey(String externalKey) {
            this.externalKey = externalKey; return this;
        }

        public PersonBuilder externallyOwned(Boolean externallyOwned) {
            this.externallyOwned = externallyOwned; return this;
        }
        
        public PersonBuilder firstName(String firstName) {
            this.firstName = firstName; return this;
        }

        public PersonBuilder language(String language) {
            this.language = language; return this;
        }

        public PersonBuilder lastName(String lastName) {
            this.lastName = lastName; return this;
        }

        public PersonBuilder phoneLogin(String phoneLogin) {
            this.phoneLogin = phoneLogin; return this;
        }

        public PersonBuilder timezone(String timezone) {
            this.timezone = timezone; return this;
        }

        public PersonBuilder webLogin(String webLogin) {
            this.webLogin = webLogin; return this;
        }

        public PersonBuilder properties(Map<String, Object> properties) {
            this.properties = properties; return this;
        }

        public PersonBuilder attributes(Map<String, Collection<String>> attributes) {
            this.attributes = attributes; return this;
        }
        
        public PersonBuilder fields(Map<String, String> fields) {
            this.fields = fields; return this;
        }

        /**
         * Unlike Person.setProperties(String), this passes the string, even a null one, straight
         * to mapFromJson, and the attributes and fields overloads below do the same.
         */
        public PersonBuilder properties(String propertiesAsString) {
            this.properties = XAvroGenericRecord.mapFromJson(propertiesAsString); return this;
        }

        public PersonBuilder attributes(String attributesAsString) {
            this.attributes = XAvroGenericRecord.mapFromJson(attributesAsString); return this;
        }
        
        public PersonBuilder fields(String fieldsAsString) {
            this.fields = XAvroGenericRecord.mapFromJson(fieldsAsString); return this;
        }

        public PersonBuilder site(SiteReference site) {
            this.site = site; return this;
        }

        /**
         * Passes the values in Person's field order, which the Lombok all-args constructor
         * follows, so reordering Person's fields means reordering these arguments. A null id makes
         * that constructor throw NullPointerException.
         */
        public Person build() {
            return new Person(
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
                this.attributes,
                this.fields,
                this.site
            );
        }

        /**
         * Lists every builder value in field order for logging and debugging.
         */
        @Override
        public String toString() {
            return String.format("com.quabelor.messaging.schema.revisions.v2.Person.PersonBuilder(id=%s, targetName=%s, status=%s, externalKey=%s, externallyOwned=%s, firstName=%s, language=%s, lastName=%s, phoneLogin=%s, timezone=%s, webLogin=%s, properties=%s, attributes=%s, fields=%s, site=%s)",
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
                this.attributes,
                this.fields,
                this.site
            );
        }
    }


}
