/*
 * SMS content made of free text and an optional template reference, read from and written to an
 * Avro GenericRecord under the same two field names.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SmsPayload implements XAvroGenericRecord {
  private static final String TEXT_FIELD = "text";
  private static final String TEMPLATE_FIELD = "template";

  private String text;
  private SmsTemplateReference template;

  /**
   * The copy shares the same template reference object, and other must not be null.
   */
  public SmsPayload(SmsPayload other) {
    this.text = other.text;
    this.template = other.template;
  }

  public SmsPayload(GenericRecord record) {
    this.text = getSafeStringValue(record.get(TEXT_FIELD));
    this.template = getSafeReferenceValue(record.get(TEMPLATE_FIELD),
        SmsTemplateReference.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // A null template is written as a null field, because getGenericRecord cannot be called on a
    // missing reference.
    return new GenericRecordBuilder(getSchema())
        .set(TEXT_FIELD, getText())
        .set(TEMPLATE_FIELD, getTemplate() != null ? getTemplate().getGenericRecord() : null)
        .build();
  }
}
