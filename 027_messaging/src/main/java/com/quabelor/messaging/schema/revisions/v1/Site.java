/*
 * Holds one site's address, locale and status data, plus references to organisation holidays, and
 * converts it to and from an Avro GenericRecord. The GenericRecord constructor reads each value by
 * field name, and getGenericRecord writes the values back under the same names, so the key
 * constants keep both directions in step. The nested holiday references go through list helpers in
 * each direction. Lombok generates the accessors, equality, builder, no-args and all-args
 * constructors.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Site implements XAvroGenericRecord {
  /**
   * These keys are shared by the reading constructor and getGenericRecord. Each must equal a field
   * name in the record's schema, or that value is lost on the way in or out.
   */
  private static final String SITE_ID = "siteId";
  private static final String ADDRESS_LINE_ONE = "addressLineOne";
  private static final String ADDRESS_LINE_TWO = "addressLineTwo";
  private static final String CITY = "city";
  private static final String COUNTRY = "country";
  private static final String EXTERNAL_KEY = "externalKey";
  private static final String EXTERNALLY_OWNED = "externallyOwned";
  private static final String LANGUAGE = "language";
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";
  private static final String NAME = "name";
  private static final String POSTAL_CODE = "postalCode";
  private static final String STATE = "state";
  private static final String STATUS = "status";
  private static final String TIMEZONE = "timezone";
  private static final String ORG_HOLIDAYS = "orgHolidays";

  @NonNull
  private UUID siteId;
  private String addressLineOne;
  private String addressLineTwo;
  private String city;
  @NonNull
  private String country;
  private String externalKey;
  /**
   * Because this is a primitive, it is false when no value is given, including when the no-args
   * constructor or the builder leaves it out.
   */
  private boolean externallyOwned;
  @NonNull
  private String language;
  private String latitude;
  private String longitude;
  @NonNull
  private String name;
  private String postalCode;
  private String state;
  @NonNull
  private String status;
  @NonNull
  private String timezone;
  /**
   * This can be null; getIds and getGenericRecord both test for null before they use the list.
   */
  private List<OrgHolidayReference> orgHolidays;

  /**
   * Copies field by field, but the orgHolidays list is assigned by reference, so the copy and the
   * source share one list.
   */
  public Site(@NonNull Site other) {
    this.siteId = other.siteId;
    this.addressLineOne = other.addressLineOne;
    this.addressLineTwo = other.addressLineTwo;
    this.city = other.city;
    this.country = other.country;
    this.externalKey = other.externalKey;
    this.externallyOwned = other.externallyOwned;
    this.language = other.language;
    this.latitude = other.latitude;
    this.longitude = other.longitude;
    this.name = other.name;
    this.postalCode = other.postalCode;
    this.state = other.state;
    this.status = other.status;
    this.timezone = other.timezone;
    this.orgHolidays = other.orgHolidays;
  }

  public Site(@NonNull GenericRecord record) {
    this.siteId = getSafeUUIDValue(record.get(SITE_ID));
    this.addressLineOne = getSafeStringValue(record.get(ADDRESS_LINE_ONE));
    this.addressLineTwo = getSafeStringValue(record.get(ADDRESS_LINE_TWO));
    this.city = getSafeStringValue(record.get(CITY));
    this.country = getSafeStringValue(record.get(COUNTRY));
    this.externalKey = getSafeStringValue(record.get(EXTERNAL_KEY));
    this.externallyOwned = getSafeBooleanValue(record.get(EXTERNALLY_OWNED));
    this.language = getSafeStringValue(record.get(LANGUAGE));
    this.latitude = getSafeStringValue(record.get(LATITUDE));
    this.longitude = getSafeStringValue(record.get(LONGITUDE));
    this.name = getSafeStringValue(record.get(NAME));
    this.postalCode = getSafeStringValue(record.get(POSTAL_CODE));
    this.state = getSafeStringValue(record.get(STATE));
    this.status = getSafeStringValue(record.get(STATUS));
    this.timezone = getSafeStringValue(record.get(TIMEZONE));
    // The raw List cast lets the helper turn the record's nested holiday records into
    // OrgHolidayReference objects.
    this.orgHolidays = toXAvroGenericRecordsList((List) record.get(ORG_HOLIDAYS), OrgHolidayReference.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // Every field of the schema is set by name. A null holiday list is written as null instead of
    // being passed to toGenericRecordsList.
    return new GenericRecordBuilder(getSchema())
            .set(SITE_ID, getSiteId())
            .set(ADDRESS_LINE_ONE, getAddressLineOne())
            .set(ADDRESS_LINE_TWO, getAddressLineTwo())
            .set(CITY, getCity())
            .set(COUNTRY, getCountry())
            .set(EXTERNAL_KEY, getExternalKey())
            .set(EXTERNALLY_OWNED, isExternallyOwned())
            .set(LANGUAGE, getLanguage())
            .set(LATITUDE, getLatitude())
            .set(LONGITUDE, getLongitude())
            .set(NAME, getName())
            .set(POSTAL_CODE, getPostalCode())
            .set(STATE, getState())
            .set(STATUS, getStatus())
            .set(TIMEZONE, getTimezone())
            .set(ORG_HOLIDAYS, getOrgHolidays() == null ? null : toGenericRecordsList(getOrgHolidays()))
            .build();
  }

  /**
   * Gives the holiday ids as strings, in list order. For example, two references give a list of
   * their two UUIDs in text form. With no list it gives an empty list, not null.
   */
  public List<String> getIds() {
    if (getOrgHolidays() == null) {
      return Collections.emptyList();
    }

    return getOrgHolidays()
            .stream()
            .map(OrgHolidayReference::getId)
            .map(UUID::toString)
            .collect(Collectors.toList());
  }
}
