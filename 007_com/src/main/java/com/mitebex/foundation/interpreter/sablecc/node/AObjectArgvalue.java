/*
 * Parse-tree node for an argument value that holds one object-variable token. setObjectVariable
 * keeps the parent links consistent by unlinking the old token and detaching the new one from any
 * earlier parent before linking it here. removeChild and replaceChild match the token by identity,
 * and apply dispatches to the Analysis visitor's case method for this node.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AObjectArgvalue extends PArgvalue
{
    private TObjectVariable _objectVariable_;

    public AObjectArgvalue()
    {
        // Constructor
    }

    public AObjectArgvalue(
        @SuppressWarnings("hiding") TObjectVariable _objectVariable_)
    {
        // Constructor
        setObjectVariable(_objectVariable_);

    }

    @Override
    public Object clone()
    {
        // The token is copied with cloneNode and re-parented to the new argument value.
        return new AObjectArgvalue(
            (TObjectVariable) cloneNode(this._objectVariable_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAObjectArgvalue(this);
    }

    public TObjectVariable getObjectVariable()
    {
        return this._objectVariable_;
    }

    public void setObjectVariable(TObjectVariable node)
    {
        if(this._objectVariable_ != null)
        {
            this._objectVariable_.parent(null);
        }

        if(node != null)
        {
            // A token has one parent, so it is removed from its previous owner first.
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._objectVariable_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._objectVariable_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._objectVariable_ == child)
        {
            this._objectVariable_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._objectVariable_ == oldChild)
        {
            // A replacement that is not a TObjectVariable raises ClassCastException.
            setObjectVariable((TObjectVariable) newChild);
            return;
        }

    }
}
