/*
 * Converts a vendor response between Java fields and an Avro generic record. One constructor reads
 * a decoded record and getGenericRecord writes one. The nested notification goes through
 * NotificationReference in both directions, and the status goes through VendorResponseStatus.
 */
package com.quabelor.messaging.schema.vendorresponses.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * This is a representation of a VendorResponse message.
 *  
 */
@Builder
@AllArgsConstructor
public class VendorResponse implements XAvroGenericRecord  {
	private @Getter @Setter UUID id;
	private @Getter @Setter Date received;
	private @Getter @Setter VendorResponseStatus status; 
	private @Getter @Setter NotificationReference notification;
	private @Getter @Setter String detail;
	private @Getter @Setter String errorCode;
	private @Getter @Setter String errorMessage;
	

	/**
	 * Fields are copied by reference, so the copy shares the same Date and NotificationReference
	 * objects as the source.
	 */
	public VendorResponse(VendorResponse v) {
		this.id = v.getId();
		this.notification = v.getNotification();
		this.status = v.getStatus();
		
		this.received = v.getReceived();
		this.detail = v.getDetail();
		this.errorCode = v.getErrorCode();
		this.errorMessage = v.getErrorMessage();
	}
	
	public VendorResponse(GenericRecord inbound) {
		this.id = getSafeUUIDValue(inbound.get("id"));
		// An unknown status name makes valueOf throw IllegalArgumentException.
		this.status = VendorResponseStatus.valueOf(getSafeStringValue(inbound.get("status")));
		// A missing notification field passes null into a constructor marked @NonNull, which
		// throws NullPointerException.
		this.notification = new NotificationReference((GenericRecord)inbound.get("notification"));
		
		this.received = getSafeDateValue(inbound.get("received"));
		this.detail = getSafeStringValue(inbound.get("detail"));
		
		this.errorCode = getSafeStringValue(inbound.get("errorCode"));
		this.errorMessage = getSafeStringValue(inbound.get("errorMessage"));
	}
	
	@Override
	public GenericRecord getGenericRecord() {
		// A null received time is written as the current epoch milliseconds. Id and notification
		// must be set, since methods are called on both.
		return new GenericRecordBuilder(getSchema())
				.set("id", id.toString())
				.set("received", (this.received==null)? System.currentTimeMillis() : this.received.getTime())
				.set("status",getGenericEnum(status))
				.set("notification",notification.getGenericRecord())
				.set("detail",getDetail())
				.set("errorCode",getErrorCode())
				.set("errorMessage",getErrorMessage())
				.build();
	}
}
