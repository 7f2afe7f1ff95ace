/*
 * Defines the licensable quotas, feature flags and editions as enum constants, and links each one
 * to an integer id held in a static map, so that a licence can refer to components by number.
 * valueOf(int) turns an id into a constant and getId searches the same map the other way, so both
 * depend on the static block having filled the map. getFormattedName builds a display label from
 * the constant's name. valueCollection returns all constants in declaration order.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.exceptions.TelviRoInvalidStateException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The constants follow three naming groups: NUMBER_OF_ for quotas, HAS_ for flags and VERSION_ for
 * editions. isVersionComponent and getFormattedName test the VERSION prefix, so a new edition must
 * keep that prefix, and any other constant that started with it would be treated as an edition.
 * Declaration order is not id order; declaration order is what valueCollection and the natural
 * ordering of the enum use.
 */
public enum LicensedComponent {
     NUMBER_OF_USERS
    ,NUMBER_OF_DEVICES_PER_USER
    ,NUMBER_OF_ORGS
    ,NUMBER_OF_JAVA_CLIENT_CONNECTIONS
    ,NUMBER_OF_SUBSCRIPTION_PANELS
    ,NUMBER_OF_EVENT_DOMAINS
    ,NUMBER_OF_GROUPS
    ,NUMBER_OF_AS_NODES
    ,NUMBER_OF_ACTIVE_AS_NODES
    ,NUMBER_OF_NS_NODES
    ,NUMBER_OF_ACTIVE_NS_NODES
    ,NUMBER_OF_VOICE_ENGINES
    ,NUMBER_OF_THREADS_PER_VOICE_ENGINE
    ,NUMBER_OF_TOTAL_VOICE_ENGINE_THREADS
    ,NUMBER_OF_SIP_ENGINES
    ,NUMBER_OF_APPEARANCES_PER_SIP_ENGINE
    ,NUMBER_OF_TOTAL_SIP_APPEARANCES
    ,NUMBER_OF_TEXT_ENGINES
    ,NUMBER_OF_THREADS_PER_TEXT_ENGINE
    ,NUMBER_OF_TOTAL_TEXT_ENGINE_THREADS
    ,NUMBER_OF_BES_ENGINES
    ,NUMBER_OF_THREADS_PER_BES_ENGINE
    ,NUMBER_OF_TOTAL_BES_ENGINE_THREADS
    ,NUMBER_OF_LANGUAGES
    ,NUMBER_OF_SECONDS_PER_EVENT
    ,VERSION_EXPRESS
    ,VERSION_STANDARD
    ,VERSION_PROFESSIONAL
    ,VERSION_CONTINUITY
    ,VERSION_ENTERPRISE
    ,VERSION_EMBEDDED
    ,VERSION_SERVICE_PROVIDER
    ,VERSION_WORK_GROUP
    ,VERSION_OEM
    ,HAS_MULTIUSER_LOGIN
    ,HAS_DYNAMIC_TEAMS
    ,HAS_FAILOVER
    ,HAS_ALERTS
    ,HAS_WEB_SERVICES_STANDARD
    ,HAS_WEB_SERVICES_EXTENDED
    ,HAS_REPORTS_AUDIT
    ,HAS_REPORTS_ACTIVITY
    ,HAS_REPORTS_ADMINISTRATION
    ,HAS_LANGUAGE_ALBANIAN
    ,HAS_LANGUAGE_ARABIC
    ,HAS_LANGUAGE_BELARUSIAN
    ,HAS_LANGUAGE_BULGARIAN
    ,HAS_LANGUAGE_CATALAN
    ,HAS_LANGUAGE_CHINESE
    ,HAS_LANGUAGE_CROATIAN
    ,HAS_LANGUAGE_CZECH
    ,HAS_LANGUAGE_DANISH
    ,HAS_LANGUAGE_DUTCH
    ,HAS_LANGUAGE_ENGLISH
    ,HAS_LANGUAGE_ENGLISH_UK
    ,HAS_LANGUAGE_ESTONIAN
    ,HAS_LANGUAGE_FINNISH
    ,HAS_LANGUAGE_FRENCH
    ,HAS_LANGUAGE_GERMAN
    ,HAS_LANGUAGE_GREEK
    ,HAS_LANGUAGE_HEBREW
    ,HAS_LANGUAGE_HINDI
    ,HAS_LANGUAGE_HUNGARIAN
    ,HAS_LANGUAGE_ICELANDIC
    ,HAS_LANGUAGE_ITALIAN
    ,HAS_LANGUAGE_JAPANESE
    ,HAS_LANGUAGE_KOREAN
    ,HAS_LANGUAGE_LATVIAN
    ,HAS_LANGUAGE_LITHUANIAN
    ,HAS_LANGUAGE_MACEDONIAN
    ,HAS_LANGUAGE_NORWEGIAN
    ,HAS_LANGUAGE_POLISH
    ,HAS_LANGUAGE_PORTUGUESE
    ,HAS_LANGUAGE_ROMANIAN
    ,HAS_LANGUAGE_RUSSIAN
    ,HAS_LANGUAGE_SLOVAK
    ,HAS_LANGUAGE_SLOVENIAN
    ,HAS_LANGUAGE_SPANISH
    ,HAS_LANGUAGE_SWEDISH
    ,HAS_LANGUAGE_THAI
    ,HAS_LANGUAGE_TURKISH
    ,HAS_LANGUAGE_UKRAINIAN
    ,HAS_LANGUAGE_VIETNAMESE
    ,HAS_NATURAL_VOICE_TTS
    ,HAS_GEN_MESSAGING
    ,HAS_ADVANCED_MESSAGING
    ,HAS_CUSTOM_MESSAGING
    ,HAS_DATA_SYNC
    ,HAS_PROCESS_BUILDER
    ,HAS_APJC_STANDARD
    ,HAS_APJC_ADVANCED
    ,HAS_ROLE_SYSTEM_ADMIN
    ,HAS_ROLE_COMPANY_ADMIN
    ,HAS_ROLE_GROUP_SUPERVISOR
    ,HAS_ROLE_PERSON_SUPERVISOR
    ,HAS_ROLE_STANDARD_USER
    ,HAS_ROLE_FULL_ACCESS
    ,HAS_ROLE_SUBSCRIPTION_SUPERVISOR
    ,HAS_ROLE_DEVELOPER
    ,HAS_ROLE_READ_ONLY
    ,HAS_ROLE_NO_ACCESS
    ,HAS_ROLE_SCENARIO_SUPERVISOR
    ,HAS_ROLE_SCENARIO_TESTER
    ,HAS_ROLE_SCENARIO_INITIATOR
    ,HAS_ROLE_WEB_SERVICE_SUPERVISOR
    ,HAS_ROLE_WEB_SERVICE_USER
    ,HAS_ROLE_SUPPORT_USER
    ,HAS_CUSTOM_ATTRIBUTES
    ,HAS_MY_ROLES
    ,HAS_FUNCTION_SUPERVISE_MESSAGE_DOMAINS
    ,HAS_FUNCTION_SUPERVISE_SCENARIOS
    ,HAS_FUNCTION_TEST_SCENARIOS
    ,HAS_FUNCTION_LAUNCH_SCENARIOS
    ,HAS_CUSTOM_ROLES
    ,HAS_CUSTOM_PAGES
    ,HAS_LOOKUP_ASSIGNMENTS
    ,HAS_CLUSTERS
    ,HAS_DIALOGIC_CARD
    ,HAS_DONGLE
    ,HAS_SUBSCRIPTIONS
    ,HAS_MOBILE_GATEWAY
    ,NUMBER_OF_MOBILE_GATEWAY_USERS
    ,NUMBER_OF_INTEGRATION_SERVICES
    ,VERSION_SAAS
    ,VERSION_PAAS
    ,HAS_EPIC
    ,HAS_NOTIFICATION_BILLING
    ;

