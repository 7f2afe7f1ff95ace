/*
 * Parse-tree node for a statement made of an endwhile token, a comment token and a newline token,
 * in that order. Each setter keeps parent links consistent: it drops the old child's back link,
 * pulls the new child out of the node that held it before, and then adopts it, so a token sits
 * under one parent at a time. removeChild and replaceChild find a child by identity so that
 * another node or an editing pass can unhook or swap it. apply hands the node to the matching case
 * method of an Analysis visitor.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class AEndwhileStatement extends PStatement
{
    private TEndwhile _endwhile_;
    private TComment _comment_;
    private TNewLine _newLine_;

    /**
     * Leaves all three children null; the setters can fill them in later.
     */
    public AEndwhileStatement()
    {
        // Constructor
    }

    /**
     * Each argument goes through its setter rather than a plain field write, so parent links are
     * set and any argument still attached to another node is detached first.
     */
    public AEndwhileStatement(
        @SuppressWarnings("hiding") TEndwhile _endwhile_,
        @SuppressWarnings("hiding") TComment _comment_,
        @SuppressWarnings("hiding") TNewLine _newLine_)
    {
        // Constructor
        setEndwhile(_endwhile_);

        setComment(_comment_);

        setNewLine(_newLine_);

    }

    @Override
    public Object clone()
    {
        // Each child is copied with cloneNode and then passed through the constructor's setters,
        // which makes the new statement the parent of the copies.
        return new AEndwhileStatement(
            (TEndwhile) cloneNode(this._endwhile_),
            (TComment) cloneNode(this._comment_),
            (TNewLine) cloneNode(this._newLine_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAEndwhileStatement(this);
    }

    public TEndwhile getEndwhile()
    {
        return this._endwhile_;
    }

    public void setEndwhile(TEndwhile node)
    {
        // The outgoing child's parent is cleared first, so it stops claiming this node once it is
        // replaced.
        if(this._endwhile_ != null)
        {
            this._endwhile_.parent(null);
        }

        if(node != null)
        {
            // A node has one parent, so it is taken away from its previous owner before this node
            // adopts it.
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._endwhile_ = node;
    }

    public TComment getComment()
    {
        return this._comment_;
    }

    public void setComment(TComment node)
    {
        if(this._comment_ != null)
        {
            this._comment_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._comment_ = node;
    }

    public TNewLine getNewLine()
    {
        return this._newLine_;
    }

    public void setNewLine(TNewLine node)
    {
        if(this._newLine_ != null)
        {
            this._newLine_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._newLine_ = node;
    }

    @Override
    public String toString()
    {
        // Joins the children's text in grammar order: endwhile, then comment, then newline.
        return ""
            + toString(this._endwhile_)
            + toString(this._comment_)
            + toString(this._newLine_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._endwhile_ == child)
        {
            this._endwhile_ = null;
            return;
        }

        if(this._comment_ == child)
        {
            this._comment_ = null;
            return;
        }

        if(this._newLine_ == child)
        {
            this._newLine_ = null;
            return;
        }

    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._endwhile_ == oldChild)
        {
            setEndwhile((TEndwhile) newChild);
            return;
        }

        if(this._comment_ == oldChild)
        {
            setComment((TComment) newChild);
            return;
        }

        if(this._newLine_ == oldChild)
        {
            setNewLine((TNewLine) newChild);
            return;
        }

    }
}
