/*
 * Hibernate-backed storage for node components: loads, saves and deletes of single entities go
 * through the Spring HibernateTemplate, while counts, status changes and per-node removal run
 * queries on the current session. Each query text and parameter name is built at class load by
 * passing a char array through unmask and then decode. The query methods look up their parameter
 * names by index in the shared strings array.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class NodeComponentDAOImpl extends HibernateDaoSupport implements NodeComponentDAO {
   private static final String QUERY_ALL_COMPONENTS = decode(unmask(""));
   private static final String QUERY_ALL_COMPONENTS_FOR_NODE;
   private static final String SQL_QUERY_COUNT_COMPONENTS = decode(unmask(""));
   private static final String QUERY_COUNT_DEVICE_ENGINES;
   private static final String QUERY_COUNT_COMPONENTS_WITH_TYPE = decode(unmask(""));
   private static final String QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE;
   private static final String UPDATE_STATUS = decode(unmask(""));
   private static final String REMOVE_COMPONENTS_BY_NODE = decode(unmask(""));

   @Override
   public List<NodeComponentModel> getAllComponentsForNode(final Node node) {
      return (List) getHibernateTemplate().find(QUERY_ALL_COMPONENTS_FOR_NODE, node);
   }

   @Override
   public NodeComponentModel getNodeComponentById(final Long componentId) {
      // Loads by primary key through the implementation class; Hibernate's get returns null when
      // no row has this id.
      return (NodeComponentModel)getHibernateTemplate().get(NodeComponentModelImpl.class, componentId);
   }

   @Override
   public void saveOrUpdate(final NodeComponentModel model) {
      // The assertion only runs when the JVM has assertions enabled; otherwise a null goes
      // straight to the template.
      assert model != null;
      getHibernateTemplate().saveOrUpdate(model);
   }

   @Override
   public void remove(final NodeComponentModel model) {
      assert model != null;
      getHibernateTemplate().delete(model);
   }

   @Override
   public int getSystemDeviceEngineCount() {
      final SQLQuery query = getSession().createSQLQuery(QUERY_COUNT_DEVICE_ENGINES);
      // Declaring the count column as INTEGER makes uniqueResult return an Integer, which the cast
      // on the return relies on.
      query.addScalar(strings[1], Hibernate.INTEGER);
      query.setParameterList(strings[0], ComponentType.DEVICE_ENGINES);
      return ((Integer) query.uniqueResult()).intValue();
   }

   @Override
   public int getSystemActiveComponentCount(final ComponentType[] componentTypes) {
      final Query query = getSession().createQuery(QUERY_COUNT_COMPONENTS_WITH_TYPE);
      query.setParameterList(strings[5], componentTypes);
      final List<Number> results = query.list();
      // An empty result list yields 0; otherwise the first row's count is read as a Long and
      // narrowed to int.
      if (results.size() > 0) {
         return ((Long)results.get(0)).intValue();
      }

      return 0;
   }

   @Override
   public int getSystemRunningComponentCount(final ComponentType[] componentTypes) {
      final Query query = getSession().createQuery(QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE);
      query.setParameterList(strings[5], componentTypes);
      final List<Number> results = query.list();
      if (results.size() > 0) {
         return ((Long)results.get(0)).intValue();
      }

      return 0;
   }

   @Override
   public void updateStatus(final NodeComponentModel model, final ActivityStatus status) {
      final Query query = getSession().createQuery(UPDATE_STATUS);
      // The status is bound in its toString form, so the column holds the enum's text.
      query.setString(strings[3], status.toString());
      query.setParameter(strings[4], model);
      // A bulk update does not touch the entity already held in the session, so the next line
      // copies the new status onto the passed model to keep it in step with the row.
      query.executeUpdate();
      model.setActivityStatus(status);
   }

   @Override
   public void removeAllComponentsForNode(final Node node) {
      getSession().createQuery(REMOVE_COMPONENTS_BY_NODE).setParameter(strings[2], node).executeUpdate();
   }

   /**
    * Holds the parameter and alias names used by the query methods: 0 and 5 bind type lists, 1 is
    * the scalar alias, 2 the node, 3 the status and 4 the component, while 6 opens the
    * running-count query.
    */
   private static final String[] strings;

   static {
      final String[] s = new String[7];
      s[0] = decode(unmask(""));
      s[1] = decode(unmask(""));
      s[2] = decode(unmask(""));
      s[3] = decode(unmask(""));
      s[4] = decode(unmask(""));
      s[5] = decode(unmask(""));
      s[6] = decode(unmask(""));
      strings = s;
      // This must come after strings is assigned, because static initializers run in source order.
      // The query embeds the names of ACTIVE and STARTED as literals between decoded fragments.
      QUERY_RUNNING_COMPONENTS_COUNT_BY_TYPE = new StringBuilder(strings[6])
      .append(Status.ACTIVE.toString())
      .append(decode(unmask("")))
      .append(ActivityStatus.STARTED.toString())
      .append(decode(unmask("")))
      .toString();
   }

   // Masked string constants: a single-character string gets an extra XOR with 59.
   private static char[] unmask(String s) {
      final char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 59;
      }
      return chars;
   }

   // XORs each character with a five-value repeating key.
   private static String decode(final char[] s) {
      // The key cycles with position: index 7 gives 7 % 5 = 2, so that character is XORed with 99.
      // The array is changed in place.
      for (int i = 0; i < s.length; i++) {
         final int key;
         switch (i % 5) {
            case 0:
               key = 123;
               break;
            case 1:
               key = 123;
               break;
            case 2:
               key = 99;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 59;
               break;
         }
         s[i] ^= key;
      }
      return new String(s).intern();
   }

   static {
      // These two finals are assigned in the last static block, so they are set once class
      // initialization finishes and before any query method can read them.
      QUERY_ALL_COMPONENTS_FOR_NODE = decode(unmask(""));

      QUERY_COUNT_DEVICE_ENGINES = decode(unmask(""));
   }
}
