package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * This abstract class is meant to be subclassed and instantiated by clients.
 * It provides an immutable lookup mechanism of a known set of values
 * (the constants we want to look up). The keys will be of type K,
 * the values will be of type V.
 * <p>
 * Getting the map is not permitted by this class or
 * generally discouraged (by keeping it private).
 * Clients can provide getters if desired, but an
 * ideally clean solution would be to disallow
 * them altogether.
 * <p>
 * CAUTION: We are relying on the implementation of hashCode() in the key
 * objects to ensure all keys are unique. At least this implementation assumes
 * the key objects have proper implementations of hashCode().
 *
 * <pre>
 * Example of usage, note how the two constructors are hidden to prevent
 * extenders from breaking the lookup map. We also did not provide an getter
 * on the lookupWhatIsOfVatType variable, to prevent the client from modifying
 * it (note the Map interface does provide mutator methods). We also do not
 * permit reassignment by making the var final, and this also makes it immutable
 * in that the client cannot change its contents.
 *
 * public static final class VatNameMap extends ConstantMap&lt;String, Boolean&gt; {
 *
 *     private static final long serialVersionUID = 333239460214629397L;
 *
 *     private static final String [] vatNames  = {"TXX", "TVA", "TXO"};
 *     private static final Boolean[] vatValues = {true,   true, false};
 *
 *     private static final VatNameMap lookupWhatIsOfVatType = new VatNameMap(vatNames, vatValues);
 *
 *     private VatNameMap(final String[] vatNames, final Boolean[] vatValues) {
 *         super(vatNames, vatValues);
 *     }
 *
 *     private VatNameMap() {
 *         add("TXX", true);
 *         add("TVA", true);
 *         add("TXO", false);
 *     }
 *
 * }
 * </pre>
 *
 * @param <K> The type of the keys for this map.
 * @param <V> The type of the values for this map.
 */
public abstract class ConstantMap<K, V> extends FoundationObject {

    /** The map is private; subclasses fill it through add. */
    private final Map<K, V> map = new HashMap<K, V>();

    /** Messages used for argument errors, stored XOR-encoded. */
    private static final String[] MESSAGES = {
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * The default constructor is protected; subclasses fill the map through add.
     * <p>
     * The default constructor is not particularly useful in that we do not
     * permit mutation (in this class at least) of the lookup map. Therefore
     * the constants will not be immutable and map to any value.
     */
    protected ConstantMap() {
        // no-op
    }

    /**
     * All values will have to be an array of proper constants, enforced
     * by leaving the parameters of V type.
     * <p>
     * This is how the lookup map is initialized.
     *
     * @param keys The keys of the map
     * @param values The values of the map
     * @throws FoundationInvalidArgumentException If the size of the keys
     *          and the values do not match. If the size of the keys and
     *          values do not match one cannot construct a valid map.
     */
    protected ConstantMap(final K[] keys, final V[] values) {

        if (keys == null) {
            throw new FoundationNullArgumentException(MESSAGES[2]);
        }

        if (values == null) {
            throw new FoundationNullArgumentException(MESSAGES[1]);
        }

        if (keys.length != values.length) {
            throw new FoundationInvalidArgumentException(
                    (logString(LogMessages.CONSTANT_MAP_SIZE_MISMATCH, keys.length, values.length)));
        }

        for (int i = 0; i < keys.length; i++) {
            this.add(keys[i], values[i]);
        }
    }

    /**
     * @return The lookup map.
     */
    private Map<K, V> getMap() {

        return this.map;
    }

    /**
     * Internal use.
     *
     * @param key The key to add/put in the map.
     * @param value The value to add/put in the map.
     * @return The value that was previously associated with the provided key.
     *      Or null if none was about to be replaced.
     */
    protected V add(final K key, final V value) {

        if (key == null) {
            throw new FoundationNullArgumentException(MESSAGES[0]);
        }

        return this.getMap().put(this.normalize(key), value);
    }

    /**
     * @param key The key used to lookup the value.
     * @return The value associated with the provided key.
     * @throws FoundationNullArgumentException If the key is null.
     */
    public V lookup(final K key) {

        if (key == null) {
            throw new FoundationNullArgumentException(MESSAGES[0]);
        }

        final K normalizedKey = this.normalize(key);

        if (!this.getMap().containsKey(normalizedKey)) {
            throw new FoundationInvalidArgumentException(
                    logString(LogMessages.UNRECOGNIZED_CONSTANT, key, this.getMap().keySet()));
        }

        return this.getMap().get(normalizedKey);
    }

    /**
     * Override in subclass to change key prior to doing lookup. This method
     * needs to be consistent; for two different keys normalize should return
     * different results. Otherwise lookups will never be unique.
     * <p>
     * <pre>
     * For example:
     *
     * Suppose a normalize implementation does trimming by default and the
     * internal map contains these entries:
     *
     * "TXX" --> true
     * " TXX " --> false
     *
     * The mapping which was inserted latest would end up as the winner, its
     * value would be false.
     *
     * Also something like:
     *
     * "TXX" --> true
     * “TXX X” --> false
     *
     * will not work if you were to trim the subject.
     * </pre>
     *
     * @param myKey The input key.
     * @return The normalized key. Override to add desired behavior.
     */
    protected K normalize(final K myKey) {

        return myKey;
    }

    /**
     * Decodes an XOR-encoded string.
     *
     * @param encoded The encoded string.
     * @return The decoded, interned string.
     */
    private static String decode(final String encoded) {

        final char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
}
