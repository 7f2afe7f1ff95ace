package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaContainerImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;

import org.hibernate.Session;

/**
 * Base class for building rich queries.
 */
public class TelviRoQueryBuilder extends HibernateQueryUtil
   {
      private static final int BUFFER_SIZE = 1024;
      private String join;

      /**
       * A wrapper around the logger used in this class.
       */
      LogProxy logProxy = new LogProxy(getClass());

      /**
       * Constructor
       */
      public TelviRoQueryBuilder()
         {
         // empty
         }

      /**
       * Alternate constructor.
       *
       * @param entityClass entity class
       */
      public TelviRoQueryBuilder(Class entityClass)
         {
         setEntityClass(entityClass);
         // The base query is built here, while join is still unset. A join set later needs another
         // initializeQueryString call to take effect.
         initializeQueryString();
         }
      
      /**
       * Alternate constructor.
       *
       * @param entityClass entity class
       * @param hibernateSession hibernate session to use for this query
       */
      public TelviRoQueryBuilder(Class entityClass, Session hibernateSession)
         {
         super(entityClass);
         setHibernateSession(hibernateSession);
         }

      @Override
      public void initializeQueryString()
         {
         // Example: class a.Foo, entity name foo and join "join foo.bar b" give "from a.Foo as foo
         // join foo.bar b where 1 = 1". The "where 1 = 1" lets every criterion be appended as "
         // and (...)".
         String query = new StringBuilder("from ").append(getEntityClass().getCanonicalName()).append(" as ").append(getEntityName()).toString(); //$NON-NLS-1$
         if (!StringUtility.isEmptyString(getJoin()))
            {
            query = query.concat(new StringBuilder(" ").append(getJoin()).toString()); //$NON-NLS-1$            
            }
         query = query.concat(" where 1 = 1"); //$NON-NLS-1$
         setQueryString(query);
         }

      /**
       * Gets join of hql query
       *
       * @return join
       */
      public String getJoin()
         {
         return join;
         }

      /**
       * Sets join of hql query
       *
       * @param join of query
       */
      public void setJoin(String join)
         {
         this.join = join;
         }

      /**
       * Appends all criteria as one parenthesized group joined by the criteria's connective,
       * leaving out custom-field criteria. Throws on null or empty criteria.
       */
      public void and(SearchCriteria criteria, String alias)
         {
         if (criteria == null || criteria.isEmpty())
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
            }
         StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
         stringBuilder.append(getQueryString());
         stringBuilder.append(" and ("); //$NON-NLS-1$
         int groupStart = stringBuilder.length();
         Iterator<SearchCriterion> iter = criteria.getSearchCriterion().iterator();
         while (iter.hasNext())
            {
            SearchCriterion criterion = iter.next();
            int mark = stringBuilder.length();
            // A connective is written before a criterion that follows an earlier clause, and is
            // taken back when the criterion produces no clause.
            if (mark > groupStart)
               {
               stringBuilder.append(getCriteriaClause(criteria));
               }
            HibernateQueryParameter param = addQueryParameter(criterion, stringBuilder, alias);
            if (param == null)
               {
               stringBuilder.setLength(mark);
               }
            }
         if (stringBuilder.length() == groupStart)
            {
            return;
            }
         stringBuilder.append(")");  //$NON-NLS-1$
         setQueryString(stringBuilder.toString());
         }

      /**
       * Used by and(criteria, alias), so custom-field criteria are always left out there.
       */
      private HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder stringBuilder, String alias)
         {
         return addQueryParameter(criterion, stringBuilder, true, alias);
         }

      /**
       * Criterion is excluded only if excludeCustomFields is true and criterion type is CUSTOM_FIELD.
       *
       * @param criterion Search criterion to add
       * @param stringBuilder String builder being accumulated for hql query.
       * @param excludeCustomFields indicating to exclude custom fields from query or not
       * @param alias for hibernate field
       * @return Hibernate query parameter, or null if the criterion was excluded
       */
      private HibernateQueryParameter addQueryParameter(SearchCriterion criterion, StringBuilder stringBuilder, boolean excludeCustomFields, String alias)
         {
         // Custom field criteria are skipped when excluded
         if (excludeCustomFields && criterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_FIELD))
            {
            return null;
            }
         // The parameter is registered with the query and then referenced in the clause by name.
         HibernateQueryParameter queryParam = new HibernateQueryParameter(getNextParameterName());
         queryParam.setOperator(criterion.getOperator());
         queryParam.setValue(criterion.getValue());
         addParameter(queryParam);
         stringBuilder.append(getClause(criterion, queryParam, alias));
         return queryParam;
         }

      /**
       * Adds a single criterion to the query.
       *
       * @param criterion SearchCriterion.
       * @param alias Alias for hql query
       */
      public void and(SearchCriterion criterion, String alias)
         {
         // Unlike the criteria form, a single criterion is always added, even a custom field.
         HibernateQueryParameter queryParam = new HibernateQueryParameter(getNextParameterName());
         queryParam.setOperator(criterion.getOperator());
         queryParam.setValue(criterion.getValue());
         addParameter(queryParam);

         StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
         stringBuilder.append(getQueryString());
         stringBuilder.append(" and (");  //$NON-NLS-1$
         stringBuilder.append(getClause(criterion, queryParam, alias));
         stringBuilder.append(")");  //$NON-NLS-1$
         setQueryString(stringBuilder.toString());
         }

      /**
       * Builds the clause for a criterion using the named query parameter.
       *
       * @param criterion SearchCriterion.
       * @param queryParam value of the search.
       * @param alias Alias fot hql query
       * @return Clause string.
       */
      public String getClause(SearchCriterion criterion, HibernateQueryParameter queryParam, String alias)
         {
         // The clause refers to the parameter by name. Example: parameter p3 renders as ":p3".
         return getClause(criterion, new StringBuilder(":").append(queryParam.getName()).toString(), alias); //$NON-NLS-1$
         }

      /**
       * Builds the clause for a criterion.
       *
       * @param criterion SearchCriterion.
       * @param value the search value to try to match.
       * @param alias alias for hibernate field
       * @return Clause string.
       */
      public String getClause(SearchCriterion criterion, String value, String alias)
         {
         SearchType operator = criterion.getOperator();
         StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
         // Upper-casing applies only when the criterion is case-insensitive and its value is a
         // String.
         boolean caseInsensitive = criterion.isCaseInsensitive();
         boolean isStringValue = criterion.getValue() instanceof String;
         boolean isShouldUpper = (caseInsensitive && isStringValue);

         String field = getFullSearchFieldName(criterion, alias);

         // Pattern operators always render as like. EQUALS takes this branch only when
         // upper-casing applies, which is why this test must stay ahead of the plain EQUALS
         // branch.
         if (operator.equals(SearchType.BEGINS_WITH) || operator.equals(SearchType.ENDS_WITH) || operator.equals(SearchType.CONTAINS)
             || (operator.equals(SearchType.EQUALS) && isShouldUpper))
            {
            appendUpperCompare(stringBuilder, field, " like ", value); //$NON-NLS-1$
            }
         else if (operator.equals(SearchType.LESS_THAN))
            {
            if (isShouldUpper)
               {
               appendUpperCompare(stringBuilder, field, " < ", value); //$NON-NLS-1$
               }
            else
               {
               appendCompare(stringBuilder, field, " < ", value); //$NON-NLS-1$
               }
            }
         else if (operator.equals(SearchType.IS))
            {
            if (isShouldUpper)
               {
               appendUpperCompare(stringBuilder, field, " = ", value); //$NON-NLS-1$
               }
            else
               {
               appendCompare(stringBuilder, field, " = ", value); //$NON-NLS-1$
               }
            }
         else if (operator.equals(SearchType.GREATER_THAN))
            {
            if (isShouldUpper)
               {
               appendUpperCompare(stringBuilder, field, " > ", value); //$NON-NLS-1$
               }
            else
               {
               appendCompare(stringBuilder, field, " > ", value); //$NON-NLS-1$
               }
            }
         else if (operator.equals(SearchType.EQUALS))
            {
            appendCompare(stringBuilder, field, " = ", value); //$NON-NLS-1$
            }
         else if (operator.equals(SearchType.IN))
            {
            // Tests the value against a collection-valued field, e.g. ":p3 in
            // elements(foo.items)". Negation is honoured only here.
            stringBuilder.append(value);
            if (criterion.isNegated())
               {
               stringBuilder.append(" not"); //$NON-NLS-1$
               }
            stringBuilder.append(" in elements("); //$NON-NLS-1$
            stringBuilder.append(field);
            stringBuilder.append(")"); //$NON-NLS-1$
            }
         else if (operator.equals(SearchType.INVERSE_IN))
            {
           // Tests the field against the value as a list, e.g. "foo.id in (:p3)".
           stringBuilder.append(field);
           stringBuilder.append(" in ("); //$NON-NLS-1$
           stringBuilder.append(value);
           stringBuilder.append(")"); //$NON-NLS-1$
            }
         else if (operator.isBoolean())
            {
            // Boolean operators compare against literals. Custom fields are matched as text
            // against TRUE or FALSE, while other fields use HQL boolean literals.
            if (criterion instanceof CustomFieldSearchCriterionImpl)
               {
               stringBuilder.append("upper("); //$NON-NLS-1$
               stringBuilder.append(getFullSearchFieldName(criterion, alias));
               stringBuilder.append(")"); //$NON-NLS-1$
               if (operator == SearchType.FALSE)
                  {
                  stringBuilder.append(" like 'FALSE'"); //$NON-NLS-1$
                  }
               else
                  {
                  stringBuilder.append(" like 'TRUE'"); //$NON-NLS-1$
                  }
               }
            else
               {
               stringBuilder.append(getFullSearchFieldName(criterion, alias));
               if (operator == SearchType.FALSE)
                  {
                  stringBuilder.append(" = false"); //$NON-NLS-1$
                  }
               else
                  {
                  stringBuilder.append(" = true"); //$NON-NLS-1$
                  }
               }
            }
         else
            {
            // Any other operator is rejected.
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SEARCH_TYPE, operator));
            }
         return stringBuilder.toString();
         }

      private String getFullSearchFieldName(SearchCriterion criterion, String alias)
         {
         // Field names already prefixed with the alias are used as given. With a null alias the
         // prefix tested is "null.".
         if (criterion.getSearchFieldName().startsWith(new StringBuilder(String.valueOf(alias)).append('.').toString()))
            {
            return criterion.getSearchFieldName();
            }
         else
            {
            StringBuilder sb = new StringBuilder();
            // Without an entity name the field stays bare. Otherwise it is prefixed with the
            // alias, or with the entity name when the alias is empty.
            if ((getEntityName() != null) && (getEntityName().length() > 0))
               {
               if (!StringUtility.isEmptyString(alias))
                  {
                  sb.append(alias);
                  }
               else
                  {
                  sb.append(getEntityName());
                  }
               sb.append("."); //$NON-NLS-1$
               }
            sb.append(criterion.getSearchFieldName());
            return sb.toString();
            }
         }

      @Override
      public void and(SearchCriteria criteria)
         {
         if (criteria == null || criteria.isEmpty())
            {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CRI));
            }
         StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
         stringBuilder.append(getQueryString());
         stringBuilder.append(" and ("); //$NON-NLS-1$
         appendCriteria(criteria, stringBuilder);
         stringBuilder.append(" ) ");  //$NON-NLS-1$
         String result = stringBuilder.toString();
         // When nothing was appended, for example when only empty groups were present, the
         // 8-character "and ( ) " is cut off. That leaves the previous query plus a space.
         if (result.endsWith("and ( ) ")) //$NON-NLS-1$
            {
            result = result.substring(0, result.length() - 8);
            }
         setQueryString(result);
         }

      /**
       * Add criterion to query.
       * @param criteria search criteria to append
       * @param stringBuilder String builder being accumulated for hql query.
       */
      @SuppressWarnings("unchecked")
      public void appendCriteria(SearchCriteria criteria, final StringBuilder stringBuilder)
         {
         int groupStart = stringBuilder.length();
         Iterator<SearchCriterion> iter = criteria.getSearchCriterion().iterator();
         while (iter.hasNext())
            {
            SearchCriterion criterion = iter.next();
            int mark = stringBuilder.length();
            // A connective is written before a criterion that follows an earlier clause, and is
            // taken back when the criterion adds nothing (a custom field or an empty group).
            if (mark > groupStart)
               {
               stringBuilder.append(getCriteriaClause(criteria));
               }
            int clauseStart = stringBuilder.length();
            // Only an exact SearchCriteriaContainerImpl is expanded as a nested group; subclasses
            // take the parameter path.
            if (criterion.getClass().equals(SearchCriteriaContainerImpl.class))
               {
               appendCriteriaContainer((SearchCriteriaContainerImpl)criterion, stringBuilder);
               }
            else
               {
               addQueryParameter(criterion, stringBuilder);
               }
            if (stringBuilder.length() == clauseStart)
               {
               stringBuilder.setLength(mark);
               }
            }
         }

      @SuppressWarnings("unchecked")
      private void appendCriteriaContainer(SearchCriteriaContainerImpl criterion, final StringBuilder stringBuilder)
         {
         SearchCriteria criteria = (SearchCriteria)criterion.getValue();
         // An empty nested group adds nothing, so no "()" appears in the HQL. Non-empty groups
         // recurse inside their own parentheses.
         if (!criteria.hasCriterion())
            {
            return;
            }
         int mark = stringBuilder.length();
         stringBuilder.append(" ("); //$NON-NLS-1$
         int groupStart = stringBuilder.length();
         appendCriteria(criteria, stringBuilder);
         if (stringBuilder.length() == groupStart)
            {
            stringBuilder.setLength(mark);
            return;
            }
         stringBuilder.append(") ");  //$NON-NLS-1$
         }

      private LogProxy getLogProxy()
         {
         return logProxy;
         }

   }
