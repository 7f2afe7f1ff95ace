/*
 * Parse-tree node for an argument list that holds a single argument value. setArgvalue drops the
 * old child's parent link, detaches the incoming value from its previous parent and links it here.
 * removeChild and replaceChild match that one child by identity, and apply dispatches to the
 * Analysis visitor's case method.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class ASimpleargArguments extends PArguments
{
    private PArgvalue _argvalue_;

    public ASimpleargArguments()
    {
        // Constructor
    }

    public ASimpleargArguments(
        @SuppressWarnings("hiding") PArgvalue _argvalue_)
    {
        // Constructor
        setArgvalue(_argvalue_);

    }

    @Override
    public Object clone()
    {
        // The argument value is copied with cloneNode and re-parented to the new node.
        return new ASimpleargArguments(
            (PArgvalue) cloneNode(this._argvalue_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseASimpleargArguments(this);
    }

    public PArgvalue getArgvalue()
    {
        return this._argvalue_;
    }

    public void setArgvalue(PArgvalue node)
    {
        if(this._argvalue_ != null)
        {
            this._argvalue_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                // A node has one parent, so it is taken from its old owner before it is adopted
                // here.
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._argvalue_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._argvalue_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._argvalue_ == child)
        {
            // Cleared only when the given node is the stored child itself.
            this._argvalue_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._argvalue_ == oldChild)
        {
            // A replacement that is not a PArgvalue raises ClassCastException.
            setArgvalue((PArgvalue) newChild);
            return;
        }

    }
}
