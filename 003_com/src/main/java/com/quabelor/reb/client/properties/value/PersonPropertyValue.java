package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.personprofile.PersonProfileSectionItem;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.NullUtil;

/**
 *
 * This class is a wrapper around property value with ID of the person the
 * property value is for and whether this is a common or personal property
 * value. If this is a common property value, the personId is INVALID_PERSON_ID.
 *
 */
public class PersonPropertyValue extends AbstractModelWithUuid {
    private static final long serialVersionUID = 7455474648932181286L;

    public static final long INVALID_PERSON_ID = -1;

    private PropertyValue propertyValue;
    private PersonProfileSectionItem personProfileSectionItem;
    private long personId;

    private static final String[] STRINGS;

    static {
        // Each entry is decoded by XOR-ing its characters with a repeating five-value key
        String[] encoded = { "", "" };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 87;
                        break;
                    case 3:
                        key = 109;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
	}	

	private PersonPropertyValue() {
		super();
	}

	public PersonPropertyValue(long personId, PersonProfileSectionItem personProfileSectionItem, PropertyValue propertyValue) {
		super();
		NullUtil.assertNotNull(personProfileSectionItem, STRINGS[0]);
		NullUtil.assertNotNull(propertyValue, STRINGS[1]);
		this.personId = personId;
		this.personProfileSectionItem = personProfileSectionItem;
		this.propertyValue = propertyValue;
	}

	// Constructor for the common (not assigned to a particular person yet) property value
	public PersonPropertyValue(PersonProfileSectionItem personProfileSectionItem, PropertyValue propertyValue) {
		super();
		NullUtil.assertNotNull(personProfileSectionItem, STRINGS[0]);
		NullUtil.assertNotNull(propertyValue, STRINGS[1]);
		this.personId = INVALID_PERSON_ID;
		this.personProfileSectionItem = personProfileSectionItem;
		this.propertyValue = propertyValue;
	}

	/**
	 * @return the propertyValue
	 */
	public PropertyValue getPropertyValue() {
		return propertyValue;
	}

	/**
	 * @param propertyValue the propertyValue to set
	 */
	public void setPropertyValue(PropertyValue propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * @return the personId
	 */
	public long getPersonId() {
		return personId;
	}

	/**
	 * @param personId the personId to set
	 */
	public void setPersonId(long personId) {
		this.personId = personId;
	}

	/**
	 * Person Profile Section Item the property definition belongs to.
	 *
	 * @return the personProfileSectionItem
	 */
	public PersonProfileSectionItem getPersonProfileSectionItem() {
		return personProfileSectionItem;
	}

}
