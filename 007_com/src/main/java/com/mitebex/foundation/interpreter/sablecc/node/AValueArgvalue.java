/*
 * Parse-tree node for an argument value that wraps one expression list. setExpressionList unlinks
 * the previous list, pulls the new list away from any former parent and then adopts it, which
 * keeps each subtree under one parent. removeChild and replaceChild act only on a reference-equal
 * child, and apply sends the node to the Analysis visitor's case method.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AValueArgvalue extends PArgvalue
{
    private PExpressionList _expressionList_;

    public AValueArgvalue()
    {
        // Constructor
    }

    public AValueArgvalue(
        @SuppressWarnings("hiding") PExpressionList _expressionList_)
    {
        // Constructor
        setExpressionList(_expressionList_);

    }

    @Override
    public Object clone()
    {
        // Deep copy through cloneNode; the constructor then re-parents the copy.
        return new AValueArgvalue(
            (PExpressionList) cloneNode(this._expressionList_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAValueArgvalue(this);
    }

    public PExpressionList getExpressionList()
    {
        return this._expressionList_;
    }

    public void setExpressionList(PExpressionList node)
    {
        if(this._expressionList_ != null)
        {
            this._expressionList_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                // Detaching the list from its previous owner keeps the list from being reachable
                // from two parents.
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._expressionList_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._expressionList_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._expressionList_ == child)
        {
            // Identity match only; any other node passed in is ignored.
            this._expressionList_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._expressionList_ == oldChild)
        {
            // A replacement that is not a PExpressionList raises ClassCastException.
            setExpressionList((PExpressionList) newChild);
            return;
        }

    }
}
