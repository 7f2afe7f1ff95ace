/*
 * A node whose type is set to APPLICATION_SERVER on construction, so isApplicationServer holds for
 * it.
 */
package com.mitebex.apex.model.location;

public class ApplicationServerNodeImpl extends NodeImpl {

/* Constructors
   ------------------------------------------------------------------------ */

    public ApplicationServerNodeImpl() {
        super();
        setType(NodeType.APPLICATION_SERVER);
    }
}
