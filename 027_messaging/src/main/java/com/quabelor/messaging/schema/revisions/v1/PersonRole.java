/*
 * Holds a person's admin flags and role references and maps them to and from an Avro GenericRecord
 * under the names in the constants. The record constructor reads each field through the
 * interface's safe-value helpers, and getGenericRecord writes them back under the same names.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class PersonRole implements XAvroGenericRecord {
	private static final String PERSON = "person";

	private static final String COMPANY_ADMIN = "companyAdmin";
    private static final String SUPPORT_USER = "supportUser";
    private static final String SUPER_ADMIN = "superAdmin";

    private static final String ROLES = "roles";

	private PersonReference person;

    /**
     * Boxed Booleans, so each flag may be null as well as true or false, and it is written to the
     * record as it is.
     */
    private Boolean companyAdmin;
    private Boolean supportUser;
    private Boolean superAdmin;

    private List<RoleReference> roles;

	/**
	 * Shallow copy: the person reference and the roles list are the same objects that other holds.
	 */
	public PersonRole(@NonNull PersonRole other) {
		person = other.getPerson();
		companyAdmin = other.getCompanyAdmin();
		supportUser = other.getSupportUser();
		superAdmin = other.getSuperAdmin();
		roles = other.getRoles();
	}

	public PersonRole(@NonNull GenericRecord record) {
		person = getSafeReferenceValue(record.get(PERSON), PersonReference.class);
		companyAdmin = getSafeBooleanValue(record.get(COMPANY_ADMIN));
        supportUser = getSafeBooleanValue(record.get(SUPPORT_USER));
        superAdmin = getSafeBooleanValue(record.get(SUPER_ADMIN));
        // The raw list is cast without a type argument, and the helper turns each element into a
        // RoleReference.
        roles = toXAvroGenericRecordsList((List)record.get(ROLES), RoleReference.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
	    return new GenericRecordBuilder(getSchema())
                .set(PERSON, getPerson() == null ? null : getPerson().getGenericRecord())
                .set(COMPANY_ADMIN, getCompanyAdmin())
                .set(SUPPORT_USER, getSupportUser())
                .set(SUPER_ADMIN, getSuperAdmin())
                .set(ROLES, getRoles() == null ? null : toGenericRecordsList(getRoles()))
                .build();
	}

	/**
	 * Returns an empty list when roles is null; otherwise maps each role's UUID id to its string
	 * form, so two roles give two id strings in list order.
	 */
	public List<String> getIds() {
        if (getRoles() == null) {
            return Collections.emptyList();
        }
        return getRoles().stream().map(RoleReference::getId).map(UUID::toString).collect(Collectors.toList());
    }
}