    /**
     * Maps each external id to its constant. The static block below fills it once, when the class
     * is initialized and all constants already exist. The id is the key, so putting a repeated key
     * would silently replace the earlier constant, and a constant left out of the map makes getId
     * throw. Changing an existing id changes which constant valueOf(int) returns for that number.
     */
    private static Map<Integer, LicensedComponent> ENUM_ID_MAP = new HashMap<Integer, LicensedComponent>();

    static{
        // Only the key-value pairs matter here; the order of these put calls has no effect on
        // lookups.
        ENUM_ID_MAP.put(    1000,            NUMBER_OF_USERS                   );
        ENUM_ID_MAP.put(    1100,            NUMBER_OF_DEVICES_PER_USER        );
        ENUM_ID_MAP.put(    1200,            NUMBER_OF_ORGS                    );
        ENUM_ID_MAP.put(    1300,            NUMBER_OF_JAVA_CLIENT_CONNECTIONS );
        ENUM_ID_MAP.put(    1400,            NUMBER_OF_SUBSCRIPTION_PANELS     );
        ENUM_ID_MAP.put(    1500,            NUMBER_OF_EVENT_DOMAINS           );
        ENUM_ID_MAP.put(    1600,            NUMBER_OF_GROUPS                  );
        ENUM_ID_MAP.put(    1700,            NUMBER_OF_AS_NODES                );
        ENUM_ID_MAP.put(    1800,            NUMBER_OF_NS_NODES                );
        ENUM_ID_MAP.put(    1900,            NUMBER_OF_VOICE_ENGINES           );
        ENUM_ID_MAP.put(    2000,            NUMBER_OF_THREADS_PER_VOICE_ENGINE);
        ENUM_ID_MAP.put(    2100,            NUMBER_OF_TOTAL_VOICE_ENGINE_THREADS);
        ENUM_ID_MAP.put(    2200,            NUMBER_OF_TEXT_ENGINES            );
        ENUM_ID_MAP.put(    2300,            NUMBER_OF_THREADS_PER_TEXT_ENGINE );
        ENUM_ID_MAP.put(    2400,            NUMBER_OF_TOTAL_TEXT_ENGINE_THREADS);
        ENUM_ID_MAP.put(    2500,            VERSION_STANDARD                  );
        ENUM_ID_MAP.put(    2600,            VERSION_PROFESSIONAL              );
        ENUM_ID_MAP.put(    2700,            VERSION_CONTINUITY              );
        ENUM_ID_MAP.put(    2800,            VERSION_ENTERPRISE                );
        ENUM_ID_MAP.put(    2900,            VERSION_EMBEDDED                  );
        ENUM_ID_MAP.put(    3000,            VERSION_SERVICE_PROVIDER          );
        ENUM_ID_MAP.put(    3100,            HAS_DYNAMIC_TEAMS                 );
        ENUM_ID_MAP.put(    3200,            HAS_FAILOVER                      );
        ENUM_ID_MAP.put(    3300,            HAS_ALERTS                        );
        ENUM_ID_MAP.put(    3400,            HAS_REPORTS_AUDIT                 );
        ENUM_ID_MAP.put(    3500,            HAS_REPORTS_ACTIVITY              );
        ENUM_ID_MAP.put(    3600,            HAS_REPORTS_ADMINISTRATION        );
        ENUM_ID_MAP.put(    3700,            HAS_LANGUAGE_ALBANIAN             );
        ENUM_ID_MAP.put(    3800,            HAS_LANGUAGE_ARABIC               );
        ENUM_ID_MAP.put(    3900,            HAS_LANGUAGE_BELARUSIAN           );
        ENUM_ID_MAP.put(    4000,            HAS_LANGUAGE_BULGARIAN            );
        ENUM_ID_MAP.put(    4100,            HAS_LANGUAGE_CATALAN              );
        ENUM_ID_MAP.put(    4200,            HAS_LANGUAGE_CHINESE              );
        ENUM_ID_MAP.put(    4300,            HAS_LANGUAGE_CROATIAN             );
        ENUM_ID_MAP.put(    4400,            HAS_LANGUAGE_CZECH                );
        ENUM_ID_MAP.put(    4500,            HAS_LANGUAGE_DANISH               );
        ENUM_ID_MAP.put(    4600,            HAS_LANGUAGE_DUTCH                );
        ENUM_ID_MAP.put(    4700,            HAS_LANGUAGE_ENGLISH              );
        ENUM_ID_MAP.put(    4800,            HAS_LANGUAGE_FRENCH               );
        ENUM_ID_MAP.put(    4900,            HAS_LANGUAGE_GERMAN               );
        ENUM_ID_MAP.put(    5000,            HAS_LANGUAGE_GREEK                );
        ENUM_ID_MAP.put(    5100,            HAS_LANGUAGE_HEBREW               );
        ENUM_ID_MAP.put(    5200,            HAS_LANGUAGE_HINDI                );
        ENUM_ID_MAP.put(    5300,            HAS_LANGUAGE_HUNGARIAN            );
        ENUM_ID_MAP.put(    5400,            HAS_LANGUAGE_ICELANDIC            );
        ENUM_ID_MAP.put(    5500,            HAS_LANGUAGE_ITALIAN              );
        ENUM_ID_MAP.put(    5600,            HAS_LANGUAGE_JAPANESE             );
        ENUM_ID_MAP.put(    5700,            HAS_LANGUAGE_KOREAN               );
        ENUM_ID_MAP.put(    5800,            HAS_LANGUAGE_LATVIAN              );
        ENUM_ID_MAP.put(    5900,            HAS_LANGUAGE_LITHUANIAN           );
        ENUM_ID_MAP.put(    6000,            HAS_LANGUAGE_MACEDONIAN           );
        ENUM_ID_MAP.put(    6100,            HAS_LANGUAGE_NORWEGIAN            );
        ENUM_ID_MAP.put(    6200,            HAS_LANGUAGE_POLISH               );
        ENUM_ID_MAP.put(    6300,            HAS_LANGUAGE_PORTUGUESE           );
        ENUM_ID_MAP.put(    6400,            HAS_LANGUAGE_ROMANIAN             );
        ENUM_ID_MAP.put(    6500,            HAS_LANGUAGE_RUSSIAN              );
        ENUM_ID_MAP.put(    6600,            HAS_LANGUAGE_SLOVAK               );
        ENUM_ID_MAP.put(    6700,            HAS_LANGUAGE_SLOVENIAN            );
        ENUM_ID_MAP.put(    6800,            HAS_LANGUAGE_SPANISH              );
        ENUM_ID_MAP.put(    6900,            HAS_LANGUAGE_SWEDISH              );
        ENUM_ID_MAP.put(    7000,            HAS_LANGUAGE_THAI                 );
        ENUM_ID_MAP.put(    7100,            HAS_LANGUAGE_TURKISH              );
        ENUM_ID_MAP.put(    7200,            HAS_LANGUAGE_UKRAINIAN            );
        ENUM_ID_MAP.put(    7300,            HAS_LANGUAGE_VIETNAMESE           );
        ENUM_ID_MAP.put(    7400,            HAS_GEN_MESSAGING  		         );
        ENUM_ID_MAP.put(    7500,            HAS_ADVANCED_MESSAGING		     );
        ENUM_ID_MAP.put(    7600,            HAS_CUSTOM_MESSAGING 		     );
        ENUM_ID_MAP.put(    7700,            HAS_PROCESS_BUILDER               );
        ENUM_ID_MAP.put(    7800,            HAS_APJC_STANDARD        		     );
        ENUM_ID_MAP.put(    7900,            HAS_APJC_ADVANCED       		     );
        ENUM_ID_MAP.put(    8000,            HAS_ROLE_SYSTEM_ADMIN             );
        ENUM_ID_MAP.put(    8100,            HAS_ROLE_COMPANY_ADMIN            );
        ENUM_ID_MAP.put(    8200,            HAS_ROLE_GROUP_SUPERVISOR         );
        ENUM_ID_MAP.put(    8300,            HAS_ROLE_PERSON_SUPERVISOR        );
        ENUM_ID_MAP.put(    8400,            HAS_ROLE_STANDARD_USER            );
        ENUM_ID_MAP.put(    8500,            HAS_ROLE_READ_ONLY                );
        ENUM_ID_MAP.put(    8600,            HAS_ROLE_DEVELOPER             );
        ENUM_ID_MAP.put(    8700,            HAS_CUSTOM_ROLES                  );
        ENUM_ID_MAP.put(    8800,            HAS_CUSTOM_PAGES				     );
        ENUM_ID_MAP.put(    8900,            HAS_LOOKUP_ASSIGNMENTS			  );
        ENUM_ID_MAP.put(    9000,            HAS_DIALOGIC_CARD				 );
        ENUM_ID_MAP.put(    9100,            HAS_DONGLE						 );
        ENUM_ID_MAP.put(    9200,            HAS_MULTIUSER_LOGIN				 );
        ENUM_ID_MAP.put(    9300,            HAS_SUBSCRIPTIONS				 );
        ENUM_ID_MAP.put(    9400,            NUMBER_OF_LANGUAGES				 );
        ENUM_ID_MAP.put(    9500,            HAS_ROLE_NO_ACCESS                );
        ENUM_ID_MAP.put(    9600,            HAS_ROLE_SUBSCRIPTION_SUPERVISOR  );
        ENUM_ID_MAP.put(    9700,            HAS_ROLE_FULL_ACCESS              );
        ENUM_ID_MAP.put(    9800,            NUMBER_OF_SECONDS_PER_EVENT              );
        ENUM_ID_MAP.put(    9900,            HAS_ROLE_SCENARIO_SUPERVISOR      );
        ENUM_ID_MAP.put(    10000,           HAS_ROLE_SCENARIO_TESTER          );
        ENUM_ID_MAP.put(    10100,           HAS_ROLE_SCENARIO_INITIATOR       );
        ENUM_ID_MAP.put(    10200,           HAS_FUNCTION_SUPERVISE_MESSAGE_DOMAINS );
        ENUM_ID_MAP.put(    10300,           HAS_FUNCTION_SUPERVISE_SCENARIOS        );
        ENUM_ID_MAP.put(    10400,           HAS_FUNCTION_TEST_SCENARIOS             );
        ENUM_ID_MAP.put(    10500,           HAS_FUNCTION_LAUNCH_SCENARIOS           );
        // These ids sit between existing hundreds (2710 after 2700, 4710 after 4700) instead of
        // taking the next free hundred, so numeric order keeps related components together.
        ENUM_ID_MAP.put(    2710,            VERSION_EXPRESS                         );
        ENUM_ID_MAP.put(    4710,            HAS_LANGUAGE_ENGLISH_UK                 );
        ENUM_ID_MAP.put(    10600,           HAS_WEB_SERVICES_STANDARD               );
        ENUM_ID_MAP.put(    10700,           HAS_WEB_SERVICES_EXTENDED               );
        ENUM_ID_MAP.put(    10800,           HAS_ROLE_WEB_SERVICE_SUPERVISOR         );
        ENUM_ID_MAP.put(    10900,           HAS_ROLE_WEB_SERVICE_USER               );
        ENUM_ID_MAP.put(    11000,           HAS_DATA_SYNC                           );
        ENUM_ID_MAP.put(    11050,           HAS_CLUSTERS                            );
        ENUM_ID_MAP.put(    11100,           NUMBER_OF_SIP_ENGINES                   );
        ENUM_ID_MAP.put(    11200,           NUMBER_OF_APPEARANCES_PER_SIP_ENGINE    );
        ENUM_ID_MAP.put(    11300,           NUMBER_OF_TOTAL_SIP_APPEARANCES         );
        ENUM_ID_MAP.put(    11400,           NUMBER_OF_BES_ENGINES                   );
        ENUM_ID_MAP.put(    11500,           NUMBER_OF_THREADS_PER_BES_ENGINE        );
        ENUM_ID_MAP.put(    11600,           NUMBER_OF_TOTAL_BES_ENGINE_THREADS      );
        // The active-node counts take 1750 and 1850, next to the node counts at 1700 and 1800.
        ENUM_ID_MAP.put(    1750,            NUMBER_OF_ACTIVE_AS_NODES               );
        ENUM_ID_MAP.put(    1850,            NUMBER_OF_ACTIVE_NS_NODES               );
        ENUM_ID_MAP.put(    11700,           HAS_MOBILE_GATEWAY                      );
        ENUM_ID_MAP.put(    11800,           NUMBER_OF_MOBILE_GATEWAY_USERS          );
        ENUM_ID_MAP.put(    11900,           NUMBER_OF_INTEGRATION_SERVICES          );
        ENUM_ID_MAP.put(    12000,           HAS_ROLE_SUPPORT_USER                   );
        ENUM_ID_MAP.put(    12100,           HAS_CUSTOM_ATTRIBUTES                   );
        ENUM_ID_MAP.put(    12200,           HAS_MY_ROLES                            );
        ENUM_ID_MAP.put(    13000,           HAS_NATURAL_VOICE_TTS                   );
        // Work group and OEM editions use 3010 and 3020, just after VERSION_SERVICE_PROVIDER at
        // 3000, so the edition ids stay grouped.
        ENUM_ID_MAP.put(    3010,            VERSION_WORK_GROUP                      );
        ENUM_ID_MAP.put(    3020,            VERSION_OEM                             );
        // Ids for the hosted editions and the EPIC / notification billing components, which callers
        // check for; they take unused values, so no licence issued before grants them.
        ENUM_ID_MAP.put(    3030,            VERSION_SAAS                            );
        ENUM_ID_MAP.put(    3040,            VERSION_PAAS                            );
        ENUM_ID_MAP.put(    13100,           HAS_EPIC                                );
        ENUM_ID_MAP.put(    13200,           HAS_NOTIFICATION_BILLING                );
    }

