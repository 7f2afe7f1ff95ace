/*
 * Pass-through mapper for String properties. Values reach the model unchanged, null included, and
 * come back through toString.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

/**
 * Maps a staging value to a String model property (external key, target name, names) unchanged.
 */
public class ModelStringTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper {

    @Override
    public Class getModelClass() {
        return String.class;
    }

    @Override
    public Object toModelObject(String value) {
        // No trimming, so surrounding blanks reach the model as they are.
        return value;
    }

    @Override
    public String toStringValue(Object modelObject) {
        return modelObject == null ? null : modelObject.toString();
    }

    /**
     * The organization plays no part in string mapping.
     */
    @Override
    public void setOrgId(long orgId) {
    }
}
