/*
 * Maps one device entry between three forms: Lombok-generated bean accessors and builder, Jackson
 * JSON, and Avro GenericRecord. The record constructor reads each Avro field by its name constant
 * through the getSafe helpers. getGenericRecord writes the fields back under the same names
 * against getSchema(). The recipient and owner references are nested records, so each direction
 * hands them to their own conversion. The copy constructor duplicates field values without
 * touching Avro at all.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.RecipientReference;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Generated;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Lombok adds getters, setters, equals, hashCode, toString, a builder and both constructors.
 * Jackson skips JSON properties that have no matching field instead of failing.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device implements XAvroGenericRecord {

	/**
	 * Each constant is the Avro field name used both for reading in the record constructor and for
	 * writing in getGenericRecord. A value must match the schema field name exactly, spelling
	 * included, or that field is lost on read and rejected by GenericRecordBuilder.set on write.
	 */
	private static final String ORGANIZATION_UUID = "organizationUuid";
	private static final String DEVICE_UUID = "deviceUuid";
	private static final String IS_VISIBLE = "isVisible";
	private static final String SEQUENCE = "sequence";
  	private static final String NAME = "name";
	private static final String TARGET_NAME = "targetName";
  	private static final String RECIPIENT = "recipient";
	private static final String DEVICE_TYPE = "deviceType";
	private static final String STATUS = "status";
	private static final String EXTERNAL_KEY = "externalKey";
	private static final String EXTERNALLY_OWNED = "externallyOwned";
  	private static final String OWNER = "owner";
    private static final String DEFAULT_DEVICE = "defaultDevice";
	private static final String DELAY = "delay";
	private static final String DESCRIPTION = "description";
	private static final String TEST_STATUS = "testStatus";
	private static final String ACCOUNT_ID = "accountId";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String ALERT_SOUND = "alertSound";
	private static final String APN_TOKEN = "apnToken";
	private static final String SOUND_STATUS = "soundStatus";
	private static final String SOUND_THRESHOLD = "soundThreshold";
	private static final String COUNTRY = "country";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String PIN = "pin";
	private static final String ADDRESS = "address";
	private static final String AREA_CODE = "areaCode";
	private static final String TWO_WAY_DEVICE = "twoWayDevice";
	private static final String DIALING_CODE = "dialingCode";
	private static final String EXTENSION = "extension";
	private static final String DEVICE_SEQUENCE = "deviceSequence";
	private static final String PROVIDER_NAME = "providerName";
	private static final String PRIORITY_THRESHHOLD = "priorityThreshhold";
	private static final String DEVICE_NAME_UUID = "deviceNameUuid";

	/**
	 * Field order here fixes the parameter order of the Lombok all-args constructor, so inserting
	 * or moving a field changes that constructor's signature.
	 */
	private UUID organizationUuid;
	private UUID deviceUuid;
	/**
	 * Primitive flags and counters cannot hold null; with the no-args constructor they start as
	 * false and 0.
	 */
	private boolean isVisible;
	private long sequence;
	private String name;
	private String targetName;
	/**
	 * The recipient and owner types come from the v2 revisions package even though this class is
	 * in v1.
	 */
	private RecipientReference recipient;
	private String deviceType;
	private String status;
	private String externalKey;
	private boolean externallyOwned;
	private com.quabelor.messaging.schema.revisions.v2.PersonReference owner;
	/**
	 * Wrapper types here can stay null, unlike the primitive fields above, so callers must handle
	 * absence.
	 */
	private Boolean defaultDevice;
	private Long delay;
	private String description;
	private String testStatus;
	private String accountId;
	private String registrationId;
	private String alertSound;
	private String apnToken;
	private String soundStatus;
	private String soundThreshold;
	private String country;
	private String phoneNumber;
	private String pin;
	private String address;
	private String areaCode;
	private Boolean twoWayDevice;
	private String dialingCode;
	private String extension;
	private Long deviceSequence;
	private String providerName;
	private String priorityThreshhold;
	private UUID deviceNameUuid;
	
	public Device(@NonNull Device other) {
		this.organizationUuid = other.getOrganizationUuid();
		this.deviceUuid = other.getDeviceUuid();
		this.isVisible = other.isVisible();
		this.sequence = other.getSequence();
		this.name = other.getName();
		this.targetName = other.getTargetName();
		this.recipient = other.getRecipient();
		this.deviceType = other.getDeviceType();
		this.status = other.getStatus();
		this.externalKey = other.getExternalKey();
		this.externallyOwned = other.isExternallyOwned();
		this.owner = other.getOwner();
		this.defaultDevice = other.getDefaultDevice();
		this.delay = other.getDelay();
		this.description = other.getDescription();
		this.testStatus = other.getTestStatus();
		this.accountId = other.getAccountId();
		this.registrationId = other.getRegistrationId();
		this.alertSound = other.getAlertSound();
		this.apnToken = other.getApnToken();
		this.soundStatus = other.getSoundStatus();
		this.soundThreshold = other.getSoundThreshold();
		this.country = other.getCountry();
		this.phoneNumber = other.getPhoneNumber();
		this.pin = other.getPin();
		this.address = other.getAddress();
		this.areaCode = other.getAreaCode();
		this.twoWayDevice = other.getTwoWayDevice();
		this.dialingCode = other.getDialingCode();
		this.extension = other.getExtension();
		this.deviceSequence = other.getDeviceSequence();
		this.providerName = other.getProviderName();
		this.priorityThreshhold = other.getPriorityThreshhold();
		this.deviceNameUuid = other.getDeviceNameUuid();
	}

	public Device(@NonNull GenericRecord record) {
		organizationUuid = getSafeUUIDValue(record.get(ORGANIZATION_UUID));
		deviceUuid = getSafeUUIDValue(record.get(DEVICE_UUID));
		isVisible = getSafeBooleanValue(record.get(IS_VISIBLE));
		sequence = getSafeLongValue(record.get(SEQUENCE));
		  	name = getSafeStringValue(record.get(NAME));
		targetName = getSafeStringValue(record.get(TARGET_NAME));
		  	// The nested record is passed with the target class so getSafeReferenceValue can build
		  	// a RecipientReference rather than a raw GenericRecord.
		  	recipient = getSafeReferenceValue(record.get(RECIPIENT), RecipientReference.class);
		deviceType = getSafeStringValue(record.get(DEVICE_TYPE));
		status = getSafeStringValue(record.get(STATUS));
		externalKey = getSafeStringValue(record.get(EXTERNAL_KEY));
		externallyOwned = getSafeBooleanValue(record.get(EXTERNALLY_OWNED));
		  	// The owner is rebuilt the same way as the recipient, as a PersonReference from the v2
		  	// package.
		  	owner = getSafeReferenceValue(record.get(OWNER),
		  			com.quabelor.messaging.schema.revisions.v2.PersonReference.class);
        defaultDevice = getSafeBooleanValue(record.get(DEFAULT_DEVICE));
		delay = getSafeLongValue(record.get(DELAY));
		description = getSafeStringValue(record.get(DESCRIPTION));
		testStatus = getSafeStringValue(record.get(TEST_STATUS));
		accountId = getSafeStringValue(record.get(ACCOUNT_ID));
		registrationId = getSafeStringValue(record.get(REGISTRATION_ID));
		alertSound = getSafeStringValue(record.get(ALERT_SOUND));
		apnToken = getSafeStringValue(record.get(APN_TOKEN));
		soundStatus = getSafeStringValue(record.get(SOUND_STATUS));
		soundThreshold = getSafeStringValue(record.get(SOUND_THRESHOLD));
		country = getSafeStringValue(record.get(COUNTRY));
		phoneNumber = getSafeStringValue(record.get(PHONE_NUMBER));
		pin = getSafeStringValue(record.get(PIN));
		address = getSafeStringValue(record.get(ADDRESS));
		areaCode = getSafeStringValue(record.get(AREA_CODE));
		twoWayDevice = getSafeBooleanValue(record.get(TWO_WAY_DEVICE));
		dialingCode = getSafeStringValue(record.get(DIALING_CODE));
		extension = getSafeStringValue(record.get(EXTENSION));
		deviceSequence = getSafeLongValue(record.get(DEVICE_SEQUENCE));
		providerName = getSafeStringValue(record.get(PROVIDER_NAME));
		priorityThreshhold = getSafeStringValue(record.get(PRIORITY_THRESHHOLD));
		deviceNameUuid = getSafeUUIDValue(record.get(DEVICE_NAME_UUID));
	}

	/**
	 * Builds a record for getSchema() by setting every field under its name constant. The order of
	 * the set calls does not matter because the builder matches fields by name.
	 */
	@Override
	public GenericRecord getGenericRecord() {
		// The recipient and owner are first converted to nested records with their own
		// getGenericRecord. A null reference is passed through as null instead of being
		// dereferenced. GenericRecordBuilder.build checks the values against the schema, so a null
		// in a field the schema does not allow to be null fails here, not at set time.
		return new GenericRecordBuilder(getSchema())
			  .set(ORGANIZATION_UUID, getOrganizationUuid())
			  .set(DEVICE_UUID, getDeviceUuid())
			  .set(IS_VISIBLE, isVisible())
			  .set(SEQUENCE, getSequence())
			  .set(NAME, getName())
			  .set(TARGET_NAME, getTargetName())
			  .set(RECIPIENT, getRecipient() == null ? null : getRecipient().getGenericRecord())
			  .set(DEVICE_TYPE, getDeviceType())
			  .set(STATUS, getStatus())
			  .set(EXTERNAL_KEY, getExternalKey())
			  .set(EXTERNALLY_OWNED, isExternallyOwned())
			  .set(OWNER, getOwner() == null ? null : getOwner().getGenericRecord())
              .set(DEFAULT_DEVICE, getDefaultDevice())
			  .set(DELAY, getDelay())
			  .set(DESCRIPTION, getDescription())
			  .set(TEST_STATUS, getTestStatus())
			  .set(ACCOUNT_ID, getAccountId())
			  .set(REGISTRATION_ID, getRegistrationId())
			  .set(ALERT_SOUND, getAlertSound())
			  .set(APN_TOKEN, getApnToken())
			  .set(SOUND_STATUS, getSoundStatus())
			  .set(SOUND_THRESHOLD, getSoundThreshold())
			  .set(COUNTRY, getCountry())
			  .set(PHONE_NUMBER, getPhoneNumber())
			  .set(PIN, getPin())
			  .set(ADDRESS, getAddress())
			  .set(AREA_CODE, getAreaCode())
			  .set(TWO_WAY_DEVICE, getTwoWayDevice())
			  .set(DIALING_CODE, getDialingCode())
			  .set(EXTENSION, getExtension())
			  .set(DEVICE_SEQUENCE, getDeviceSequence())
			  .set(PROVIDER_NAME, getProviderName())
			  .set(PRIORITY_THRESHHOLD, getPriorityThreshhold())
			  .set(DEVICE_NAME_UUID, getDeviceNameUuid())
			  .build();
	}
}
