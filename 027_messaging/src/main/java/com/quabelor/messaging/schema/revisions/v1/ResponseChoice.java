/*
 * Holds one selectable response option (its digit, text and voice prompts, language codes,
 * enum-typed contribution and action, and nested translations) and converts it to and from an Avro
 * GenericRecord. The GenericRecord constructor reads each value by the string constants declared
 * further down, and getGenericRecord writes the same fields back under the same names, so those
 * constants are the contract shared by both directions. Nested translations go through the list
 * helpers of XAvroGenericRecord in each direction. Instances come from the record constructor, the
 * copy constructor, or the hand-written builder, whose build step feeds Lombok's all-args
 * constructor.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Lombok generates getters, setters, equals and hashCode over all sixteen fields, and the all-args
 * constructor takes them in declaration order, which ResponseChoiceBuilder.build relies on.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResponseChoice implements XAvroGenericRecord {

    private UUID id;

    private Integer digit;

    private String textResponse;

    private String voicePrompt;

    private ResponseContribution contribution;

    private ResponseAction action;

    private Integer orderNumber;

    private String description;

    /**
     * Boxed so the value can stay null; for a boxed Boolean Lombok names the getter
     * getIsJoinConference, which both constructors and getGenericRecord call.
     */
    private Boolean isJoinConference;

    private String voicePromptLanguageCode;

    private String textResponseLanguageCode;

    private String descriptionLanguageCode;

    private String recordedPhrase;

    private String redirectUrl;

    private Boolean allowComments;

    /**
     * Null and empty are kept distinct: the copy constructor leaves a null list null instead of
     * turning it into an empty one.
     */
    private List<ResponseChoiceTranslation> translations;

    public ResponseChoice(@NonNull ResponseChoice other) {
        this.id = other.getId();
        this.digit = other.getDigit();
        this.textResponse = other.getTextResponse();
        this.voicePrompt = other.getVoicePrompt();
        this.contribution = other.getContribution();
        this.action = other.getAction();
        this.orderNumber = other.getOrderNumber();
        this.description = other.getDescription();
        this.isJoinConference = other.getIsJoinConference();
        this.voicePromptLanguageCode = other.getVoicePromptLanguageCode();
        this.textResponseLanguageCode = other.getTextResponseLanguageCode();
        this.descriptionLanguageCode = other.getDescriptionLanguageCode();
        this.recordedPhrase = other.getRecordedPhrase();
        this.redirectUrl = other.getRedirectUrl();
        this.allowComments = other.getAllowComments();
        // A fresh list is built by passing each element to a ResponseChoiceTranslation
        // constructor, so adding to or removing from the copy's list never changes the source's
        // list.
        this.translations =
                other.getTranslations() == null
                        ? null
                        : other.getTranslations()
                            .stream()
                            .map(ResponseChoiceTranslation::new)
                            .collect(Collectors.toList());
    }

    /**
     * Each value is looked up by its schema field name and passed through a getSafe helper
     * inherited from XAvroGenericRecord. The enum helpers are given the target enum class so the
     * raw Avro value can be turned into ResponseContribution or ResponseAction.
     */
    public ResponseChoice(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(RESPONSE_CHOICE_ID));
        this.digit = getSafeIntValue(record.get(DIGIT));
        this.textResponse = getSafeStringValue(record.get(TEXT_RESPONSE));
        this.voicePrompt = getSafeStringValue(record.get(VOICE_PROMPT));
        this.contribution = getSafeEnumValue(ResponseContribution.class, record.get(CONTRIBUTION));
        this.action = getSafeEnumValue(ResponseAction.class, record.get(ACTION));
        this.orderNumber = getSafeIntValue(record.get(ORDER_NUM));
        this.description = getSafeStringValue(record.get(DESCRIPTION));
        this.isJoinConference = getSafeBooleanValue(record.get(IS_JOIN_CONFERENCE));
        this.voicePromptLanguageCode = getSafeStringValue(record.get(VOICE_PROMPT_LANGUAGE_CODE));
        this.textResponseLanguageCode = getSafeStringValue(record.get(TEXT_RESPONSE_LANGUAGE_CODE));
        this.descriptionLanguageCode = getSafeStringValue(record.get(DESCRIPTION_LANGUAGE_CODE));
        this.recordedPhrase = getSafeStringValue(record.get(REC_PHRASE));
        this.redirectUrl = getSafeStringValue(record.get(REDIRECT_URL));
        this.allowComments = getSafeBooleanValue(record.get(ALLOW_COMMENTS));
        // The raw List cast is needed because GenericRecord.get returns Object. The helper
        // receives ResponseChoiceTranslation.class to know which type to build for each nested
        // record.
        this.translations =
                toXAvroGenericRecordsList((List) record.get(TRANSLATIONS), ResponseChoiceTranslation.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Avro's GenericRecordBuilder rejects a name that is not a field of getSchema(), and it
        // checks each value against its field schema. A null in a field whose schema does not
        // allow null therefore fails here instead of producing a record.
        return new GenericRecordBuilder(getSchema())
                .set(RESPONSE_CHOICE_ID, getId())
                .set(DIGIT, getDigit())
                .set(TEXT_RESPONSE, getTextResponse())
                .set(VOICE_PROMPT, getVoicePrompt())
                .set(CONTRIBUTION, getGenericEnum(getContribution()))
                .set(ACTION, getGenericEnum(getAction()))
                .set(ORDER_NUM, getOrderNumber())
                .set(DESCRIPTION, getDescription())
                .set(IS_JOIN_CONFERENCE, getIsJoinConference())
                .set(VOICE_PROMPT_LANGUAGE_CODE, getVoicePromptLanguageCode())
                .set(TEXT_RESPONSE_LANGUAGE_CODE, getTextResponseLanguageCode())
                .set(DESCRIPTION_LANGUAGE_CODE, getDescriptionLanguageCode())
                .set(REC_PHRASE, getRecordedPhrase())
                .set(REDIRECT_URL, getRedirectUrl())
                .set(ALLOW_COMMENTS, getAllowComments())
                .set(TRANSLATIONS, toGenericRecordsList(getTranslations()))
                .build();
    }

    /**
     * These strings must equal the field names in the Avro schema. A constant used on only one
     * side, or misspelled, would break the round trip between the record constructor and
     * getGenericRecord.
     */
    private static final String RESPONSE_CHOICE_ID = "id";

    private static final String DIGIT = "digit";

    private static final String TEXT_RESPONSE = "textResponse";

    private static final String VOICE_PROMPT = "voicePrompt";

    private static final String CONTRIBUTION = "contribution";

    private static final String ACTION = "action";

    private static final String ORDER_NUM = "orderNumber";

    private static final String DESCRIPTION = "description";

    private static final String IS_JOIN_CONFERENCE = "isJoinConference";

    private static final String VOICE_PROMPT_LANGUAGE_CODE = "voicePromptLanguageCode";

    private static final String TEXT_RESPONSE_LANGUAGE_CODE = "textResponseLanguageCode";

    private static final String DESCRIPTION_LANGUAGE_CODE = "descriptionLanguageCode";

    private static final String REC_PHRASE = "recordedPhrase";

    private static final String REDIRECT_URL = "redirectUrl";

    private static final String ALLOW_COMMENTS = "allowComments";

    private static final String TRANSLATIONS = "translations";

    /**
     * A builder is written by hand here rather than generated, so that the translation method can
     * append one element at a time.
     */
    public static ResponseChoiceBuilder builder() {
        return new ResponseChoiceBuilder();
    }

    public static class ResponseChoiceBuilder {
        private UUID id;
        private Integer digit;
        private String textResponse;
        private String voicePrompt;
        private ResponseContribution contribution;
        private ResponseAction action;
        private Integer orderNumber;
        private String description;
        private Boolean isJoinConference;
        private String voicePromptLanguageCode;
        private String textResponseLanguageCode;
        private String descriptionLanguageCode;
        private String recordedPhrase;
        private String redirectUrl;
        private Boolean allowComments;
        private List<ResponseChoiceTranslation> translations;

        public ResponseChoiceBuilder() {}

        @Override
        public String toString() {
            return "com.quabelor.messaging.schema.revisions.v1.ResponseChoiceTranslation.ResponseChoiceTranslationBuilder(id=" + this.id + ", textResponse=" + this.textResponse + ", voicePrompt=" + this.voicePrompt + ", contribution=" + (this.contribution == null ? null : this.contribution.name()) + ", action=" + (this.action == null ? null : this.action.name()) + ", orderNumber=" + this.orderNumber + ", description=" + this.description + ", isJoinConference=" + this.isJoinConference + ", voicePromptLanguageCode=" + this.voicePromptLanguageCode + ", textResponseLanguageCode=" + this.textResponseLanguageCode + ", descriptionLanguageCode=" + this.descriptionLanguageCode + ", recordedPhrase=" + this.recordedPhrase + ", redirectUrl=" + this.redirectUrl + ", allowComments=" + this.allowComments + ", translations=" + this.translations + ")";
        }

        public ResponseChoiceBuilder id(final UUID id) {
            this.id = id;
            return this;
        }

        public ResponseChoiceBuilder digit(final Integer digit) {
            this.digit = digit;
            return this;
        }

        public ResponseChoiceBuilder textResponse(final String textResponse) {
            this.textResponse = textResponse;
            return this;
        }

        public ResponseChoiceBuilder voicePrompt(final String voicePrompt) {
            this.voicePrompt = voicePrompt;
            return this;
        }

        public ResponseChoiceBuilder contribution(final ResponseContribution contribution) {
            this.contribution = contribution;
            return this;
        }

        public ResponseChoiceBuilder action(final ResponseAction action) {
            this.action = action;
            return this;
        }

        public ResponseChoiceBuilder orderNumber(final Integer orderNumber) {
            this.orderNumber = orderNumber;
            return this;
        }

        public ResponseChoiceBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public ResponseChoiceBuilder isJoinConference(final Boolean isJoinConference) {
            this.isJoinConference = isJoinConference;
            return this;
        }

        public ResponseChoiceBuilder voicePromptLanguageCode(final String voicePromptLanguageCode) {
            this.voicePromptLanguageCode = voicePromptLanguageCode;
            return this;
        }

        public ResponseChoiceBuilder textResponseLanguageCode(final String textResponseLanguageCode) {
            this.textResponseLanguageCode = textResponseLanguageCode;
            return this;
        }

        public ResponseChoiceBuilder descriptionLanguageCode(final String descriptionLanguageCode) {
            this.descriptionLanguageCode = descriptionLanguageCode;
            return this;
        }

        public ResponseChoiceBuilder recordedPhrase(final String recordedPhrase) {
            this.recordedPhrase = recordedPhrase;
            return this;
        }

        public ResponseChoiceBuilder redirectUrl(final String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public ResponseChoiceBuilder allowComments(final Boolean allowComments) {
            this.allowComments = allowComments;
            return this;
        }

        /**
         * The list is created lazily on the first call, so a builder that never receives a
         * translation passes null, not an empty list, to the built object. If translations(list)
         * was called first, this appends to the caller's own list, and an unmodifiable list would
         * throw UnsupportedOperationException.
         */
        public ResponseChoiceBuilder translation(final ResponseChoiceTranslation translation) {
            if(this.translations == null) {
                this.translations = new ArrayList<>();
            }
            this.translations.add(translation);
            return this;
        }

        /**
         * The list is stored by reference and replaces anything appended earlier through
         * translation, so call it before any single-element additions you want to keep.
         */
        public ResponseChoiceBuilder translations(final List<ResponseChoiceTranslation> translations) {
            this.translations = translations;
            return this;
        }

        /**
         * Arguments must follow the field declaration order of ResponseChoice, because that is the
         * parameter order of the Lombok constructor. The translations list is handed over without
         * copying, so further translation calls on this builder also change the built object.
         */
        public ResponseChoice build() {
            return new ResponseChoice(id, digit, textResponse, voicePrompt, contribution, action, orderNumber, description, isJoinConference, voicePromptLanguageCode, textResponseLanguageCode, descriptionLanguageCode, recordedPhrase, redirectUrl, allowComments, translations);
        }
    }
}
