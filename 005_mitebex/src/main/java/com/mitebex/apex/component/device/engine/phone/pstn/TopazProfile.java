/*
 * Reads a line-based key/value profile file from a configuration directory and turns it into three
 * lookup structures: the ordered list of supported tech types, TTS personalities keyed by voice,
 * and ASR recognizers keyed by name. initialize must run before any query. It fills the raw line
 * map first, because every later parse step reads from it, and then the tech-type list, which the
 * TTS step checks through isTechTypeSupported and the ASR step iterates. Queries throw
 * TelviRoUninitializedException while their backing structure is still null. Index-based lookups
 * follow map insertion order, and getResourceIndexOffset turns a tech type into a starting index
 * by summing the resource counts of earlier types of the same kind.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TopazProfile extends TelviRoObject {

    private static final String TOPAZ_FILE_NAME;
    /**
     * Raw key/value entries of the profile in file order; every other structure is derived from
     * it. Like the other transient fields it stays null until initialize runs and is not written
     * if the object is serialized.
     */
    private transient Map<String, String> topazProfileLines = null;
    /**
     * Tech types in the order the profile lists them; this order decides the resource offsets
     * computed below.
     */
    private transient ArrayList<String> techTypes = null;
    /**
     * Keyed by voice, so a later personality with a voice already in use replaces the earlier
     * value while keeping the earlier position in iteration order.
     */
    private transient Map<String, TopazTTSPersonality> ttsPersonalities = null;
    /**
     * Keyed by recognizer name; a later put with the same name replaces the earlier entry.
     */
    private transient Map<String, TopazASRRecognizer> asrRecognizers = null;
    /**
     * AspectJ static join point built in the static initializer and handed to the exception
     * logging advice when reading the profile fails.
     */
    private static final JoinPoint.EnclosingStaticPart joinPointPart;
    private static final String[] strings;

    /**
     * An empty or null path is rejected before any field changes. A later failure, such as an
     * unreadable file or a bad count, leaves the fields partly rebuilt, because each one is
     * replaced just before its own parse step.
     */
    public void initialize(String configPath) {
        if (StringUtility.isEmptyString(configPath)) {
            throw new TelviRoInvalidArgumentException(strings[66]);
        }
        topazProfileLines = new LinkedHashMap<String, String>();
        // The full path is the given directory, then the value of a system property, then the
        // fixed profile file name, joined with no further checks.
        configPath = (new StringBuilder(String.valueOf(configPath))).append(System.getProperty(strings[67])).append(TOPAZ_FILE_NAME).toString();
        parsTopazProfileFile(configPath);
        // Each structure is created just before its parse step because the parse methods add to
        // the field rather than return a result.
        techTypes = new ArrayList<String>();
        // Must follow the file parse, because it reads the tech-type count and entries from
        // topazProfileLines.
        parsTopazProfileForTechTypes();
        ttsPersonalities = new LinkedHashMap<String, TopazTTSPersonality>();
        // Needs techTypes already set; otherwise isTechTypeSupported would throw for every
        // personality.
        parsTtsPersonalities();

        asrRecognizers = new LinkedHashMap<String, TopazASRRecognizer>();
        // Runs last because it iterates techTypes to add the built-in recognizers.
        parsAsrRecognizers();
    }

    /**
     * Exact, case-sensitive match through ArrayList.contains, which compares with equals.
     */
    public boolean isTechTypeSupported(String techType) {
        if (techTypes == null) {
            throw new TelviRoUninitializedException(strings[70]);
        } else {
            return techTypes.contains(techType);
        }
    }

    public boolean isRealPhoneLinesSupported() {
        return isTechTypeSupported(strings[65]);
    }

    /**
     * Zero when the profile lists no usable personalities; the map then exists but is empty.
     */
    public int getTtsPersonalityCount() {
        if (ttsPersonalities == null) {
            throw new TelviRoUninitializedException(strings[12]);
        } else {
            return ttsPersonalities.size();
        }
    }

    public TopazTTSPersonality getTtsPersonality(int index) {
        if (ttsPersonalities == null) {
            throw new TelviRoUninitializedException(strings[12]);
        }
        // Valid indices run from 0 to count minus 1; with an empty map every index is rejected.
        if (index < 0 || index >= getTtsPersonalityCount()) {
            throw new TelviRoInvalidArgumentException(strings[57]);
        } else {
            TopazTTSPersonality personality = null;
            int i = 0;
            String key;
            // LinkedHashMap has no positional access, so this walks the keys in insertion order
            // and stops at the index-th one. For index 2 the third inserted voice is returned. The
            // cost grows linearly with the index.
            for (Iterator iterator = ttsPersonalities.keySet().iterator(); iterator
                    .hasNext(); i++) {
                key = (String) iterator.next();
                if (i == index) {
                    personality = ttsPersonalities.get(key);
                    break;
                }
            }

            return personality;
        }
    }

    /**
     * Returns null when no personality has an equal voice; otherwise the first match in insertion
     * order is returned.
     */
    public TopazTTSPersonality getTtsPersonalityByVoice(String voice) {
        if (ttsPersonalities == null) {
            throw new TelviRoUninitializedException(strings[12]);
        }
        TopazTTSPersonality personality = null;
        String key;
        for (Iterator iterator = ttsPersonalities.keySet().iterator(); iterator
                .hasNext();) {
            key = (String) iterator.next();
            if (ttsPersonalities.get(key).getVoice().equals(voice)) {
                personality = ttsPersonalities.get(key);
                break;
            }
        }

        return personality;
    }

    public int getAsrRecognizerCount() {
        if (asrRecognizers == null) {
            throw new TelviRoUninitializedException(strings[0]);
        } else {
            return asrRecognizers.size();
        }
    }

    /**
     * Unlike the TTS variant there is no range check: a negative or too-large index finds no
     * match, and null is returned.
     */
    public TopazASRRecognizer getAsrRecognizer(int index) {
        if (asrRecognizers == null) {
            throw new TelviRoUninitializedException(strings[30]);
        }
        TopazASRRecognizer recognizer = null;
        int i = 0;
        String key;
        for (Iterator iterator = asrRecognizers.keySet().iterator(); iterator
                .hasNext(); i++) {
            key = (String) iterator.next();
            if (i == index) {
                recognizer = asrRecognizers.get(key);
                break;
            }
        }

        return recognizer;
    }

    /**
     * Direct map lookup; an unknown name gives null.
     */
    public TopazASRRecognizer getAsrRecognizer(String name) {
        if (asrRecognizers == null) {
            throw new TelviRoUninitializedException(strings[0]);
        } else {
            return asrRecognizers.get(name);
        }
    }

    /**
     * Searches on each recognizer's getName value and counts positions in insertion order. An
     * unknown name throws instead of returning -1.
     */
    public int getAsrRecognizerIndex(String name) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidArgumentException(strings[68]);
        }
        int index = -1;
        int i = 0;
        String key;
        for (Iterator iterator = asrRecognizers.keySet().iterator(); iterator
                .hasNext();) {
            key = (String) iterator.next();
            if (asrRecognizers.get(key).getName().equals(name)) {
                index = i;
                break;
            }
            i++;
        }

        if (index < 0) {
            throw new TelviRoInvalidArgumentException(strings[69]);
        } else {
            return index;
        }
    }

    /**
     * The suffix of techType picks the TTS sum or the ASR sum. A type with neither suffix leaves
     * offset at -1 and is rejected. A null techType throws NullPointerException at endsWith.
     */
    public int getResourceIndexOffset(String techType) {
        int offset = -1;
        if (techType.endsWith(strings[29])) {
            offset = getTtsResourceIndexOffset(techType);
        } else if (techType.endsWith(strings[31])) {
            offset = getAsrResourceIndexOffset(techType);
        }
        if (offset < 0) {
            throw new TelviRoInvalidArgumentException(strings[32]);
        } else {
            return offset;
        }
    }

    // Sums the resource counts of the TTS tech types listed before the given one.
    private int getTtsResourceIndexOffset(String techType) {
        int offset = 0;
        String type;

        for (Iterator iterator = techTypes.iterator(); iterator.hasNext();) {
            type = (String) iterator.next();
            if (type.endsWith(strings[29])) {
                if (type.equals(techType)) {
                    // Stopping here leaves out the requested type's own count and the counts of
                    // all later types. Example: with TTS types T1, T2, T3 listed in that order and
                    // 4 and 2 resources for T1 and T2, T3 gets offset 6 and T1 gets 0. A type that
                    // is not in the list gets the sum over every TTS type.
                    break;
                }
                String key = (new StringBuilder(strings[27]))
                        .append(type).append(strings[28]).toString();
                // The count is read from a key built around the type name; a missing entry makes
                // parseInt throw NumberFormatException.
                int resources = Integer.parseInt(topazProfileLines.get(key));
                offset += resources;
            }
        }

        return offset;
    }

    // Sums the resource counts of the ASR tech types listed before the given one.
    private int getAsrResourceIndexOffset(String techType) {
        int offset = 0;
        String type;

        for (Iterator iterator = techTypes.iterator(); iterator.hasNext();) {
            type = (String) iterator.next();
            // Only types with the ASR suffix count here, so TTS types interleaved in techTypes do
            // not shift the ASR offsets.
            if (type.endsWith(strings[31])) {
                if (type.equals(techType)) {
                    break;
                }
                String key = (new StringBuilder(strings[27]))
                        .append(type).append(strings[28]).toString();
                int resources = Integer.parseInt(topazProfileLines.get(key));
                offset += resources;
            }
        }

        return offset;
    }

    /**
     * The file is read and parsed line by line; try-with-resources closes the reader even when
     * handling a line throws.
     */
    private void parsTopazProfileFile(String fileName) {
        if (StringUtility.isEmptyString(fileName)) {
            throw new TelviRoUninitializedException(strings[71]);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                // The key is the text before this index and the value is the text after the single
                // character at it. A key seen again overwrites its value but keeps its first
                // position in the LinkedHashMap.
                int idx = line.lastIndexOf("");
                String key = line.substring(0, idx);
                String value = line.substring(idx + 1);
                topazProfileLines.put(key, value);
            }

        } catch (IOException e) {
            // The IOException is logged through the exception logging aspect with this class's
            // join point, then rethrown as an invalid-argument exception whose message ends with
            // the exception text.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPointPart);
            throw new TelviRoInvalidArgumentException((new StringBuilder(strings[72])).append(e.toString()).toString());
        }
    }

    private void parsTopazProfileForTechTypes() {
        // A missing count entry makes the Integer constructor throw NumberFormatException. A zero
        // count is rejected below, while a negative count leaves the list empty.
        int techTypeCount = (new Integer(topazProfileLines.get(strings[56])))
                .intValue();
        if (techTypeCount == 0) {
            throw new TelviRoInvalidArgumentException(strings[54]);
        }
        for (int i = 0; i < techTypeCount; i++) {
            // Entries are read by position, from 0 to count minus 1; a missing entry adds null to
            // the list.
            String key = (new StringBuilder(strings[55]))
                    .append(i).append(strings[53]).toString();
            String techType = topazProfileLines.get(key);
            techTypes.add(techType);
        }

    }

    private void parsTtsPersonalities() {
        int ttsCount = 0;
        String key = strings[6];
        // The personality count is optional: without it, or with a value of zero or less, no
        // personalities are built and the map stays empty.
        if (topazProfileLines.containsKey(key)) {
            ttsCount = (new Integer(topazProfileLines.get(key))).intValue();
        }
        if (ttsCount <= 0) {
            return;
        }
        for (int i = 0; i < ttsCount; i++) {
            // All entries for one personality share a prefix built from its position; the tech
            // type, name and tech index are read by appending different suffixes.
            String keyPrefix = (new StringBuilder(strings[11]))
                    .append(i).append(strings[1]).toString();
            String techType = topazProfileLines
                    .get((new StringBuilder(keyPrefix))
                            .append(strings[4]).toString());
            boolean personalityOK = false;
            // A personality whose tech type is not in techTypes is skipped without error.
            if (isTechTypeSupported(techType)) {
                TopazTTSPersonality ttsPersonality = new TopazTTSPersonality();
                ttsPersonality
                        .setName(topazProfileLines
                                .get((new StringBuilder(keyPrefix))
                                        .append(strings[3]).toString()));
                ttsPersonality.setTechType(techType);
                // The tech index selects the entry in the per-technology tables that the
                // type-specific parsers read next; parseInt throws if that entry is missing.
                ttsPersonality
                        .setTechIndex(Integer
                                .parseInt(topazProfileLines
                                        .get((new StringBuilder(keyPrefix))
                                                .append(strings[5]).toString())));
                // Each supported technology has its own parser. A supported type that matches none
                // of these branches leaves personalityOK false, so that personality is dropped.
                if (techType.equals(strings[9])) {
                    personalityOK = parsTtsSapi4Personalities(techType,
                            ttsPersonality);
                } else if (techType.equals(strings[8])) {
                    personalityOK = parsTtsSapi5Personalities(techType,
                            ttsPersonality);
                } else if (techType.equals(strings[10])) {
                    personalityOK = parsTtsNuPersonalities(techType,
                            ttsPersonality);
                } else if (techType.equals(strings[2])
                        || techType.equals(strings[7])) {
                    personalityOK = parsTtsLHPersonalities(ttsPersonality);
                }
                if (personalityOK) {
                    // The voice becomes the map key, so the type-specific parser must set it
                    // before this put.
                    ttsPersonalities.put(ttsPersonality.getVoice(),
                            ttsPersonality);
                }
            }
        }

    }

    /**
     * Two-step lookup: the personality's tech index picks an engine index, and the engine index
     * together with the tech type picks the voice entries. Each step is bounded by its own count,
     * and a failed bound returns false so the caller drops the personality.
     */
    private boolean parsTtsSapi4Personalities(String techType,
            TopazTTSPersonality ttsPersonality) {
        boolean personalityOK = true;
        String key = strings[46];
        int voiceCount = Integer.parseInt(topazProfileLines.get(key));
        if (ttsPersonality.getTechIndex() >= voiceCount) {
            return false;
        }
        key = (new StringBuilder(strings[48]))
                .append(ttsPersonality.getTechIndex()).append(strings[43])
                .toString();
        int engineIdx = Integer.parseInt(topazProfileLines.get(key));
        key = strings[42];
        voiceCount = Integer.parseInt(topazProfileLines.get(key));
        if (engineIdx >= voiceCount) {
            return false;
        }
        String keyPrefix = (new StringBuilder(strings[47])).append(engineIdx)
                .append(strings[1]).append(techType).toString();
        ttsPersonality.setVoice(topazProfileLines.get((new StringBuilder(
                keyPrefix)).append(strings[45]).toString()));
        String v1 = topazProfileLines.get((new StringBuilder(keyPrefix))
                .append(strings[41]).toString());
        String v2 = topazProfileLines.get((new StringBuilder(keyPrefix))
                .append(strings[44]).toString());
        // String.valueOf turns a missing first part into the text null; the two parts are joined
        // with the shared separator constant.
        ttsPersonality.setDescription((new StringBuilder(String.valueOf(v1)))
                .append(strings[33]).append(v2).toString());
        return personalityOK;
    }

    /**
     * Uses the same two-step, bounds-checked lookup as the previous parser, with its own keys, to
     * find the voice entry.
     */
    private boolean parsTtsSapi5Personalities(String techType,
            TopazTTSPersonality ttsPersonality) {
        boolean personalityOK = true;
        String key = strings[37];
        int voiceCount = Integer.parseInt(topazProfileLines.get(key));
        if (ttsPersonality.getTechIndex() >= voiceCount) {
            return false;
        }
        key = (new StringBuilder(strings[38]))
                .append(ttsPersonality.getTechIndex()).append(strings[34])
                .toString();
        int voiceIdx = Integer.parseInt(topazProfileLines.get(key));
        key = strings[39];
        voiceCount = Integer.parseInt(topazProfileLines.get(key));
        if (voiceIdx >= voiceCount) {
            return false;
        }
        String keyPrefix = (new StringBuilder(strings[35])).append(voiceIdx)
                .append(strings[1]).append(techType).toString();
        ttsPersonality.setVoice(topazProfileLines.get((new StringBuilder(
                keyPrefix)).append(strings[36]).toString()));
        String desc = topazProfileLines.get((new StringBuilder(keyPrefix))
                .append(strings[40]).toString());
        // The description entry is optional. When it is absent, the description is only the tech
        // type; otherwise it is the tech type, the separator and the description, in that order.
        if (desc == null) {
            desc = "";
        } else {
            desc = (new StringBuilder(strings[33])).append(desc).toString();
        }
        ttsPersonality
                .setDescription((new StringBuilder(String.valueOf(techType)))
                        .append(desc).toString());
        return personalityOK;
    }

    /**
     * One-step lookup: the tech index, bounded by a count, selects the voice entry directly. The
     * description is fixed apart from the tech type.
     */
    private boolean parsTtsNuPersonalities(String techType,
            TopazTTSPersonality ttsPersonality) {
        boolean personalityOK = true;
        String key = strings[51];
        int voiceCount = Integer.parseInt(topazProfileLines.get(key));
        if (ttsPersonality.getTechIndex() >= voiceCount) {
            return false;
        } else {
            key = (new StringBuilder(strings[50]))
                    .append(ttsPersonality.getTechIndex()).append(strings[52])
                    .toString();
            ttsPersonality.setVoice(topazProfileLines.get(key));
            ttsPersonality.setDescription((new StringBuilder(techType))
                    .append(strings[33]).append(strings[49]).toString());
            return personalityOK;
        }
    }

    /**
     * Takes no tech type: both tech types routed here share the same tables and get the same fixed
     * description.
     */
    private boolean parsTtsLHPersonalities(TopazTTSPersonality ttsPersonality) {
        boolean personalityOK = true;
        String key = strings[64];
        int resourceCount = Integer.parseInt(topazProfileLines.get(key));
        if (ttsPersonality.getTechIndex() >= resourceCount) {
            return false;
        }
        key = (new StringBuilder(strings[61]))
                .append(ttsPersonality.getTechIndex()).append(strings[63])
                .toString();
        // The stored engine index is decremented when positive, so a stored 3 selects engine 2,
        // while stored values 0 and 1 both select engine 0.
        int engineIdx = Integer.parseInt(topazProfileLines.get(key));
        if (engineIdx > 0) {
            engineIdx--;
        }
        key = strings[58];
        resourceCount = Integer.parseInt(topazProfileLines.get(key));
        // The bound check uses the adjusted index.
        if (engineIdx >= resourceCount) {
            return false;
        }
        String keyPrefix = (new StringBuilder(strings[60])).append(engineIdx)
                .append(strings[1]).toString();
        ttsPersonality.setVoice(topazProfileLines.get((new StringBuilder(
                keyPrefix)).append(strings[62]).toString()));
        ttsPersonality.setDescription(strings[59]);
        return personalityOK;
    }

    /**
     * Recognizers come from two sources: indexed profile entries, when their count key exists, and
     * up to three built-in recognizers added for specific tech types.
     */
    private void parsAsrRecognizers() {
        String key = (strings[13]);
        if (topazProfileLines.containsKey(key)) {
            int asrCount = (new Integer(topazProfileLines.get(key)))
                    .intValue();
            for (int i = 0; i < asrCount; i++) {
                TopazASRRecognizer asrRecognizer = new TopazASRRecognizer();
                String keyPrefix = (new StringBuilder(strings[20]))
                        .append(i).append(strings[26]).toString();
                String value = topazProfileLines.get(keyPrefix);
                // The name is the text after the index found by lastIndexOf, and it also becomes
                // the map key.
                int idx = value.lastIndexOf("");
                asrRecognizer.setName(value.substring(idx + 1));
                // Every profile-defined recognizer gets the same fixed tech type, whatever the
                // profile lists.
                asrRecognizer.setTechType(strings[24]);
                keyPrefix = (new StringBuilder(strings[20]))
                        .append(i)
                        .append(strings[15])
                        .toString();
                asrRecognizer
                        .setDescription((strings[23])
                        + topazProfileLines.get(keyPrefix));
                // A name already used by an earlier recognizer is replaced here.
                asrRecognizers.put(asrRecognizer.getName(), asrRecognizer);
            }

        }
        String techType;
        // Each of the three loops adds one fixed recognizer only if its tech type appears in
        // techTypes. The break limits this to one addition even if the type is listed twice. The
        // built-in recognizers are added after the profile-defined ones, so a built-in with the
        // same name replaces a profile entry.
        for (Iterator iterator = techTypes.iterator(); iterator.hasNext();) {
            techType = (String) iterator.next();
            if (!techType.equals(strings[21])) {
                continue;
            }
            TopazASRRecognizer asrRecognizer = new TopazASRRecognizer();
            asrRecognizer.setName(strings[16]);
            asrRecognizer.setTechType(strings[21]);
            asrRecognizer.setDescription(strings[18]);
            asrRecognizers.put(asrRecognizer.getName(), asrRecognizer);
            break;
        }

        for (Iterator iterator1 = techTypes.iterator(); iterator1.hasNext();) {
            techType = (String) iterator1.next();
            if (!techType.equals(strings[14])) {
                continue;
            }
            TopazASRRecognizer asrRecognizer = new TopazASRRecognizer();
            asrRecognizer.setName(strings[22]);
            asrRecognizer.setTechType(strings[14]);
            asrRecognizer.setDescription(strings[25]);
            asrRecognizers.put(asrRecognizer.getName(), asrRecognizer);
            break;
        }

        // Uses one constant for both name and description.
        for (Iterator iterator2 = techTypes.iterator(); iterator2.hasNext();) {
            techType = (String) iterator2.next();
            if (!techType.equals(strings[19])) {
                continue;
            }
            TopazASRRecognizer asrRecognizer = new TopazASRRecognizer();
            asrRecognizer.setName(strings[17]);
            asrRecognizer.setTechType(strings[19]);
            asrRecognizer.setDescription(strings[17]);
            asrRecognizers.put(asrRecognizer.getName(), asrRecognizer);
            break;
        }

    }

    static {
        // Constants are restored once, at class load. Most key fragments, messages and compared
        // names used above come from this table, indexed by position.
        TOPAZ_FILE_NAME = decode("");
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        Class<?> declaringClass;
        try {
            // The declaring class for the join point is looked up by name. A failure becomes
            // ExceptionInInitializerError and leaves the class unusable.
            declaringClass = Class.forName(strings[73]);
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        // The factory and the method signature describe the join point that the exception logging
        // advice receives from parsTopazProfileFile.
        Factory factory = new Factory(strings[74], declaringClass);
        joinPointPart = factory.makeESJP(decode(""),
                factory.makeMethodSig("", decode(""), strings[73],
                        decode(""), decode(""), "", decode("")), 323);
    }

    // Restores a string constant stored in XOR-encoded form.
    private static String decode(String s) {
        return fromXorChars(toXorChars(s));
    }

    /**
     * A one-character input is XORed with an extra constant here, so its single character is
     * changed twice: once here and once by the positional key.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    /**
     * The key repeats with the position modulo 5: indices 0 and 5 use 25, index 7 uses 34, and
     * index 9 uses 82. The result is interned, so equal constants share one instance.
     */
    private static String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
