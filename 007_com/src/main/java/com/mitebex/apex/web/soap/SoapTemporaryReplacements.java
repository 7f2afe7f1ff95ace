/*
 * Wraps an array of temporary replacements, set through the constructor or setter; the getter
 * returns that same array.
 */
package com.mitebex.apex.web.soap;

public class SoapTemporaryReplacements {
    private SoapTemporaryReplacement[] temporaryReplacement;

    public SoapTemporaryReplacements(SoapTemporaryReplacement[] temporaryReplacement) {
        this.temporaryReplacement = temporaryReplacement;
    }

    public SoapTemporaryReplacement[] getTemporaryReplacement() {
        return temporaryReplacement;
    }

    public void setTemporaryReplacement(SoapTemporaryReplacement[] temporaryReplacement) {
        this.temporaryReplacement = temporaryReplacement;
    }
}
