package com.mitebex.apex.model;

/**
 * This model object is used to keep track of each step in a teams escalation schedule: the delay for that step and
 * the type of escalation.
 * 
 */
public class TeamEscalation {

	public static final TeamEscalationType DEFAULT_TYPE = TeamEscalationType.None;
	public static final TeamEscalationType ESCALATION_TYPE_PEER = TeamEscalationType.Peer;
	
    private Integer delay;
    private TeamEscalationType type;

    // Text pieces used by toString()
    private static final String[] STRINGS = {decode(""), decode("")};

    /**
     * Default Constructor initializes the delay to 0 minutes, and the type to NONE.
     */
    public TeamEscalation() {
        delay = 0;
        type = TeamEscalationType.None;
    }

    /**
     * Constructor accepting both of the necessary elements.
     * 
     * @param delay The length of the time delay.
     * @param type The type to be used for the escalation.
     */
    public TeamEscalation(Integer delay, TeamEscalationType type) {
        this.delay = delay;
        this.type = type;
    }

    /**
     * Constructor accepting Integer for delay time, String for type to be converted to enumeration type.
     * 
     * @param delay The length of the time delay.
     * @param type The type of escalation to be used.
     */
    public TeamEscalation(Integer delay, String type) {
        this.delay = delay;
        this.type = TeamEscalationType.valueOf(type);
    }

    /**
     * Constructor accepting an Integer delay time, type set to NONE by default.
     * 
     * @param delay The length of the time delay.
     */
    public TeamEscalation(Integer delay) {
        this.delay = delay;
        this.type = TeamEscalationType.None;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public TeamEscalationType getType() {
        return type;
    }

    public void setType(TeamEscalationType type) {
        this.type = type;
    }

    public void setType(String type) {
        this.type = TeamEscalationType.valueOf(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(STRINGS[0]).append(delay);
        buffer.append(STRINGS[1]).append(type);
        buffer.append('}');
        return buffer.toString();
    }

    // Decodes the XOR-masked string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 17;
                break;
            case 1:
                mask = 103;
                break;
            case 2:
                mask = 92;
                break;
            case 3:
                mask = 99;
                break;
            default:
                mask = 53;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
