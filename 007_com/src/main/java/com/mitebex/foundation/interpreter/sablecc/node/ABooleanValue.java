/*
 * Wraps a boolean literal node as a value node so that visitors can handle it through
 * caseABooleanValue. The child is a PBooleanLiteral node with its own structure, and
 * setBooleanLiteral moves it, with anything below it, from any former parent into this value.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class ABooleanValue extends PValue {
    private PBooleanLiteral _booleanLiteral_;

    public ABooleanValue() {
        // Constructor
    }

    public ABooleanValue(
        PBooleanLiteral _booleanLiteral_) {
        // Constructor
        setBooleanLiteral(_booleanLiteral_);

    }

    @Override
    public Object clone() {
        return new ABooleanValue(
            cloneNode(this._booleanLiteral_));
    }

    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseABooleanValue(this);
    }

    public PBooleanLiteral getBooleanLiteral() {
        return this._booleanLiteral_;
    }

    public void setBooleanLiteral(PBooleanLiteral node) {
        if (this._booleanLiteral_ != null) {
            this._booleanLiteral_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._booleanLiteral_ = node;
    }

    @Override
    public String toString() {
        // Produces just the literal's text, since it is the only child.
        return ""
            + toString(this._booleanLiteral_);
    }

    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._booleanLiteral_ == child) {
            this._booleanLiteral_ = null;
            return;
        }

    }

    /**
     * Only the literal slot can match, so a different oldChild is ignored. A replacement that is
     * not a PBooleanLiteral throws ClassCastException.
     */
    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._booleanLiteral_ == oldChild) {
            setBooleanLiteral((PBooleanLiteral) newChild);
            return;
        }

    }

}
