/*
 * Value object for one language's wording of a response choice, converted to and from an Avro
 * GenericRecord. It holds four optional strings: a language code, a text response, a voice prompt
 * and a description. The GenericRecord constructor reads each field by name through
 * getSafeStringValue, and getGenericRecord writes the same four names back into a record built
 * against getSchema(). Both directions share the name constants, so a field renamed in the schema
 * needs only its constant changed.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ResponseChoiceTranslation implements XAvroGenericRecord {
	/**
	 * Avro field names used both when reading a record and when building one, so the two
	 * directions stay in step.
	 */
	private static final String LANGUAGE_CODE = "languageCode";
	private static final String TEXT_RESPONSE = "textResponse";
	private static final String VOICE_PROMPT = "voicePrompt";
	private static final String DESCRIPTION = "description";

	private String languageCode;

	private String textResponse;

	private String voicePrompt;

	private String description;

	public ResponseChoiceTranslation(@NonNull ResponseChoiceTranslation other) {
		this.languageCode = other.getLanguageCode();
		this.textResponse = other.getTextResponse();
		this.voicePrompt = other.getVoicePrompt();
		this.description = other.getDescription();
	}

	/**
	 * Each field is looked up by name and passed through getSafeStringValue before it is stored.
	 */
	public ResponseChoiceTranslation(@NonNull GenericRecord record) {
		this.languageCode = getSafeStringValue(record.get(LANGUAGE_CODE));
		this.textResponse = getSafeStringValue(record.get(TEXT_RESPONSE));
		this.voicePrompt = getSafeStringValue(record.get(VOICE_PROMPT));
		this.description = getSafeStringValue(record.get(DESCRIPTION));
	}

	@Override
	public GenericRecord getGenericRecord() {

		// All four fields are set explicitly, so build() never falls back on schema defaults for
		// them.
		return new GenericRecordBuilder(getSchema()).set(LANGUAGE_CODE, getLanguageCode())
				.set(TEXT_RESPONSE, getTextResponse()).set(VOICE_PROMPT, getVoicePrompt())
				.set(DESCRIPTION, getDescription()).build();
	}
}
