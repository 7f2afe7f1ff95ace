/*
 * Serializable base for model objects identified by a long id, where UNINITIALIZED_ID marks an
 * object with no id yet. isNew, equals and hashCode all test that marker, and equals and hashCode
 * throw UnintializedIdException until setId gives a real id, so new objects cannot go into
 * hash-based collections.
 */
package com.quabelor.reb.helper;

import com.quabelor.reb.exceptions.UnintializedIdException;

import java.io.Serializable;

public abstract class AbstractModelWithId implements Serializable {

	private static final long serialVersionUID = -2796940276226058949L;
	public static final long UNINITIALIZED_ID = -1;

    private long id = UNINITIALIZED_ID;

    protected AbstractModelWithId() {
        super();
    }

    protected AbstractModelWithId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isNew() {
        return this.id == UNINITIALIZED_ID;
    }

    @Override
    public boolean equals(Object obj) {
        // Checked before the id test, so an object with no id still equals itself.
        if (this == obj)
            return true;
        if ((obj == null)) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractModelWithId other = (AbstractModelWithId) obj;
        // Either side lacking an id throws, even when both are new objects of the same class.
        if (id == UNINITIALIZED_ID || other.id == UNINITIALIZED_ID) {
            throw new UnintializedIdException();
        }
        return id == other.id;
    }

    @Override
    public int hashCode() {
        if (id == UNINITIALIZED_ID) {
            throw new UnintializedIdException();
        }
        // Folds the high 32 bits into the low ones, so small ids such as 5 hash to themselves.
        return (int) (id ^ (id >>> 32));
    }

    private static final String idLabel = decode("");

    @Override
    public String toString() {
        return this.getClass().getName() + idLabel + id + "";
    }

    // Strings are stored XOR-encoded with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by character position.
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the shared canonical instance.
        return new String(chars).intern();
    }

}
