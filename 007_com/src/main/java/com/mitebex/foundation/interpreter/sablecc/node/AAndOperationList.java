/*
 * Represents one parse-tree node that joins a left operation list, an and token and a factor, in
 * that order. Each child sits in its own field and is attached only through its setter. The setter
 * keeps the child's parent link on this node and pulls the child out of any earlier parent.
 * removeChild and replaceChild detach or swap a slot by identity, and apply hands the node to an
 * Analysis visitor through caseAAndOperationList.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class AAndOperationList extends POperationList {
    /**
     * The left operand is itself an operation list, so it may be another AAndOperationList, and a
     * chain of several and-joined factors nests on the left side.
     */
    private POperationList _operationList_;
    private TAnd _and_;
    private PFactor _factor_;

    public AAndOperationList() {
        // Constructor
    }

    /**
     * Children are attached in field order through the setters, so a node already owned by another
     * parent is moved here rather than shared.
     */
    public AAndOperationList(
        POperationList _operationList_,
        TAnd _and_,
        PFactor _factor_) {
        // Constructor
        setOperationList(_operationList_);

        setAnd(_and_);

        setFactor(_factor_);

    }

    @Override
    public Object clone() {
        return new AAndOperationList(
            cloneNode(this._operationList_),
            cloneNode(this._and_),
            cloneNode(this._factor_));
    }

    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseAAndOperationList(this);
    }

    public POperationList getOperationList() {
        return this._operationList_;
    }

    /**
     * The old child is detached first, then the new one is taken from its former parent's slot
     * before this node claims it; passing null just empties the slot.
     */
    public void setOperationList(POperationList node) {
        if (this._operationList_ != null) {
            this._operationList_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operationList_ = node;
    }

    public TAnd getAnd() {
        return this._and_;
    }

    public void setAnd(TAnd node) {
        if (this._and_ != null) {
            this._and_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._and_ = node;
    }

    public PFactor getFactor() {
        return this._factor_;
    }

    public void setFactor(PFactor node) {
        if (this._factor_ != null) {
            this._factor_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._factor_ = node;
    }

    @Override
    public String toString() {
        return ""
            + toString(this._operationList_)
            + toString(this._and_)
            + toString(this._factor_);
    }

    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._operationList_ == child) {
            this._operationList_ = null;
            return;
        }

        if (this._and_ == child) {
            this._and_ = null;
            return;
        }

        if (this._factor_ == child) {
            this._factor_ = null;
            return;
        }

    }

    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._operationList_ == oldChild) {
            setOperationList((POperationList) newChild);
            return;
        }

        if (this._and_ == oldChild) {
            setAnd((TAnd) newChild);
            return;
        }

        if (this._factor_ == oldChild) {
            setFactor((PFactor) newChild);
            return;
        }

    }

}
