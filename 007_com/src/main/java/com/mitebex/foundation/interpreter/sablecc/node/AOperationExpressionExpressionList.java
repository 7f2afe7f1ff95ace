/*
 * Parse-tree node for an expression list formed by one operation list. setOperationList unlinks
 * the old child and takes the incoming one away from any earlier parent before adopting it, so
 * each subtree has a single parent. removeChild and replaceChild act on that child only when it
 * matches by reference, and apply routes the node to the Analysis visitor's matching case method.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AOperationExpressionExpressionList extends PExpressionList
{
    private POperationList _operationList_;

    public AOperationExpressionExpressionList()
    {
        // Constructor
    }

    public AOperationExpressionExpressionList(
        @SuppressWarnings("hiding") POperationList _operationList_)
    {
        // Constructor
        setOperationList(_operationList_);

    }

    @Override
    public Object clone()
    {
        // The operation list is deep-copied with cloneNode, so the clone shares no subtree with
        // this node.
        return new AOperationExpressionExpressionList(
            (POperationList) cloneNode(this._operationList_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAOperationExpressionExpressionList(this);
    }

    public POperationList getOperationList()
    {
        return this._operationList_;
    }

    public void setOperationList(POperationList node)
    {
        if(this._operationList_ != null)
        {
            this._operationList_.parent(null);
        }

        if(node != null)
        {
            // Enforces the one-parent rule by detaching the node from its previous owner.
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operationList_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._operationList_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._operationList_ == child)
        {
            this._operationList_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._operationList_ == oldChild)
        {
            // Replacement goes through the setter; a child that is not a POperationList raises
            // ClassCastException.
            setOperationList((POperationList) newChild);
            return;
        }

    }
}
