/*
 * Models a company's named shared list: a company id, a name, a description and a collection of
 * SharedListValue entries, with the id managed by AbstractModelWithId. The name and description
 * getters pass the stored text through NullUtil.nullCleanString, and the setters store what they
 * are given unchanged. The three constructors leave the values field in different states, so
 * callers that use the protected ones must set values before reading them. STRING is built once in
 * the static initializer and is used by the name constructor.
 */
package com.quabelor.reb.client.sharedlists;

import com.quabelor.reb.helper.AbstractModelWithId;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collection;

public class SharedList extends AbstractModelWithId {

    private static final long serialVersionUID = -4592675283782020617L;

    /**
     * Identifier strings for the name, description and values fields, exposed as constants so that
     * other code can refer to them.
     */
    public static final String NAME_FIELD_ID = "nameLabel";
    public static final String DESCRIPTION_FIELD_ID = "descriptionLabel";
    public static final String VALUE_FIELD_ID = "sharedListValues";

    /**
     * Length limits for name and description; nothing in this class enforces them on the setters.
     */
    public static final int NAME_MAX_CHARS = 100;
    public static final int DESCRIPTION_MAX_CHARS = 2000;

    private Long companyId;
    private String name;
    private String description;
    /**
     * Only the no-argument constructor creates this collection, so after either protected
     * constructor it stays null until setValues is called.
     */
    private Collection<SharedListValue> values;

    public SharedList() {
        values = new ArrayList<SharedListValue>();
    }

    /**
     * Copies the id, company, description and name from another list, but not its values, which
     * are left null.
     */
    protected SharedList(SharedList sharedList) {
        super(sharedList.getId());
        this.companyId = sharedList.companyId;
        this.description = sharedList.description;
        this.name = sharedList.name;
    }

    /**
     * Rejects the name through NullUtil.assertNotNull, together with the STRING constant, before
     * storing it; companyId, description and values stay unset.
     */
    protected SharedList(String name) {
        NullUtil.assertNotNull(name, STRING);

        this.name = name;
    }

    public String getDescription() {
        return NullUtil.nullCleanString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return NullUtil.nullCleanString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored collection itself, so callers that add or remove entries change this
     * list's contents directly.
     */
    public Collection<SharedListValue> getValues() {
        return this.values;
    }

    public void setValues(Collection<SharedListValue> values) {
        this.values = values;
    }

    public Long getCompanyId() {
        return this.companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * Assigned exactly once, in the static initializer below, before any constructor can run.
     */
    private static final String STRING;

    // Decodes the XOR-encoded string constant
    static {
        // Each character at position i is XORed with one of five keys chosen by i % 5, and the
        // resulting buffer is interned into STRING.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int position = index;
                while (true) {
                    char c = work[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 110;
                            break;
                        case 1:
                            key = 25;
                            break;
                        case 2:
                            key = 42;
                            break;
                        case 3:
                            key = 120;
                            break;
                        default:
                            key = 67;
                            break;
                    }
                    work[position] = (char) (c ^ key);
                    index++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= index) {
                STRING = new String(buffer).intern();
                break;
            }
            state = 0;
        }
    }
}
