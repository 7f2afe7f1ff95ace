/*
 * Turns a sites property made of person.site = 'value' clauses joined by the word or into the list
 * of quoted values. parseSites builds the grammar anew on each call: personSiteExpression repeats
 * personSiteParser with whitespaceOr between items, and personSiteParser keeps only the result of
 * the single-quoted string.
 */
package com.mitebex.apex.services.utils;

import java.util.List;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.Terminals;

/**
 * A helper class to parse properties of the event type that represent information about
 * teams.
 */
public class EventTeamsPropertyParser {

	public static final String PERSON_SITE = "person.site";
	public static final String EQUAL_SIGN = "=";
	public static final String OR_CONDITION = "or";
	public static final String OR_DELIMITER = " or ";
	/**
	 * Format string for one clause in the shape parseSites reads; for example "North" gives
	 * person.site = 'North'.
	 */
	public static final String SITE_SUBQUERY = PERSON_SITE + " = '%s'";

	public static List<String> parseSites(String sitesProperty) {
		return personSiteExpression().parse(sitesProperty);
	}

	private static Parser whitespaceOr() {
		// Scanners.WHITESPACES needs at least one whitespace character, so spaces are required on
		// both sides of or, and likewise around = in whitespaceEqual; the keyword itself matches
		// in any case, such as OR.
		return Scanners.WHITESPACES.next(Scanners.stringCaseInsensitive(OR_CONDITION))
				.next(Scanners.WHITESPACES);
	}

	private static Parser<String> singleQuoteExpression() {
		return Terminals.StringLiteral.SINGLE_QUOTE_TOKENIZER;
	}

	private static Parser whitespaceEqual() {
		return Scanners.WHITESPACES.next(Scanners.string(EQUAL_SIGN))
				.next(Scanners.WHITESPACES);
	}

	private static Parser<String> personSiteParser() {
		return Scanners.string(PERSON_SITE).next(whitespaceEqual()).next(singleQuoteExpression());
	}

	private static Parser<List<String>> personSiteExpression() {
		// sepBy also accepts zero clauses; for example person.site = 'North' OR person.site =
		// 'South' yields [North, South].
		return personSiteParser().sepBy(whitespaceOr());
	}
}
