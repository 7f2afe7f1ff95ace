/*
 * Builds a client action for the Index operation. The Builder collects the index, type, source and
 * optional id. The private constructor stores the source as data, resolves the id and picks the
 * REST method name. getURI then joins the index, type and id path with any query string.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

import com.mitebex.apex.dao.nosql.esclient.AbstractAction;
import com.mitebex.apex.dao.nosql.esclient.Action;

import org.apache.commons.lang.StringUtils;

public class Index extends AbstractAction implements Action {
    private final ClientOperation operation = ClientOperation.Index;
    // String constants, stored masked and restored on class load.
    private static final String[] METHODS = new String[]{decode(""), decode("")};

    private Index(Builder builder) throws IllegalAccessException {
        this.setData(builder.source);

        // A blank id (null, empty or whitespace) falls back to an id read from the source object,
        // so an explicit non-blank id always takes precedence.
        String id = StringUtils.isNotBlank(builder.id) ? builder.id : getIdFromSource(builder.source);

        this.prepareIndex(builder.index, builder.type, id);
    }

    private void prepareIndex(String index, String type, String id) {
        this.indexName = index;
        this.typeName = type;

        // With a non-null id, METHODS[1] is used unless ClientOperation.z is true, in which case
        // METHODS[0] replaces it; with no id, METHODS[0] is always used.
        if (id != null) {
            this.setRestMethodName(METHODS[1]);
            if (ClientOperation.z) {
                this.setRestMethodName(METHODS[0]);
            }
        }
        else {
            this.setRestMethodName(METHODS[0]);
        }


        this.id = id;
    }

    @Override
    public String getURI() {
        StringBuilder builder = new StringBuilder();
        builder.append(buildURI(this.indexName, this.typeName, this.id));
        String query = this.buildQueryString();
        // The query string is appended only when it has non-whitespace text, so an empty query
        // leaves just the path from buildURI.
        if (StringUtils.isNotBlank(query)) {
            builder.append(query);
        }

        return builder.toString();
    }

    @Override
    public String getName() {
        return operation.getName();
    }

    @Override
    public ClientOperation getOperation() {
        return operation;
    }

    // Unmasks a stored constant by XOR-ing each char with a five-step key.
    private static String decode(String masked) {
        // The XOR key repeats every five chars; for index 7, 7 % 5 = 2 selects key 122. Interning
        // lets equal results share one String instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static class Builder {
        private final Object source;
        private String index = null;
        private String type = null;
        private String id = null;

        /**
         * Index and type set here can still be replaced by the fluent setters before build is
         * called.
         */
        public Builder(String index, String type, Object source) {
            this.source = source;

            this.index = index;
            this.type = type;
        }

        public Builder index(String index) {
            this.index = index;

            return this;
        }

        public Builder type(String type) {
            this.type = type;

            return this;
        }

        public Builder id(String id) {
            this.id = id;

            return this;
        }

        /**
         * Each call creates a new Index from the Builder's fields as they stand at that moment.
         */
        public Index build() throws IllegalAccessException {
            return new Index(this);
        }
    }
}
