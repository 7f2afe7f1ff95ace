/*
 * Builds display text for subscription listings: sorted, comma-joined summaries of predicate
 * values, recipient names and supervisor names, cut to a character budget. When a summary is cut,
 * it also adds an escaped HTML list and a heading for a popup. Each generate*DisplayableContent
 * method sorts its strings and calls generateCommaDelimitedList. When the summary ends in the
 * ellipsis, it appends the output of generateHTMLUnorderedList and a heading. The class also looks
 * up subscription domains through the SubscriptionService and keeps paging state in a
 * PaginationListHandlerImpl, which updateListHandler refreshes from a SubscriptionsPage.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.search.PaginationListHandlerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("SubscriptionView")
public class SubscriptionView {

	private static String ELLIPSES = "...";
	/**
	 * Character budgets passed to generateCommaDelimitedList. Characters are appended only while
	 * the running count is below the budget.
	 */
	private static Integer MAX_CHARS_FOR_PRED_VALUES = 70;
	private static Integer MAX_CHARS_FOR_RECIP_SUBSCRIBER_VALUES = 80;
	/**
	 * The popup loop runs while its count is at or below this value, so at most 37 items are
	 * written.
	 */
	private static Integer MAX_JS_POP_UP_ENTRIES = 36;
	
	
	Person loggedInUser;	
	SubscriptionDomain subscriptionDomain;	
	SubscriptionService subscriptionService;	
	PaginationListHandlerImpl listHandler;
	
	public SubscriptionView(Person loggedInUser) {
		this.setLoggedInUser(loggedInUser);
		this.setListHandler(new PaginationListHandlerImpl());
	}

	public Person getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(Person loggedInUser) {
		this.loggedInUser = loggedInUser;
	}
	
	public SubscriptionDomain getSubscriptionDomain() {
		return subscriptionDomain;
	}

	public void setSubscriptionDomain(SubscriptionDomain subscriptionDomain) {
		this.subscriptionDomain = subscriptionDomain;
	}
	
	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	/**
	 * Returns the subscription domains for the loggedInUser
	 */
	public Collection<SubscriptionDomain> getSubscriptionDomains() {
		// Copies the service result into a new list that the caller owns.
		return new ArrayList<SubscriptionDomain>(getSubscriptionService().getSubscriptionDomainsForUser(getLoggedInUser()));
	}
	
	/**
	 * Order the predicate values to get most important to least important.
	 * @param sub
	 */
	public Collection<PredicateValue> getPredicateValuesByImportance(Subscription sub) {
		ArrayList<PredicateValue> predicateValues = new ArrayList<PredicateValue>(sub.getPredicateValues());
		
		Collections.sort(predicateValues,  PredicateValueImpl.getDefaultComparator());
		
		
		return predicateValues;
	}
	
	
	/**
	 * Generate what the end user sees
	 * @param pv
	 */
	public Collection<String> generateDisplayableContent(PredicateValue pv) {
		ArrayList<String> values = new ArrayList<String>(pv.getValues());
		
		Collections.sort(values);		
			
		ArrayList<String> results = generateCommaDelimitedList(values, MAX_CHARS_FOR_PRED_VALUES);
		
		// When the summary was cut, the list becomes summary, HTML popup list, then heading. The
		// HTML is appended at index 1, and add at index 2 of a two-element list puts the heading
		// last. An uncut result keeps only the summary.
		if(results.get(0).endsWith(ELLIPSES)){
			results.add(generateHTMLUnorderedList(values));
			// The heading is the predicate name followed by the operator's formatted name.
			results.add(2, pv.getPredicateName() + " " + pv.getOperatorType().getFormattedName());
		}
		
		return results; 
	}
	
	public Collection<String> generateRecipientsDisplayableContent(Subscription sub) {
		ArrayList<String> values = new ArrayList<String>();
		
		for(SubscriptionRecipient rec : sub.getRecipients()) {
			values.add(rec.getRecipient().getTargetName());
		}
		
		// Sorts alphabetically while ignoring case.
		Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
		
		ArrayList<String> results = generateCommaDelimitedList(values, MAX_CHARS_FOR_RECIP_SUBSCRIBER_VALUES);
		
		if(results.get(0).endsWith(ELLIPSES)){
			results.add(generateHTMLUnorderedList(values));
			results.add(2, "Recipients");
		}
		
		return results; 
	}
	
	public Collection<String> generateSupervisorsDisplayableContent(Subscription sub) {
		ArrayList<String> values = new ArrayList<String>();
		
		for(Person rec: sub.getManagers()) {
			values.add(rec.getTargetName());
		}
		
		Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
		
		ArrayList<String> results = generateCommaDelimitedList(values, MAX_CHARS_FOR_RECIP_SUBSCRIBER_VALUES);
		
		if(results.get(0).endsWith(ELLIPSES)){
			results.add(generateHTMLUnorderedList(values));
			results.add(2, "Supervisors");
		}
		
		return results; 
	}
	
	/**
	 * Produces a comma delimited list
	 * @param collection
	 */
	public ArrayList<String> generateCommaDelimitedList(Collection collection, Integer characterLimit) {
		ArrayList<String> results = new ArrayList<String>();
		
		String valuesString = "";

		Integer chars = 0;
		Iterator<String> it = collection.iterator();
		while(it.hasNext()) {
			
			String value = it.next();
			
			
			
			// Characters are counted across all values but appended only while the count is under
			// the limit. With limit 10 and the values alpha and beta: alpha brings the count to 5
			// and the separator to 7. The b and e of beta are kept at counts 8 and 9, while t and
			// a push the count to 11 unkept, giving alpha, be...
			for(Character character : value.toCharArray()) {
				chars++;
				if(chars < characterLimit) {
					valuesString = valuesString.concat(character.toString());
				}
			}
		
			// The separator is added only when it still fits and another value follows.
			if(chars + 2 <= characterLimit && it.hasNext()) {			
				valuesString = valuesString.concat(", ");
				chars = chars + 2;	
			}
			
		}
		
		// The ellipsis is added only when the count ends above the limit.
		if(chars > characterLimit) {
			valuesString = valuesString.concat(ELLIPSES);
		}
		
		// Checked after joining, so this applies only when the whole summary is exactly that
		// single value.
		if(valuesString.equals("%")) {
			valuesString = "Any";
		}
		
		results.add(0, valuesString);
		
		return results;
		
	}
	
	public String generateHTMLUnorderedList(Collection collection) {

		String jsPopup = "<ul>";
		
		Integer popupEntries = 0; 
		Iterator<String> it = collection.iterator();
		
		while(it.hasNext() && popupEntries <= MAX_JS_POP_UP_ENTRIES) {
			
			jsPopup = jsPopup.concat("<li>");
			
			String value = it.next();
			// Each value is HTML-escaped before it is inserted into the list markup.
			jsPopup = jsPopup.concat(escapeHtml(value));
			
			jsPopup = jsPopup.concat("</li>");
		
			popupEntries++;
			
		}
		
		// True once 37 items have been written, and a More... entry then follows them.
		if(popupEntries > MAX_JS_POP_UP_ENTRIES){
			jsPopup = jsPopup.concat("<li>");
			jsPopup = jsPopup.concat("More...");
			jsPopup = jsPopup.concat("</li>");
		}
		
		jsPopup = jsPopup.concat("</ul>");
		
		return jsPopup;	
	}
	
	/**
	 * Returns an empty string for null and replaces the five HTML-significant characters with
	 * entities; for example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public Long getSubscriptionDomainId(){
		
		// Null when no domain has been chosen.
		if( this.getSubscriptionDomain() == null){
			return null;
		}
		
		return this.getSubscriptionDomain().getId();
	}
	
	public void setSubscriptionDomainId(Long subscriptionDomainId) {
		// Resolves the bound id to a full domain through the service, so the service must already
		// be set.
		this.subscriptionDomain = this.getSubscriptionService().getSubscriptionDomain(subscriptionDomainId);
	}
	
	public PaginationListHandlerImpl getListHandler() {
		return listHandler;
	}

	public void setListHandler(PaginationListHandlerImpl listHandler) {
		this.listHandler = listHandler;
	}
	
	public PaginationSettings getPaginationSettings() {
		return this.getListHandler().getPaginationSettings();
	}
	
	/**
	 * Hands the handler the page and record counts plus a new list holding the page's
	 * subscriptions.
	 */
	public void updateListHandler(SubscriptionsPage subPage) {		
		listHandler.setNumberOfPages(subPage.getNumberOfPages());
		listHandler.setTotalRecords(subPage.getNumberOfSubscriptions());
		listHandler.setList(new ArrayList<>(subPage.getSubscriptions()));		
	}
	
	public Integer getDisplayListSize() {
		return this.getListHandler().getDisplayListSize();
	}

	public void setDisplayListSize(Integer size) {
		// A null size leaves the handler's current size unchanged.
		if (size != null){
			this.getListHandler().setDisplayListSize(size);
		}
	}
	
	/**
	 * Shortens pred names longer than 18 characters
	 * to their first 17 characters followed by an ellipsis.
	 */
	public String formatPredName(String predName) {
		// For example, a 20-character name becomes its first 17 characters plus the three-dot
		// ellipsis, 20 characters in all. Names of 18 characters or fewer are returned unchanged.
		if(predName.length() > 18) {
			return predName.substring(0, 17) + ELLIPSES;
		}
		else {
			return predName;
		}
		
	}
}
