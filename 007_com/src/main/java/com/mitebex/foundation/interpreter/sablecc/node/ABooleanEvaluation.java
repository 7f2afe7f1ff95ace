/*
 * Wraps a single boolean token as an evaluation node, giving visitors a dedicated case for it
 * through apply. The one child slot is managed by setBoolean, which keeps the token's parent link
 * on this node. clone copies that token into a new wrapper.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class ABooleanEvaluation extends PEvaluation {
    private TBoolean _boolean_;

    public ABooleanEvaluation() {
        // Constructor
    }

    public ABooleanEvaluation(
        TBoolean _boolean_) {
        // Constructor
        setBoolean(_boolean_);

    }

    @Override
    public Object clone() {
        return new ABooleanEvaluation(
            cloneNode(this._boolean_));
    }

    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseABooleanEvaluation(this);
    }

    public TBoolean getBoolean() {
        return this._boolean_;
    }

    /**
     * Clears the previous token's parent before adopting the new one, and pulls the new one out of
     * its former parent first; null leaves the slot empty.
     */
    public void setBoolean(TBoolean node) {
        if (this._boolean_ != null) {
            this._boolean_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._boolean_ = node;
    }

    @Override
    public String toString() {
        return ""
            + toString(this._boolean_);
    }

    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._boolean_ == child) {
            this._boolean_ = null;
            return;
        }

    }

    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._boolean_ == oldChild) {
            setBoolean((TBoolean) newChild);
            return;
        }

    }

}
