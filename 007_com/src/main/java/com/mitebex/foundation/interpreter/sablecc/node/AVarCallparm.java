/*
 * Parse-tree node for a call parameter that holds one script-variable token. setScriptVariable
 * unlinks the old token, detaches the new one from its previous parent and links it here.
 * removeChild and replaceChild match the token by reference, and apply dispatches to the Analysis
 * visitor's case method for this node.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AVarCallparm extends PCallparm
{
    private TScriptVariable _scriptVariable_;

    public AVarCallparm()
    {
        // Constructor
    }

    public AVarCallparm(
        @SuppressWarnings("hiding") TScriptVariable _scriptVariable_)
    {
        // Constructor
        setScriptVariable(_scriptVariable_);

    }

    @Override
    public Object clone()
    {
        // The token is copied with cloneNode, so the clone does not share a token with this
        // parameter.
        return new AVarCallparm(
            (TScriptVariable) cloneNode(this._scriptVariable_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAVarCallparm(this);
    }

    public TScriptVariable getScriptVariable()
    {
        return this._scriptVariable_;
    }

    public void setScriptVariable(TScriptVariable node)
    {
        if(this._scriptVariable_ != null)
        {
            this._scriptVariable_.parent(null);
        }

        if(node != null)
        {
            // A token has one parent, so it is removed from its former owner first.
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._scriptVariable_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._scriptVariable_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._scriptVariable_ == child)
        {
            // Only the exact stored token is cleared; equal but distinct tokens are not.
            this._scriptVariable_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._scriptVariable_ == oldChild)
        {
            // A replacement that is not a TScriptVariable raises ClassCastException.
            setScriptVariable((TScriptVariable) newChild);
            return;
        }

    }
}
