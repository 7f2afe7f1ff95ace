/*
 * Adds to the enterprise row contract a second map of field synchronizers for the joined table.
 * These fields write onto the collection object instead of the row's own model object.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseJoinedTableFieldSynchronizer;

import java.util.Map;

/**
 * Row synchronizer of a joined (collection) table: the fields of each row are copied onto the
 * collection object through the joined table field synchronizers.
 */
public interface EnterpriseJoinedTableRowSynchronizer extends EnterpriseRowSynchronizer {

	/**
	 * String keys, as in RowSynchronizer.getFieldSynchronizers, but holding the joined-table type.
	 */
	public Map<String, EnterpriseJoinedTableFieldSynchronizer> getJoinedTableFieldSynchronizers();

	public void setJoinedTableFieldSynchronizers(
			Map<String, EnterpriseJoinedTableFieldSynchronizer> joinedTableFieldSynchronizers);
}
