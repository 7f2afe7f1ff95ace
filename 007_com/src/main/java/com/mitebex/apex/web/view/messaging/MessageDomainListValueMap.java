/*
 * Maps keys of the form predicate name + "-" + list value to MessageDomainListValue entries.
 * Entries can be added from message-domain predicates, scenario predicates or their selected
 * values, and removed or kept based on scenario or enhanced-message predicate values.
 * getScenarioPredicates then groups the stored entries by predicate name into new
 * ScenarioPredicateImpl objects, and getEnhancedMessagePredicates wraps those groups for one
 * message.
 */
package com.mitebex.apex.web.view.messaging;

import com.mitebex.apex.model.PredicateListValue;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioPredicateImpl;
import com.mitebex.apex.model.messaging.ScenarioPredicateListValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This helper map will keep track of all simply changes to the predicate values in 
 * the search panel. Selection to unselection and vice versa.  The reason why we need
 * it is because if we keep track of each predicate value individually, then there is
 * no way to determine which Name for Predicate Name goes with which Predicate Value.
 * This map keeps track of that. It also allows unique entries, because the key of the
 * entry is the Predicate Name + Predicate Value.
 */
public class MessageDomainListValueMap extends HashMap<String, MessageDomainListValue>
{
	private static final long serialVersionUID = -461653563348627572L;

