/*
 * Holds a condition expression plus two ordered branches of child actions, and tells a script
 * walker which action follows a given child. The constructor registers the condition as a string
 * variable in the inherited variable map under NAME_CONDITION, and the getter and setter depend on
 * that entry. Branch lists are created on first access, and every add method wires the child to
 * this action before inserting it. getNextAction steps through a branch and, at its end, returns
 * to this action for a loop's true branch or otherwise moves past the whole conditional.
 */
package com.mitebex.apex.model.scripts.actions;

import com.mitebex.apex.model.scripts.actions.variables.ActionStringVariable;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionalAction extends Action implements ActionContainer
{
  private static final long serialVersionUID = 6807806197158015629L;

  private static final String NAME_CONDITION = decode("");

  /**
   * Children run when the condition holds; null until getTrueActions first creates it.
   */
  private List<Action> trueActions;
  private List<Action> falseActions;
  /**
   * Set only through setLoop; when true, the last true-branch child leads back to this action
   * instead of past it.
   */
  private boolean isLoop = false;

  public ConditionalAction(ActionTemplate template)
  {
    super(template);

    // Both getConditionExpression and setConditionExpression cast this map entry, so removing it
    // or storing another variable type under NAME_CONDITION breaks them.
    ActionStringVariable conditionExpressionVar = new ActionStringVariable(NAME_CONDITION, STRINGS[0]);
    getVariables().put(NAME_CONDITION, conditionExpressionVar);
  }

  public String getConditionExpression()
  {
    ActionStringVariable conditionExpressionVar = (ActionStringVariable) getVariables().get(NAME_CONDITION);
    return (conditionExpressionVar.getValue());
  }

  public void setConditionExpression(String expr)
  {
    ActionStringVariable conditionExpressionVar = (ActionStringVariable) getVariables().get(NAME_CONDITION);
    conditionExpressionVar.setValue(expr);
  }

  /**
   * Lazy creation means callers never see a null list, even before any child was added.
   */
  private List<Action> getFalseActions()
  {
    if (falseActions == null)
    {
      falseActions = new ArrayList<Action>();
    }

    return (falseActions);
  }

  public Iterator<Action> getFalseActionIterator()
  {
    return (getFalseActions().iterator());
  }

  public void clearFalseActions()
  {
    getFalseActions().clear();
  }

  public boolean isLoop()
  {
    return isLoop;
  }

  protected void setLoop(boolean isLoop)
  {
    this.isLoop = isLoop;
  }

  private List<Action> getTrueActions()
  {
    if (trueActions == null)
    {
      trueActions = new ArrayList<Action>();
    }

    return (trueActions);
  }

  public Iterator<Action> getTrueActionIterator()
  {
    return (getTrueActions().iterator());
  }

  public void clearTrueActions()
  {
    getTrueActions().clear();
  }

  public boolean isEmptyTrueActions()
  {
    return (getTrueActions().isEmpty());
  }

  public void addTrueAction(Action action)
  {
    // The list accepts duplicates, so adding the same child twice puts it in the branch twice.
    action.setParentAction(this);
    action.setActionContainer(this);
    getTrueActions().add(action);
  }

  public void addTrueAction(Action action, int index)
  {
    action.setParentAction(this);
    action.setActionContainer(this);
    // The index follows List.add rules, 0 to size inclusive; an out-of-range index throws
    // IndexOutOfBoundsException after the child has already been re-parented.
    getTrueActions().add(index, action);
  }

  public void addFalseAction(Action action)
  {
    action.setParentAction(this);
    action.setActionContainer(this);
    getFalseActions().add(action);
  }

  public boolean isEmptyFalseActions()
  {
    return (getFalseActions().isEmpty());
  }

  public void addFalseAction(Action action, int index)
  {
    action.setParentAction(this);
    action.setActionContainer(this);
    getFalseActions().add(index, action);
  }

  /**
   * Example: in a loop with true list [A, B], A gives B and B gives this action, so the condition
   * is tested again; without the loop flag B gives getNextAction(), the action after this one.
   */
  @Override
  public Action getNextAction(Action currentAction)
  {
    Action nextAction = null;

    // The true list is checked first, so a child present in both lists is treated as a true-branch
    // child.
    if (getTrueActions().contains(currentAction))
    {
      if (isLoop())
      {
        // lastIndexOf uses the final occurrence: with [A, B, A], asking about A gives index 2,
        // which is the end of the branch.
        int index = getTrueActions().lastIndexOf(currentAction);

        if (index >= getTrueActions().size() - 1)
        {
          nextAction = this;
        }
        else
        {
          nextAction = getTrueActions().get(index + 1);
        }
      }
      else
      {
        int index = getTrueActions().lastIndexOf(currentAction);

        if (index >= getTrueActions().size() - 1)
        {
          nextAction = getNextAction();
        }
        else
        {
          nextAction = getTrueActions().get(index + 1);
        }
      }
    }
    else if (getFalseActions().contains(currentAction))
    {
      int index = getFalseActions().lastIndexOf(currentAction);

      if (index >= getFalseActions().size() - 1)
      {
        nextAction = getNextAction();
      }
      else
      {
        nextAction = getFalseActions().get(index + 1);
      }
    }
    else
    {
      //this should never happen
      throw new FoundationRuntimeException(STRINGS[1] + currentAction);
    }

    return (nextAction);
  }

  /**
   * Static fields initialize in textual order, but STRINGS is first read in constructors and
   * getNextAction, so it is always filled by then.
   */
  private static final String[] STRINGS = { decode(""), decode("") };

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask depends on the character's position modulo 5, and applying the same XOR again
      // restores the stored form.
      switch (i % 5)
      {
        case 0:
          mask = 50;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 2;
          break;
        case 3:
          mask = 42;
          break;
        default:
          mask = 40;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning lets equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
