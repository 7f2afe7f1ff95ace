/*
 * Models one assignment line of a script as five child slots: a script variable, an assign token,
 * an expression list, a trailing comment and a newline token. The constructor fills the slots
 * through the setters, which keep parent links on this statement and remove a node from any
 * previous parent before adopting it. clone rebuilds the statement from copies of all five
 * children, and toString joins their text in source order. apply dispatches to
 * caseAAssignStatement on an Analysis.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

@SuppressWarnings("nls")
public final class AAssignStatement extends PStatement {
    private TScriptVariable _scriptVariable_;
    private TAssign _assign_;
    private PExpressionList _expressionList_;
    private TComment _comment_;
    private TNewLine _newLine_;

    /**
     * Leaves all five slots null; callers fill them afterwards through the setters.
     */
    public AAssignStatement() {
        // Constructor
    }

    public AAssignStatement(
        TScriptVariable _scriptVariable_,
        TAssign _assign_,
        PExpressionList _expressionList_,
        TComment _comment_,
        TNewLine _newLine_) {
        // Constructor
        setScriptVariable(_scriptVariable_);

        setAssign(_assign_);

        setExpressionList(_expressionList_);

        setComment(_comment_);

        setNewLine(_newLine_);

    }

    @Override
    public Object clone() {
        // Each child is copied with cloneNode and handed to the constructor, so the copies are
        // parented to the new statement rather than to this one.
        return new AAssignStatement(
            cloneNode(this._scriptVariable_),
            cloneNode(this._assign_),
            cloneNode(this._expressionList_),
            cloneNode(this._comment_),
            cloneNode(this._newLine_));
    }

    /**
     * The cast means the Switch passed here must be an Analysis; any other implementation fails
     * with a ClassCastException.
     */
    @Override
    public void apply(Switch sw) {
        ((Analysis) sw).caseAAssignStatement(this);
    }

    public TScriptVariable getScriptVariable() {
        return this._scriptVariable_;
    }

    /**
     * The old variable's parent is set to null before the new node is adopted. The new node is
     * first taken out of its previous owner's slot and only then re-parented here, so a node moved
     * in from another tree leaves that slot empty.
     */
    public void setScriptVariable(TScriptVariable node) {
        if (this._scriptVariable_ != null) {
            this._scriptVariable_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._scriptVariable_ = node;
    }

    public TAssign getAssign() {
        return this._assign_;
    }

    public void setAssign(TAssign node) {
        if (this._assign_ != null) {
            this._assign_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._assign_ = node;
    }

    public PExpressionList getExpressionList() {
        return this._expressionList_;
    }

    public void setExpressionList(PExpressionList node) {
        if (this._expressionList_ != null) {
            this._expressionList_.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._expressionList_ = node;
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
        // The leading empty string makes the whole expression String concatenation, and the
        // children's text appears in declaration order, variable first and newline last.
        return ""
            + toString(this._scriptVariable_)
            + toString(this._assign_)
            + toString(this._expressionList_)
            + toString(this._comment_)
            + toString(this._newLine_);
    }

    /**
     * Matches by identity and clears only the first slot holding the child. An unknown child
     * leaves the node unchanged, and the child's own parent link is not touched here.
     */
    @Override
    void removeChild(Node child) {
        // Remove child
        if (this._scriptVariable_ == child) {
            this._scriptVariable_ = null;
            return;
        }

        if (this._assign_ == child) {
            this._assign_ = null;
            return;
        }

        if (this._expressionList_ == child) {
            this._expressionList_ = null;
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
     * Routes through the setter for the matching slot, so the old child is detached and the new
     * one adopted. A newChild of the wrong type throws ClassCastException, and null just empties
     * the slot.
     */
    @Override
    void replaceChild(Node oldChild, Node newChild) {
        // Replace child
        if (this._scriptVariable_ == oldChild) {
            setScriptVariable((TScriptVariable) newChild);
            return;
        }

        if (this._assign_ == oldChild) {
            setAssign((TAssign) newChild);
            return;
        }

        if (this._expressionList_ == oldChild) {
            setExpressionList((PExpressionList) newChild);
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