	public MessageDomainListValueMap( int initialCapacity, float loadFactor )
	{
		super( initialCapacity, loadFactor );
	}
	public MessageDomainListValueMap( int initialCapacity )
	{
		super( initialCapacity );
	}
	public MessageDomainListValueMap()
	{
		super();
	}
	/**
	 * Adds one entry for each list value of each list predicate and skips predicates that are not
	 * list predicates. Keys that repeat replace the earlier entry.
	 */
	public MessageDomainListValueMap( Collection<MessageDomainPredicate> messageDomainPredicates  )
	{
		super();
		
		Iterator<MessageDomainPredicate> i = messageDomainPredicates.iterator();
		while ( i.hasNext() )
		{
			MessageDomainPredicate messageDomainPredicate = i.next();
			if ( messageDomainPredicate.isListPredicate() )
			{
				Iterator<PredicateListValue> j = messageDomainPredicate.getListValues().iterator();
				while ( j.hasNext() )
				{
					PredicateListValue value = j.next();
					
					String key = messageDomainPredicate.getName() + "-" + value.getValue();
	
					MessageDomainListValue messageDomainListValue = new MessageDomainListValue( messageDomainPredicate, value );
						
					this.put( key, messageDomainListValue );
				}
			}
		}
	}
	public Collection<String> getKeysBeginingWith( String prefix )
	{
		// The keys are copied into a new list so that filtering them does not change the map. An
		// empty prefix keeps every key.
		ArrayList<String> keys = new ArrayList<String>( (Collection) this.keySet() );
		ArrayList<String> remove = new ArrayList<String>();
		Iterator<String> i = keys.iterator();
		while ( i.hasNext() )
		{
			String key = i.next();
			if ( ! key.startsWith( prefix ) )
				remove.add( key );
		}
		keys.removeAll( remove ); // return only those keys containing the prefix
		return keys;
	}
    /**
     * Adds one entry for each list value of a single list predicate, using the same keys as the
     * collection constructor.
     */
    public void put( MessageDomainPredicate messageDomainPredicate )
    {
		if ( messageDomainPredicate.isListPredicate() )
		{
			Iterator<PredicateListValue> j = messageDomainPredicate.getListValues().iterator();
			while ( j.hasNext() )
			{
				PredicateListValue value = j.next();
				
				String key = messageDomainPredicate.getName() + "-" + value.getValue();
	
				MessageDomainListValue messageDomainListValue = new MessageDomainListValue( messageDomainPredicate, value );
					
				this.put( key, messageDomainListValue );
			}
		}
    }
    /**
     * Adds every list value of the scenario's underlying message-domain predicate, not only the
     * selected ones.
     */
    public void put( ScenarioPredicate scenarioPredicate )
    {
		MessageDomainPredicate messageDomainPredicate = scenarioPredicate.getMessageDomainPredicate();
		if ( messageDomainPredicate.isListPredicate() )
		{
			Iterator<PredicateListValue> j = messageDomainPredicate.getListValues().iterator();
			while ( j.hasNext() )
			{
				PredicateListValue value = j.next();
				
				String key = messageDomainPredicate.getName() + "-" + value.getValue();
	
				MessageDomainListValue messageDomainListValue = new MessageDomainListValue( messageDomainPredicate, value );
					
				this.put( key, messageDomainListValue );
			}
		}
    }
    /**
     * Keys here use the scenario predicate's name, so they remove only entries whose predicate has
     * that same name. Keys that are not present are ignored.
     */
    public void removeScenarioPredicateValues( Collection<ScenarioPredicate> scenarioPredicates )
    {
		Iterator<ScenarioPredicate> i = scenarioPredicates.iterator();
		while ( i.hasNext() )
		{
			ScenarioPredicate scenarioPredicate = i.next();
			Iterator<ScenarioPredicateListValue> j = scenarioPredicate.getSelectedListValues().iterator();
			while ( j.hasNext() )
			{
				ScenarioPredicateListValue listValue = j.next();
				this.remove( scenarioPredicate.getName() + "-" + listValue.getValue() );
			}
		}
    }
    /**
     * Removes the entry for each name-and-value pair of each enhanced message predicate.
     */
    public void removeEnhancedMessagePredicates( Collection<EnhancedMessagePredicate> enhancedMsgPredicates )
    {
		Iterator<EnhancedMessagePredicate> i = enhancedMsgPredicates.iterator();
		while ( i.hasNext() )
		{
			EnhancedMessagePredicate enhancedMsgPredicate = i.next();
			Iterator<String> j = enhancedMsgPredicate.getValues().iterator();
			while ( j.hasNext() )
			{
				String value = j.next();
				this.remove( enhancedMsgPredicate.getName() + "-" + value );
			}
		}
    }
    /**
     * Unlike put(ScenarioPredicate), this adds only the selected values, and it stores the
     * ScenarioPredicateListValue itself as the list value.
     */
    public void putScenarioPredicateValues( Collection<ScenarioPredicate> scenarioPredicates )
    {
		Iterator<ScenarioPredicate> i = scenarioPredicates.iterator();
		while ( i.hasNext() )
		{
			ScenarioPredicate scenarioPredicate = i.next();
			Iterator<ScenarioPredicateListValue> j = scenarioPredicate.getSelectedListValues().iterator();
			while ( j.hasNext() )
			{
				ScenarioPredicateListValue listValue = j.next();
				MessageDomainPredicate messageDomainPredicate = scenarioPredicate.getMessageDomainPredicate();
				MessageDomainListValue messageDomainListValue = new MessageDomainListValue( messageDomainPredicate, listValue );
				this.put( scenarioPredicate.getName() + "-" + listValue.getValue(), messageDomainListValue );
			}
		}
    }
    /**
     * Keeps only the entries whose key matches a name-and-value pair of the given enhanced message
     * predicates. An empty collection empties the map.
     */
    public void retianEnhancedMessagePredicates( Collection<EnhancedMessagePredicate> enhancedMsgPredicates )
    {
    	HashSet<String> keepThese = new HashSet<String>(); 
		Iterator<EnhancedMessagePredicate> i = enhancedMsgPredicates.iterator();
		while ( i.hasNext() )
		{
			EnhancedMessagePredicate enhancedMsgPredicate = i.next();
			Iterator<String> j = enhancedMsgPredicate.getValues().iterator();
			while ( j.hasNext() )
			{
				String value = j.next();
				keepThese.add( enhancedMsgPredicate.getName() + "-" + value );
			}
		}
		@SuppressWarnings("unchecked")
		Set<String> removeThese = this.keySet();
		// keySet is a live view of the HashMap, so retainAll removes the non-matching entries from
		// the map itself.
		removeThese.retainAll( keepThese );
    }
    /**
     * Groups entries by predicate name so that each name gives one ScenarioPredicateImpl carrying
     * all of its selected values. For example, keys "Region-East", "Region-West" and
     * "Priority-High" give two scenario predicates, one of them with two values.
     */
    public Collection<ScenarioPredicate> getScenarioPredicates( Scenario scenario )
    {
    	HashMap<String,ScenarioPredicate> scenarioPredicates = new HashMap<String,ScenarioPredicate>();
    	Iterator<MessageDomainListValue> i = this.values().iterator();
		while ( i.hasNext() )
		{
			MessageDomainListValue messageDomainListValue = i.next();
			MessageDomainPredicate messageDomainPredicate = messageDomainListValue.getMessageDomainPredicate();
			ScenarioPredicate scenarioPredicate = null;  
			if ( scenarioPredicates.containsKey( messageDomainPredicate.getName() ) )
			{
				// Scenariopredicate of this type already exists
				scenarioPredicate = scenarioPredicates.get( messageDomainPredicate.getName() );
			}
			else
			{
				// add this type of predicate to the map
				scenarioPredicate = new ScenarioPredicateImpl( scenario, messageDomainPredicate );
				scenarioPredicates.put( messageDomainPredicate.getName(), scenarioPredicate );
			}
			// Each stored list value object is changed here: its predicate is set before it is
			// added as a selected value.
			messageDomainListValue.getListValue().setPredicate( messageDomainListValue.getMessageDomainPredicate().getPredicate() );
			scenarioPredicate.addSelectedListValue( messageDomainListValue.getListValue() );
		}
		// The grouped predicates are returned as a new set and are not tied to this map.
		return new HashSet<ScenarioPredicate>( scenarioPredicates.values() );
    }
    /**
     * Builds one EnhancedMessagePredicateImpl for each scenario predicate, using the message's own
     * scenario.
     */
    public Collection<EnhancedMessagePredicate> getEnhancedMessagePredicates( EnhancedMessage enhancedMsg )
    {
    	HashSet<EnhancedMessagePredicate> enhancedMessagePredicates = new HashSet<EnhancedMessagePredicate>();
		Iterator<ScenarioPredicate> j = getScenarioPredicates( enhancedMsg.getScenario() ).iterator();
		while ( j.hasNext() )
		{
			ScenarioPredicate scenarioPredicate = j.next();
			enhancedMessagePredicates.add( new EnhancedMessagePredicateImpl( enhancedMsg, scenarioPredicate ) );
		}
		return enhancedMessagePredicates;
    }
}
