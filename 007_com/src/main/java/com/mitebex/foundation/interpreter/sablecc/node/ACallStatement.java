/*
 * Models a call line of a script as four children: a call token, a call-parameter node, a trailing
 * comment token and a newline token. Construction, cloning and replacement all go through the
 * per-slot setters. These keep each child's parent link on this statement and detach it from any
 * earlier parent. apply passes the statement to caseACallStatement of an Analysis, and toString
 * rebuilds its text from the four children in source order.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class ACallStatement extends PStatement {
    private TCall _call_;
    private PCallparm _callparm_;
    private TComment _comment_;
    private TNewLine _newLine_;

    /**
     * All slots start null until the setters fill them.
     */
    public ACallStatement() {
        // Constructor
    }

    public ACallStatement(
        TCall _call_,
        PCallparm _callparm_,
        TComment _comment_,
        TNewLine _newLine_) {
        // Constructor
        setCall(_call_);

        setCallparm(_callparm_);

        setComment(_comment_);

        setNewLine(_newLine_);

    }

    @Override
    public Object clone() {
        // The copy's children are cloneNode results passed through the constructor, so they become
        // children of the new statement, not of this one.
        return new ACallStatement(
            cloneNode(this._call_),
            cloneNode(this._callparm_),
            cloneNode(this._comment_),
            cloneNode(this._newLine_));
    }

    /**
     * Double dispatch: the visitor learns the concrete node type from which case method is called.
     */
    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseACallStatement(this);
    }

    public TCall getCall() {
        return this._call_;
    }

    public void setCall(TCall node) {
        if (this._call_ != null) {
            this._call_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._call_ = node;
    }

    public PCallparm getCallparm() {
        return this._callparm_;
    }

    /**
     * The parameter node may carry its own subtree. Adopting it here first removes it from its
     * former parent's slot through removeChild, then re-parents it.
     */
    public void setCallparm(PCallparm node) {
        if (this._callparm_ != null) {
            this._callparm_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._callparm_ = node;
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
            + toString(this._call_)
            + toString(this._callparm_)
            + toString(this._comment_)
            + toString(this._newLine_);
    }

    /**
     * Nulls the first field that is the very same object as child and stops, returning silently if
     * none matches.
     */
    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._call_ == child) {
            this._call_ = null;
            return;
        }

        if (this._callparm_ == child) {
            this._callparm_ = null;
            return;
        }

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
     * A wrong-typed newChild for the matched slot throws ClassCastException from the cast; if no
     * slot matches, nothing changes.
     */
    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._call_ == oldChild) {
            setCall((TCall) newChild);
            return;
        }

        if (this._callparm_ == oldChild) {
            setCallparm((PCallparm) newChild);
            return;
        }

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
