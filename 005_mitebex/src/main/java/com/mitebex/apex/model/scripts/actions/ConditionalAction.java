/*
 * Models a branching script step that holds a condition expression and two ordered child lists,
 * one for when the condition holds and one for when it does not. The expression is kept in the
 * inherited variables map under the "Condition" key, not in a field. Children added here get this
 * action as parent and container, and getNextAction walks the list holding a child to pick what
 * runs after it.
 */
package com.mitebex.apex.model.scripts.actions;

import com.mitebex.apex.model.scripts.actions.variables.ActionStringVariable;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionalAction extends Action implements ActionContainer
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = 6807806197158015629L;

	private static final String NAME_CONDITION = "Condition";

	private List<Action> trueActions;

	private List<Action> falseActions;

	/**
	 * Set only through the protected setLoop; when true, the end of the true branch returns
	 * control to this action. The false branch ignores it.
	 */
	private boolean isLoop = false;

	public ConditionalAction( ActionTemplate actionTemplate )
	{
		super( actionTemplate );

		// New instances start with this default expression, so the casts in the accessors below
		// find a string variable under the key.
		ActionStringVariable conditionVar = new ActionStringVariable( NAME_CONDITION,
		        "$condition == TRUE" );
		this.getVariables().put( NAME_CONDITION, conditionVar );
	}

	public String getConditionExpression()
	{
		return ( ( ActionStringVariable ) this.getVariables().get( NAME_CONDITION ) ).getValue();
	}

	public void setConditionExpression( String conditionExpression )
	{
		( ( ActionStringVariable ) this.getVariables().get( NAME_CONDITION ) )
		        .setValue( conditionExpression );
	}

	private List<Action> getFalseActions()
	{
		if( falseActions == null )
		{
			falseActions = new ArrayList<Action>();
		}
		return falseActions;
	}

	public Iterator<Action> getFalseActionIterator()
	{
		return getFalseActions().iterator();
	}

	public void clearFalseActions()
	{
		getFalseActions().clear();
	}

	public boolean isLoop()
	{
		return isLoop;
	}

	protected void setLoop( boolean isLoop )
	{
		this.isLoop = isLoop;
	}

	private List<Action> getTrueActions()
	{
		if( trueActions == null )
		{
			trueActions = new ArrayList<Action>();
		}
		return trueActions;
	}

	public Iterator<Action> getTrueActionIterator()
	{
		return getTrueActions().iterator();
	}

	public void clearTrueActions()
	{
		getTrueActions().clear();
	}

	public boolean isEmptyTrueActions()
	{
		return getTrueActions().isEmpty();
	}

	public void addTrueAction( Action action )
	{
		action.setParentAction( this );
		action.setActionContainer( this );
		getTrueActions().add( action );
	}

	public void addTrueAction( Action action, int atIndex )
	{
		action.setParentAction( this );
		action.setActionContainer( this );
		getTrueActions().add( atIndex, action );
	}

	public void addFalseAction( Action action )
	{
		action.setParentAction( this );
		action.setActionContainer( this );
		getFalseActions().add( action );
	}

	public boolean isEmptyFalseActions()
	{
		return getFalseActions().isEmpty();
	}

	public void addFalseAction( Action action, int atIndex )
	{
		action.setParentAction( this );
		action.setActionContainer( this );
		getFalseActions().add( atIndex, action );
	}

	@Override
	public Action getNextAction( Action currentAction )
	{
		Action retAction = null;

		// The true list is checked first, so an action present in both lists is routed as a
		// true-branch child; lastIndexOf continues from a duplicate's last occurrence.
		if( getTrueActions().contains( currentAction ) )
		{
			if( isLoop() )
			{
				int index = getTrueActions().lastIndexOf( currentAction );
				// Example in loop mode with true list [A, B]: A yields B, and B, at the last
				// index, yields this action itself.
				if( index >= getTrueActions().size() - 1 )
				{
					retAction = this;
				}
				else
				{
					retAction = ( Action ) getTrueActions().get( index + 1 );
				}
			}
			else
			{
				int index = getTrueActions().lastIndexOf( currentAction );
				if( index >= getTrueActions().size() - 1 )
				{
					// Outside loop mode the end of the true branch continues with the inherited
					// no-argument getNextAction of this action.
					retAction = getNextAction();
				}
				else
				{
					retAction = ( Action ) getTrueActions().get( index + 1 );
				}
			}
		}
		else if( getFalseActions().contains( currentAction ) )
		{
			int index = getFalseActions().lastIndexOf( currentAction );
			if( index >= getFalseActions().size() - 1 )
			{
				retAction = getNextAction();
			}
			else
			{
				retAction = ( Action ) getFalseActions().get( index + 1 );
			}
		}
		else
		{
			throw new FoundationRuntimeException( "Container doesn't contain action:"
			        + currentAction );
		}

		return retAction;
	}
}
