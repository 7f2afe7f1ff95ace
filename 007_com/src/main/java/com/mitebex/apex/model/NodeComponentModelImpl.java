/*
 * Holds one component's model state: an id, a name, a status that starts as ACTIVE, a component
 * type, the node it runs on, a run state and the web UI's retrieval time. Most type and run-state
 * questions are answered by passing them on to the ComponentType or ActivityStatus it holds, so
 * those must be set before such calls. The name is filled in lazily from the node and type on
 * first read, and an id of 0 marks the object as not yet saved.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

/**
 * The base class Component objects.
 */
public class NodeComponentModelImpl extends TelviRoModelObject implements NodeComponentModel {

    private long id;

    private String name;

    private Status status = Status.ACTIVE;

    private ComponentType type;

    private Node node;

    private ActivityStatus activityStatus;

    /** The time the web UI retrieved this object. */
    private Long webUpdated;

    /** The field name used in validation messages, stored obfuscated. */
    private static final String FIELD_NAME;

    static {
        // The static block runs once when the class loads, so FIELD_NAME is fixed before any
        // setName call uses it.
        char[] chars = "".toCharArray();
        int index = 0;
        // XOR-decode the literal with a repeating five-value key
        do {
            int key;
            // index % 5 picks the key slot, so characters 0, 5 and 10 use the first value and
            // character 4 falls to the default.
            switch (index % 5) {
            case 0:
                key = 61;
                break;

            case 1:
                key = 15;
                break;

            case 2:
                key = 81;
                break;

            case 3:
                key = 70;
                break;

            default:
                key = 112;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        FIELD_NAME = new String(chars).intern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(final long id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Default the name from the node name and the component type
        if (StringUtility.isEmptyString(name))
            setName((getNode().getName() + "" + getType_2().name()).replace('_', ' '));
        // When the stored name was empty, the branch above has already stored a default through
        // setName. That default passes the same length check as a caller's name, and later reads
        // return it without rebuilding it. Building it needs both node and type to be set.
        // Underscores become spaces, so a type NODE_MANAGER contributes NODE MANAGER.
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(final String name) {
        // The check runs before the assignment, so a value is kept only after passing the limit of
        // 50; defaulted names from getName also come through here.
        checkLength(FIELD_NAME, name, null, 50);
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatus(final Status status) {
        this.status = status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentType getType_2() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setType(final ComponentType type) {
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node getNode() {
        return node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNode(final Node node) {
        this.node = node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized ActivityStatus getActivityStatus() {
        // Getter and setter both lock on this object, so a thread reading the run state sees the
        // latest value another thread set; isStarted and isStopped read through this getter.
        return activityStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setActivityStatus(final ActivityStatus activityStatus) {
        this.activityStatus = activityStatus;
    }

    /**
     * Whether this object has been persisted
     */
    @Override
    public boolean isNew() {
        // Only an id of 0 counts as unsaved; any other value, negative included, counts as
        // persisted.
        if (getId() == 0)
            return true;
        else
            return false;
    }

    // @formatter:off
    /**
     * {@inheritDoc}
     * 
     * Pushes the equates needed for this component's log messages.
     * 
     * @return List<Object>
     */
    @Override
    public List<Object> registerMyEquates() {
        List<Object> retVal = null;

        // Calling getName here may store a default name as a side effect before the list is built.
        retVal = createEquatesList(new Object[] { getName(), getType_2() });

        return retVal;
    }

    // @formatter:on

    @Override
    public Long getNodeId() {
        // Needs a node to be set; the id comes from the node, not from this object.
        return getNode().getId();
    }

    @Override
    public boolean isDeviceEngine() {
        return getType_2().isDeviceEngine();
    }

    @Override
    public boolean isVoiceEngine() {
        return getType_2().isVoiceEngine();
    }

    @Override
    public boolean isTextEngine() {
        return getType_2().isTextEngine();
    }

    @Override
    public boolean isSIPEngine() {
        return getType_2().isSIPEngine();
    }

    @Override
    public boolean isBESEngine() {
        return getType_2().isBESEngine();
    }

    @Override
    public boolean isNodeManager() {
        // Compared with equals against the single constant, unlike the engine checks, which ask
        // the type itself.
        return getType_2().equals(ComponentType.NODE_MANAGER);
    }

    @Override
    public boolean isStarted() {
        // Needs an activity status to be set first, as does isStopped.
        return getActivityStatus().isStarted();
    }

    @Override
    public boolean isStopped() {
        return getActivityStatus().isStopped();
    }

    /**
     * @return the webUpdated
     */
    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    /**
     * @param webUpdated the webUpdated to set
     */
    @Override
    public void setWebUpdated(final Long webUpdated) {
        this.webUpdated = webUpdated;
    }
}