    /**
     * Overloads the compiler-generated valueOf(String). The int is boxed to an Integer key and
     * looked up in the map, so an id with no entry, for example 1701, returns null instead of
     * throwing. Any caller that dereferences the result needs a null check.
     */
    public static LicensedComponent valueOf( int pLicensedComponentId ){
        return ENUM_ID_MAP.get( pLicensedComponentId );
    }

    /**
     * Does a reverse lookup by scanning every map entry, so each call costs time in proportion to
     * the map's size. For example, VERSION_EXPRESS returns 2710. If no entry holds this constant,
     * it throws TelviRoInvalidStateException naming the constant. If two keys ever held the same
     * constant, which one is returned would depend on HashMap iteration order.
     */
    public int getId(){
        for( Map.Entry<Integer, LicensedComponent> entry : ENUM_ID_MAP.entrySet() ){
            if( entry.getValue().equals( this )){
                return entry.getKey();
            }
        }
        throw new TelviRoInvalidStateException( "No Such Component! >> " + getName() );
    }

    /**
     * Tests the name, not a list of constants. It is true for VERSION_EXPRESS through VERSION_OEM
     * and for VERSION_SAAS and VERSION_PAAS. A newly added edition is covered without changing
     * this method, as long as its name begins with VERSION.
     */
    public boolean isVersionComponent(){
        return getName().startsWith( "VERSION" );
    }

