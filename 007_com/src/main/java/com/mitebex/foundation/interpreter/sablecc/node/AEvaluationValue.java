/*
 * Parse-tree node for a value that wraps one evaluation subtree. setEvaluation keeps the tree
 * consistent by detaching the previous child and taking the new one away from any earlier parent
 * before linking it here. removeChild and replaceChild match that single child by identity, and
 * apply dispatches to the Analysis visitor's case method for this node.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AEvaluationValue extends PValue
{
    private PEvaluation _evaluation_;

    public AEvaluationValue()
    {
        // Constructor
    }

    public AEvaluationValue(
        @SuppressWarnings("hiding") PEvaluation _evaluation_)
    {
        // Constructor
        setEvaluation(_evaluation_);

    }

    @Override
    public Object clone()
    {
        // The evaluation is deep-copied with cloneNode and re-parented to the new value by the
        // constructor.
        return new AEvaluationValue(
            (PEvaluation) cloneNode(this._evaluation_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAEvaluationValue(this);
    }

    public PEvaluation getEvaluation()
    {
        return this._evaluation_;
    }

    public void setEvaluation(PEvaluation node)
    {
        if(this._evaluation_ != null)
        {
            this._evaluation_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                // Keeps the one-parent rule: the node leaves its old owner before this value
                // adopts it.
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._evaluation_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._evaluation_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._evaluation_ == child)
        {
            this._evaluation_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._evaluation_ == oldChild)
        {
            // A replacement that is not a PEvaluation fails the cast with ClassCastException.
            setEvaluation((PEvaluation) newChild);
            return;
        }

    }
}
