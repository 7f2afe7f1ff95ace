/*
 * Provides the node component data-access operations on top of the Spring JDBC base class; among
 * them, getSystemDeviceEngineCount is the one that queries the database. The count query text is
 * decoded once when the class loads. The method binds one string, built from the names of the
 * device engine component types, into that query and returns the integer result.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.location.Node;

import java.util.List;

public class NodeComponentDAOImpl  extends SpringJDBCDAOImpl implements NodeComponentDAO {

    private static final String QUERY_COUNT_NODE_COMPONENTS;

    static {
        // Decoded once at class load; the query is run with one bound value, the joined type-name
        // string.
        QUERY_COUNT_NODE_COMPONENTS = decode("");
    }
    @Override
    public List<NodeComponentModel> getAllComponentsForNode(Node node) {
        return null;
    }

    @Override
    public NodeComponentModel getNodeComponentById(Long aLong) {
        return null;
    }

    @Override
    public void saveOrUpdate(NodeComponentModel model) {
    }

    @Override
    public void remove(NodeComponentModel model) {
    }

    @Override
    public void removeAllComponentsForNode(Node node) {
    }

    @Override
    public int getSystemDeviceEngineCount() {
        // Each device engine type's enum name is written between the same two literal pieces, in
        // the iteration order of ComponentType.DEVICE_ENGINES; for types A and B the string is
        // opening piece, A, closing piece, opening piece, B, closing piece.
        StringBuilder csv = new StringBuilder(128);
        for(ComponentType deviceEngine : ComponentType.DEVICE_ENGINES) {
            csv.append("");
            csv.append(deviceEngine.name());
            csv.append("");
        }
        // The whole string is bound as one parameter, not one per type, and an empty
        // DEVICE_ENGINES binds an empty string; the Integer result is unboxed to int.
        return getJdbcTemplate().queryForObject(QUERY_COUNT_NODE_COMPONENTS, new Object[]{csv.toString()}, Integer.class);
    }

    @Override
    public int getSystemActiveComponentCount(ComponentType[] componentTypes) {
        return 0;
    }

    @Override
    public int getSystemRunningComponentCount(ComponentType[] componentTypes) {
        return 0;
    }

    @Override
    public void updateStatus(NodeComponentModel component, ActivityStatus status) {
    }

    // Restores an encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Uses the same position-modulo-5 XOR scheme as the other DAO classes but with its own
        // mask set, so a string encoded for one class does not decode correctly in another.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
