package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * The implementation of the Company Constant object.
 *
 */
public class CompanyConstantImpl extends TelviRoAuditableModelObject implements CompanyConstant {

    /**
     * Separate from the private id in TelviRoModelObject. The getId and setId overrides here
     * use only this field, so the inherited one stays 0.
     */
    private long id;
    private String name;
    private String value;
    private String description;
    private Organization organization;
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#getId()
     */
    public long getId() {
        return this.id;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#setId(long)
     */
    public void setId(long id) {
        this.id = id;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#getName()
     */
    public String getName() {
        return this.name;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#setName(java.lang.String)
     */
    public void setName(String name) {
        // The 100-character limit is checked on the name as given, before it is upper-cased.
        // toUpperCase uses the default locale.
        checkLength( "Name", name, null, 100 );
        // Because of this, getName never returns the original case, and DefaultComparator's
        // ignoring of case has no effect on names set here.
        this.name = name.toUpperCase(); // store as all caps
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#getValue()
     */
    public String getValue() {
        return this.value;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#setValue(java.lang.String)
     */
    public void setValue(String value) {
        // Up to 1000 characters. A null value passes the check and is stored as null.
        checkLength( "Value", value, null, 1000 );
        this.value = value;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#getDescription()
     */
    public String getDescription() {
        return this.description;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        // Up to 4000 characters. A null description is stored as is.
        checkLength( "Description", description, null, 4000 );
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#getOrganization()
     */
    public Organization getOrganization() {
        return this.organization;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.CompanyConstant#setOrganization(com.mitebex.apex.model.location.Organization)
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
      
    /**
     * Provide a Comparator for comparing CompanyConstant objects by name.
     *
     */
    public static class DefaultComparator implements Comparator<CompanyConstant> {
        static LogProxy proxy = new LogProxy( GroupImpl.DefaultCoverageComparator.class );
        
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(CompanyConstant compConst1, CompanyConstant compConst2) {
            // A null argument throws ClassCastException, not the NullPointerException that
            // Comparator allows.
            if ( compConst1 == null || compConst2 == null ) {
                throw new ClassCastException( proxy.logString( com.mitebex.apex.model.time.LogMessages.INVALID_COMP_GRP, new Object[0] ) );
            }
            
            return compConst1.getName().compareToIgnoreCase( compConst2.getName() );
        }
    }
    
    /**
     * Provide a Comparator for comparing CompanyConstant objects by value.
     *
     */
    public static class ValueComparator implements Comparator<CompanyConstant> {
        static LogProxy proxy = new LogProxy( ValueComparator.class );

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(CompanyConstant compConst1, CompanyConstant compConst2) {
            if ( compConst1 == null || compConst2 == null ) {
                throw new ClassCastException( proxy.logString( com.mitebex.apex.model.time.LogMessages.INVALID_COMP_GRP, new Object[0] ) );
            }
            
            // Values keep their case, so ignoring case matters here. For example, "abc" and "ABC"
            // compare as 0, and a sorted set keeps only one of them.
            String value1 = compConst1.getValue();
            String value2 = compConst2.getValue();
            if ( value1 == null || value2 == null ) {
                return value1 == null ? ( value2 == null ? 0 : -1 ) : 1;
            }
            return value1.compareToIgnoreCase( value2 );
        }
    }
    
    /**
     * Returns a comparator used to compare CompanyConstant objects by name.
     * 
     * @return a new DefaultComparator
     */
    public static Comparator<CompanyConstant> getDefaultComparator() {
        // A new instance on each call. The comparator holds no state besides its static LogProxy.
        return new DefaultComparator();
    }
        
    /**
     * Returns a comparator used to compare CompanyConstant objects by value.
     * 
     * @return a new ValueComparator
     */
    public static Comparator<CompanyConstant> getValueComparator() {
        return new ValueComparator();
    }

}
