/*
 * Drives one PersonSearchCriteriaView through its letter, all and search actions in turn and
 * checks the SearchCriteria each produces, so every action is tested on state the previous one
 * left behind.
 */
package com.mitebex.apex.web.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;

import java.util.Arrays;

import org.junit.Test;

/**
 * The people search form turns its action into search criteria: a directory letter browses last names
 * beginning with it and "all" sets no restriction; a search checks its criterion rows in StringUtility, whose class
 * initialiser stops at its hidden class name.
 */
public class PersonSearchCriteriaViewTest {

    @Test
    public void theFormActionDecidesTheCriteria() {
        PersonSearchCriteriaView view = new PersonSearchCriteriaView(new Organization());
        // ANY is chosen before browsing, so the ALL asserted below shows that a directory letter
        // sets its own logic whatever was chosen.
        view.setSearchLogic("ANY");

        view.setActionCharacter("S");
        SearchCriteria browse = view.getSearchCriteria();
        assertEquals(SearchCriteriaLogic.ALL, browse.getSearchCriteriaLogic());
        assertEquals(1, browse.getSearchCriterion().size());
        SearchCriterion letter = browse.getSearchCriterion().iterator().next();
        // The letter becomes a single lastName BEGINS_WITH criterion whose value is the letter
        // itself.
        assertEquals("lastName", letter.getSearchFieldName());
        assertEquals(SearchType.BEGINS_WITH, letter.getOperator());
        assertEquals("S", letter.getValue());

        view.setActionAll();
        // Same view right after the letter: an empty criterion set shows the earlier letter does
        // not carry over.
        assertTrue(view.getSearchCriteria().getSearchCriterion().isEmpty());

        view.setActionSearch();
        view.setShowAdvancedSearch(true);
        // The row is built for FIRST_NAME, then its field name, operator and value are set as
        // strings, so reading it means parsing those strings.
        GenericSearchCriterion row = new GenericSearchCriterion(PersonSearchFieldName.FIRST_NAME);
        row.setFieldName("LAST_NAME");
        row.setOperator("BEGINS_WITH");
        row.setValue("Sm");
        view.setSearchCriterionList(Arrays.asList(row));
        // With advanced search on and one row, building the criteria runs the row check, which the
        // test expects to end at StringUtility.java:72 instead of returning.
        NodeWiring.assertStopsAt("StringUtility.java:72", view::getSearchCriteria);
    }
}
