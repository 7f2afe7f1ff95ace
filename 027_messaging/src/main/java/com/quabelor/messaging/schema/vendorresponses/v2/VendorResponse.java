/*
 * Converts a vendor response, with its notification reference and a map of string lists, between
 * Java fields and an Avro generic record. Reading turns Avro Utf8 keys and arrays into a HashMap
 * of Java string lists. Writing passes the Java map straight to the builder.
 */
package com.quabelor.messaging.schema.vendorresponses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.util.Utf8;

/**
 * This is a representation of a VendorResponse message.
 *  
 */
@Builder
@AllArgsConstructor
@Deprecated
public class VendorResponse implements XAvroGenericRecord  {
	private @Getter @Setter UUID id;
	private @Getter @Setter Date received;
	private @Getter @Setter VendorResponseStatus status; 
	private @Getter @Setter NotificationReference notification;
	private @Getter @Setter Map<String,List<String>> properties;
	
	/**
	 * The copy shares the source's Date, notification and properties map rather than duplicating
	 * them.
	 */
	public VendorResponse(VendorResponse v) {
		this.id = v.getId();
		this.received = v.getReceived();
		this.status = v.getStatus();
		this.notification = v.getNotification();
		this.properties = v.getProperties();
	}
	
	public VendorResponse(GenericRecord inbound) {
		this.id = getSafeUUIDValue(inbound.get("id"));
		this.received = getSafeDateValue(inbound.get("received"));
		this.status = getSafeEnumValue(VendorResponseStatus.class, inbound.get("status"));
		// A missing notification field reaches the @NonNull constructor as null and throws
		// NullPointerException.
		this.notification = new NotificationReference((GenericRecord)inbound.get("notification"));

		@SuppressWarnings("unchecked")
		final Map<Utf8, GenericData.Array<Utf8>> avroMap = (Map<Utf8, GenericData.Array<Utf8>>)inbound.get("properties");
		// If the field is absent or null, properties stays null.
		if ( avroMap != null ) {
			// Null keys become "", null lists stay null, and null list elements become "". For
			// example, {"a": ["x", null]} yields {"a": ["x", ""]}. If a null key collides with a
			// real "" key, the entry put last wins.
			this.properties = avroMap.entrySet()
			.stream()
			.collect( HashMap::new, (m, e) -> m.put( 
						(e.getKey() == null)? "" : e.getKey().toString(), //Key Mapper
						(e.getValue() == null)? null : e.getValue().stream().map( l -> (l == null) ? "" : l.toString()).collect(Collectors.toList())
					), Map::putAll);  
		}
	}
	
	@Override
	public GenericRecord getGenericRecord() {
		// A null received time is written as the current epoch milliseconds. Notification must be
		// set, since its getGenericRecord is called.
		return new GenericRecordBuilder(getSchema())
				.set("id", id)
				.set("received", (this.received==null)? System.currentTimeMillis() : this.received.getTime())
				.set("status",getGenericEnum(status))
				.set("notification",notification.getGenericRecord())
				.set("properties",getProperties())
				.build();
	}
}
