/*
 * Pairs the revision metadata handled by RevisionBase (id, time, sequence, operation and actor)
 * with a snapshot of one v1 Site. The base class reads and writes the shared fields, and this
 * class adds the nested record under the "site" key in both directions.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class SiteRevision extends RevisionBase {
  private static final String SITE_FIELD = "site";

  @NonNull
  private Site site;

  @Builder
  public SiteRevision(UUID id, Date at, Long sequence, Operation operation,
          com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull Site site) {
    super(id, at, sequence, operation, by);
    this.site = site;
  }

  /**
   * The site object is shared with the source revision, not copied.
   */
  public SiteRevision(@NonNull SiteRevision other){
    super(other);
    this.site = other.getSite();
  }

  /**
   * The nested value must be a GenericRecord. Site's record constructor turns it into a Site.
   */
  public SiteRevision(@NonNull GenericRecord record){
    super(record);
    this.site = new Site((GenericRecord) record.get(SITE_FIELD));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // The builder from the base class gets the nested site record, stored under the same key the
    // record constructor reads.
    return getGenericRecordBuilder()
            .set(SITE_FIELD, getSite().getGenericRecord())
            .build();
  }
}