    /**
     * Each isVersionX method compares against one edition constant by identity, which is exact for
     * enums because each constant is a single instance.
     */
    public boolean isVersionStandard(){
        return this == VERSION_STANDARD ? true : false;
    }

    public boolean isVersionProfessional(){
        return this == VERSION_PROFESSIONAL ? true : false;
    }

    public boolean isVersionEnterprise(){
        return this == VERSION_ENTERPRISE ? true : false;
    }
    
    public boolean isVersionContinuity(){
        return this == VERSION_CONTINUITY ? true : false;
    }

    public boolean isVersionExpress(){
        return this == VERSION_EXPRESS ? true : false;
    }

    public boolean isVersionWorkGroup(){
        return this == VERSION_WORK_GROUP ? true : false;
    }
    
    public boolean isVersionOEM(){
        return this == VERSION_OEM ? true : false;
    }

    /**
     * Same identity test as the methods above, written without the redundant ternary. Callers can
     * use it to tell the hosted editions apart from the others.
     */
    public boolean isVersionSaas(){
        return this == VERSION_SAAS;
    }

    public boolean isVersionPaas(){
        return this == VERSION_PAAS;
    }

    /**
     * Returns the bare constant name, for example "HAS_DONGLE", not the formatted label. The
     * string therefore converts back through the generated valueOf(String).
     */
    public String toString(){
        return getName();
    }

