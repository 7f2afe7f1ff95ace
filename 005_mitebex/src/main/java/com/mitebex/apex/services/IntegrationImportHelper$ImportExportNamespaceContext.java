package com.mitebex.apex.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** Namespace context to resolve appropriate prefix->namespaceURI lookups */
class IntegrationImportHelper$ImportExportNamespaceContext implements NamespaceContext {
    IntegrationImportHelper$ImportExportNamespaceContext() {}

    @Override
    public String getNamespaceURI(final String prefix) {
        // prefix is required for this class.
        if (prefix == null) {
            throw new IllegalArgumentException();
        }

        if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX) ||
                prefix.equals(STRINGS[5])) {
            return STRINGS[4];
        }

        // prefixes not listed here are not bound; return the empty namespace URI
        return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(final String namespaceURI) {
        // namespaceURI is required for this class.
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }

        // unknown namespace URIs have no prefix.
        String prefix = null;

        if (namespaceURI.equals(STRINGS[4])) {
            prefix = XMLConstants.DEFAULT_NS_PREFIX;
            return prefix;
        }

        // do we handle other namespaces?
        if (namespaceURI.equals(STRINGS[3])) {
            prefix = STRINGS[0];
        } else if (namespaceURI.equals(STRINGS[2])) {
            prefix = STRINGS[1];
        }

        return prefix;
    }

    @Override
    public Iterator<String> getPrefixes(final String namespaceURI) {
        // at most one prefix is mapped to the namespaceURI.
        List<String> prefixes = new ArrayList<String>();

        if (namespaceURI.equals(STRINGS[4])) {
            prefixes.add(XMLConstants.DEFAULT_NS_PREFIX);
        } else if (namespaceURI.equals(STRINGS[3])) {
            // do we handle other namespaces?
            prefixes.add(STRINGS[0]);
        } else if (namespaceURI.equals(STRINGS[2])) {
            prefixes.add(STRINGS[1]);
        }
        return prefixes.iterator();
    }

    // strings are stored XOR-encoded and decoded during class initialization
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

}
