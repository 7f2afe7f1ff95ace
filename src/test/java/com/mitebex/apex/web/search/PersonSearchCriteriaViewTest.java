package com.mitebex.apex.web.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 24: the people search form turns its action into search criteria: a search takes the
 * complete criterion rows with the chosen logic, a directory letter browses last names beginning
 * with it, and "all" sets no restriction.
 */
public class PersonSearchCriteriaViewTest {

    @Test
    public void theFormActionDecidesTheCriteria() {
        Organization company = new Organization();
        PersonSearchCriteriaView view = new PersonSearchCriteriaView(company);
        view.setShowAdvancedSearch(true);
        view.setSearchLogic("ANY");
        view.setSearchCriterionList(Arrays.asList(
                row("LAST_NAME", "BEGINS_WITH", "Sm"), row("FIRST_NAME", "CONTAINS", ""), row("NONE", "EQUALS", "x")));

        SearchCriteria search = view.getSearchCriteria();
        assertEquals(SearchCriteriaLogic.ANY, search.getSearchCriteriaLogic());
        assertEquals(1, search.getSearchCriterion().size());
        assertCriterion(search.getSearchCriterion().iterator().next(), "lastName", SearchType.BEGINS_WITH, "Sm");

        view.setActionCharacter("S");
        SearchCriteria browse = view.getSearchCriteria();
        assertEquals(SearchCriteriaLogic.ALL, browse.getSearchCriteriaLogic());
        assertEquals(1, browse.getSearchCriterion().size());
        assertCriterion(browse.getSearchCriterion().iterator().next(), "lastName", SearchType.BEGINS_WITH, "S");

        view.setActionAll();
        assertTrue(view.getSearchCriteria().getSearchCriterion().isEmpty());
    }

    private static GenericSearchCriterion row(String field, String operator, String value) {
        GenericSearchCriterion row = new GenericSearchCriterion(PersonSearchFieldName.FIRST_NAME);
        row.setFieldName(field);
        row.setOperator(operator);
        row.setValue(value);
        return row;
    }

    private static void assertCriterion(SearchCriterion criterion, String field, SearchType operator, String value) {
        assertEquals(field, criterion.getSearchFieldName());
        assertEquals(operator, criterion.getOperator());
        assertEquals(value, criterion.getValue());
    }
}