    public String getName(){
        return this.name();
    }

    /**
     * Builds a display label from the constant name. Three constants get fixed labels because the
     * general rule would turn AS, NS and TTS into "As", "Ns" and "Tts". All other names are
     * converted word by word; for example, NUMBER_OF_USERS becomes "Number Of Users".
     */
    public String getFormattedName(){

        if( equals( NUMBER_OF_AS_NODES )){
            return "Number Of Application Server Nodes";
        }
        
        if( equals( NUMBER_OF_NS_NODES )){
    		return "Number Of Notification Server Nodes";
        }
        
        if( equals( HAS_NATURAL_VOICE_TTS )) {
    		return "Has Natural Voice TTS";
        }

        // Works on a mutable copy of the name. Index 0 is never touched, and because every
        // constant name here is upper case, it stays as the capital initial.
        StringBuffer result = new StringBuffer( getName() );

        boolean lastCharWasUnderscore = false;
        char currentChar;
        // The loop starts at index 1 to keep that leading capital. Each underscore becomes a space
        // and sets the flag, so the next character is upper-cased. Every other character is
        // lower-cased; for example, HAS_LANGUAGE_ENGLISH_UK gives "Has Language English Uk".
        for( int ii = 1; ii < result.length(); ii++ ){
            currentChar = result.charAt( ii );

            if( currentChar ==  '_' ){
                result.setCharAt( ii, ' ');
                lastCharWasUnderscore = true;
            }else{

                // The flag is cleared right after use, so only the first letter of each word is
                // capitalized.
                if( lastCharWasUnderscore ){
                    result.setCharAt(ii, Character.toUpperCase( currentChar ));
                    lastCharWasUnderscore = false;
                }else{
                    result.setCharAt(ii, Character.toLowerCase( currentChar ));
                }
            }
        }

        // For editions, the loop always leaves "Version " (8 characters) at the start, because
        // each such name begins with VERSION_. That prefix is cut and " Version" is appended. For
        // example, VERSION_SERVICE_PROVIDER goes from "Version Service Provider" to "Service
        // Provider Version".
        if( isVersionComponent()){
            result.replace( 0, "Version ".length(), "" );
            result.append( " Version" );
        }

        return result.toString();
    }

    /**
     * Returns a new TreeSet on each call, so a caller can change it without affecting other
     * callers. TreeSet orders constants by the enum's natural order, which is declaration order
     * and not id order: NUMBER_OF_USERS comes first and HAS_NOTIFICATION_BILLING last, even though
     * HAS_NOTIFICATION_BILLING's id is far from the largest.
     */
    public static Collection<LicensedComponent> valueCollection(){

        Collection<LicensedComponent> result = 
            new TreeSet<LicensedComponent>();
        Collections.addAll( result, values());
        return result;
    }
}
