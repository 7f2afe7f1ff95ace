/*
 * Represents a statement that holds only a blank-line token followed by a newline token. Both
 * children are attached through setters that re-parent the node and detach it from any prior
 * owner. The remove and replace methods find a slot by reference identity before acting on it.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class
    ABlanklineStatement extends PStatement {
    private TBlankline _blankline_;
    private TNewLine _newLine_;

    public ABlanklineStatement() {
        // Constructor
    }

    public ABlanklineStatement(
        TBlankline _blankline_,
        TNewLine _newLine_) {
        // Constructor
        setBlankline(_blankline_);

        setNewLine(_newLine_);

    }

    @Override
    public Object clone() {
        // Children are copied with cloneNode and attached to the new statement through its
        // constructor.
        return new ABlanklineStatement(
            cloneNode(this._blankline_),
            cloneNode(this._newLine_));
    }

    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseABlanklineStatement(this);
    }

    public TBlankline getBlankline() {
        return this._blankline_;
    }

    /**
     * A non-null node is first removed from its slot in its previous parent through that parent's
     * removeChild, then given this statement as its parent.
     */
    public void setBlankline(TBlankline node) {
        if (this._blankline_ != null) {
            this._blankline_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._blankline_ = node;
    }

    public TNewLine getNewLine() {
        return this._newLine_;
    }

    public void setNewLine(TNewLine node) {
        if (this._newLine_ != null) {
            this._newLine_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._newLine_ = node;
    }

    @Override
    public String toString() {
        return ""
            + toString(this._blankline_)
            + toString(this._newLine_);
    }

    /**
     * Clears the blank-line slot or the newline slot, whichever holds this exact object, and does
     * nothing when neither does.
     */
    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._blankline_ == child) {
            this._blankline_ = null;
            return;
        }

        if (this._newLine_ == child) {
            this._newLine_ = null;
            return;
        }

    }

    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._blankline_ == oldChild) {
            setBlankline((TBlankline) newChild);
            return;
        }

        if (this._newLine_ == oldChild) {
            setNewLine((TNewLine) newChild);
            return;
        }

    }
}
