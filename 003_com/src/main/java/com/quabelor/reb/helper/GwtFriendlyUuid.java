/*
 * Wraps a UUID string that is lowercased and checked for the 36-character dashed hex layout, so
 * equality and hashing compare that lowercase text. The no-argument constructor draws a value from
 * UuidGeneratorHelper, and any string that fails the check makes construction throw.
 */
package com.quabelor.reb.helper;

import java.io.Serializable;

public class GwtFriendlyUuid  implements Serializable{


    private static final long serialVersionUID = -2796940276226058949L;


    private String uuid;


    public GwtFriendlyUuid() {
        this.setUuidPrivate(UuidGeneratorHelper.uuid());
    }


    public GwtFriendlyUuid(String uuid) {
        this.setUuidPrivate(uuid);
    }

    public String getUuid() {
        return uuid;
    }

    private void setUuidPrivate(String uuid) {
        NullUtil.assertNotNull(uuid, "uuid");
        // Lowercasing before the check lets uppercase hex pass, because isValidClientSide accepts
        // only '-', '0'-'9' and 'a'-'f'.
        String uuidLowerCase = uuid.toLowerCase();
        if (!isValidClientSide(uuidLowerCase)) {
            throw new IllegalStateException("invalid uuid " + uuidLowerCase);
        }
        this.uuid = uuidLowerCase;
    }

    // checks for a 36 character lowercase hex string with dashes at positions 8, 13, 18 and 23
    public static boolean isValidClientSide(String uuid) {
        int[] dashesIndecies = { 8, 13, 18, 23 };

        // Checking the length first keeps the fixed dash indexes within the array.
        if (uuid.length() != 36) {
            return false;
        }

        char[] uuidChars = uuid.toCharArray();

        for (int dashIndex : dashesIndecies) {
            if (uuidChars[dashIndex] != '-') {
                return false;
            }
        }


        // The three range tests leave only '-', digits and 'a'-'f'; for example, 'g' fails as
        // above 'f' and ':' fails as lying between '9' and 'a'.
        for (char uuidChar : uuidChars) {
            if ((uuidChar < '-') || (uuidChar> 'f')) {
                return false;
            }
            if ((uuidChar > '-') && (uuidChar < '0')) {
                return false;
            }
            if ((uuidChar > '9') && (uuidChar < 'a')) {
                return false;
            }
        }
        return true;
    }

    // to string
    @Override
    public String toString() {
        return getUuid();
    }

    // equals
    @Override
    public boolean equals(Object rightSide) {
        if (this == rightSide) {
            return true;
        }
        if (rightSide == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != rightSide.getClass()) {
            return false;
        }


        GwtFriendlyUuid rightSideCasted = (GwtFriendlyUuid) rightSide;

        return getUuid().equals(rightSideCasted.getUuid());
    }
    //hash code
    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    public static GwtFriendlyUuid tryParseUuid(String uuidInStringForm) {
        GwtFriendlyUuid returnValue = null;
        // Any exception from construction is caught, so a null or malformed string gives null
        // rather than an exception.
        try {
            returnValue = new GwtFriendlyUuid(uuidInStringForm);
        }catch(Exception e) {
            //swallow exception, by returning null
        }
        return returnValue;
    }
}
