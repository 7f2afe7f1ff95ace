package com.mitebex.apex.datasynchronizer.processor.field;

/**
 * Field synchronizer of a joined (collection) table. Its values are always copied to the
 * collection object, without comparing them with the model first.
 */
public class EnterpriseJoinedTableFieldSynchronizer extends EnterpriseFieldSynchronizerImpl {
}
