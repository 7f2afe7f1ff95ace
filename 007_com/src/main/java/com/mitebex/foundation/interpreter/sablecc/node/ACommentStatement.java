/*
 * Represents a line that carries only a comment token and its newline token. The two slots are
 * filled through setters that move a node out of any previous parent and record this statement as
 * its parent. The remove and replace methods search the slots by identity, comment first.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class ACommentStatement extends PStatement {
    private TComment _comment_;
    private TNewLine _newLine_;

    public ACommentStatement() {
        // Constructor
    }

    public ACommentStatement(
        TComment _comment_,
        TNewLine _newLine_) {
        // Constructor
        setComment(_comment_);

        setNewLine(_newLine_);

    }

    @Override
    public Object clone() {
        // Both tokens are copied and attached to the new statement through its constructor.
        return new ACommentStatement(
            cloneNode(this._comment_),
            cloneNode(this._newLine_));
    }

    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseACommentStatement(this);
    }

    public TComment getComment() {
        return this._comment_;
    }

    public void setComment(TComment node) {
        if (this._comment_ != null) {
            this._comment_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._comment_ = node;
    }

    public TNewLine getNewLine() {
        return this._newLine_;
    }

    /**
     * The old newline is detached before the incoming one is taken from its former parent, and
     * passing null leaves the slot empty.
     */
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
            + toString(this._comment_)
            + toString(this._newLine_);
    }

    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._comment_ == child) {
            this._comment_ = null;
            return;
        }

        if (this._newLine_ == child) {
            this._newLine_ = null;
            return;
        }

    }

    /**
     * Funnels through the setters, so the swapped-out child is detached and the new one adopted; a
     * newChild of the wrong type throws ClassCastException.
     */
    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._comment_ == oldChild) {
            setComment((TComment) newChild);
            return;
        }

        if (this._newLine_ == oldChild) {
            setNewLine((TNewLine) newChild);
            return;
        }

    }

}
