package com.mitebex.apex.web.services;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Holds one static join point descriptor per listed method execution. All of them are built once,
 * during class initialization. Each descriptor records the join point kind, the method signature
 * as text, and a source line number.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
	// Static join point descriptors for the woven method executions
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_10;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_11;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_12;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_13;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_14;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_15;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_16;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_17;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_18;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_19;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_20;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_21;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_22;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_23;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_24;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_25;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_26;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_27;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_28;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_29;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_30;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_31;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_32;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_33;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_34;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_35;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_36;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_37;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_38;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_39;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_4;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_40;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_41;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_42;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_43;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_44;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_45;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_46;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_47;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_48;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_49;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_5;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_50;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_51;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_52;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_53;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_54;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_55;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_56;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_57;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_58;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_59;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_6;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_60;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_61;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_7;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_8;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_9;

	static {
		// Class.forName throws the checked ClassNotFoundException. A static initializer cannot
		// declare checked exceptions, so the whole build sits inside a try.
		try {
			// The Factory receives the source file name and the class. The file name is what each
			// descriptor's source location reports. Calling Class.forName on the class whose own
			// initializer is running returns the same Class object without re-running this block,
			// because the current thread already holds its initialization. The name is a string,
			// so a rename or package move that skips this literal fails at class initialization,
			// not at compile time.
			Factory factory = new Factory("TelviRoWebServiceImpl.java", Class.forName("com.mitebex.apex.web.services.TelviRoWebServiceImpl"));
			// makeESJP takes the kind, the signature and a line number. makeMethodSig takes, in
			// order: modifiers, method name, declaring type, parameter types, parameter names,
			// exception types and return type. Type and name lists are colon-terminated, and an
			// empty string means the list has no entries. Here one String parameter gives
			// "java.lang.String:" and "dateString:". The final number is the line the source
			// location reports for this join point, so it must follow the method if the method
			// moves.
			ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("4", "getDateFromString", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "dateString:", "", "java.util.Date"), 328);
			// The type and name lists must pair one to one, because position n in each describes
			// the same parameter. Here there is one type and one name.
			ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateCompany", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "company:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 349);
			// This is the only entry with a non-empty exception list. Nested types use their
			// binary names with '$' (TelviRoWebServiceImpl$ValidateException,
			// TelviRoWebServiceImpl$ValidateReturn). A dotted form would not name the same
			// class. The four types pair with user, password, clientTimestamp and company.
			ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("4", "validate", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:company:", "com.mitebex.apex.web.services.TelviRoWebServiceImpl$ValidateException:", "com.mitebex.apex.web.services.TelviRoWebServiceImpl$ValidateReturn"), 374);
			// This is the first of the operations sharing a six-String prefix: user, password,
			// clientTimestamp, clientIP, clientOSUser, company. The operation's own arguments
			// follow. Here eventIdentifier is the boxed java.lang.Long, giving seven types and
			// seven names.
			ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.DeleteEventReturn"), 414);
			// Same prefix as DeleteEvent. The seventh argument is a String here, not a Long,
			// because the incident identifier is declared as text.
			ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteIncident", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:incidentIdentifier:", "", "com.mitebex.apex.web.soap.DeleteIncidentReturn"), 475);
			ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.QueryEventReturn"), 539);
			ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryIncident", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:incidentIdentifier:", "", "com.mitebex.apex.web.soap.QueryIncidentReturn"), 618);
			// The last parameter type is the fully qualified SOAP class. A short name would not
			// match the declared parameter type.
			ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.EventTokens:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventTokens:", "", "com.mitebex.apex.web.soap.AddEventReturn"), 679);
			ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "SuspendEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.SuspendEventReturn"), 817);
			ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ResumeEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.ResumeEventReturn"), 881);
			// Indices rise with the recorded line numbers (328 for index 0, up to 10157 for index
			// 81). Only the last two entries break that pattern.
			ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPersons", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.PersonSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindPersonsReturn"), 945);
			ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindGroups", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.GroupSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindGroupsReturn"), 1094);
			// This one has nine parameters. The two trailing ones are boxed java.lang.Boolean, so
			// a caller may pass null for them. The signature text must keep the boxed type to
			// match the declaration.
			ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ListGroupMembers", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.Boolean:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:includePersons:ignoreCoverages:", "", "com.mitebex.apex.web.soap.ListGroupMembersReturn"), 1217);
			ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindTemporaryReplacements", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.TemporaryReplacementSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindTemporaryReplacementsReturn"), 1283);
			// The parameter names are copied as declared in the method, not derived from the type.
			// So "searchParameters" pairs with TemporaryReplacementDeleteCriteria here.
			ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.TemporaryReplacementDeleteCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteTemporaryReplacementReturn"), 1349);
			// This has twelve parameters: the six-String prefix, then temporaryReplacementId
			// (Long), two Strings, allGroups (Boolean) and two timestamp Strings. The type and
			// name lists each hold twelve entries.
			ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:temporaryReplacementId:replacementUser:group:allGroups:startTimestamp:endTimestamp:", "", "com.mitebex.apex.web.soap.UpdateTemporaryReplacementReturn"), 1416);
			// Unlike UpdateTemporaryReplacement, this one takes replacedUser and groupName, and it
			// has no Long identifier. It still has twelve entries per list.
			ajc$tjp_16 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:replacedUser:replacementUser:groupName:allGroups:startTimestamp:endTimestamp:", "", "com.mitebex.apex.web.soap.AddTemporaryReplacementReturn"), 1590);
			ajc$tjp_17 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindSubscriptions", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SubscriptionSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindSubscriptionsReturn"), 1733);
			// With no operation-specific argument, the lists stop at the shared six-String prefix.
			ajc$tjp_18 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCountries", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindCountriesReturn"), 1800);
			ajc$tjp_19 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeleteDeviceSearchCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteDeviceReturn"), 1860);
			ajc$tjp_20 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCompanyDeviceTypes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn"), 1940);
			ajc$tjp_21 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCompanyDeviceNames", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceNamesSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn"), 2003);
			ajc$tjp_22 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindUserServiceProvider", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.UserServiceProviderSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindUserServiceProviderReturn"), 2073);
			ajc$tjp_23 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPriorityThresholds", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindPriorityThresholdsReturn"), 2145);
			ajc$tjp_24 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:owner:device:", "", "com.mitebex.apex.web.soap.AddDeviceReturn"), 2204);
			// deviceIdentifier is the primitive "long", while the event operations use
			// "java.lang.Long". A signature's text distinguishes primitive from boxed, so each
			// entry must use exactly the declared form.
			ajc$tjp_25 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.DeviceParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:device:", "", "com.mitebex.apex.web.soap.UpdateDeviceReturn"), 2482);
			// Both device arguments are primitives, long and int, so neither can arrive as null.
			ajc$tjp_26 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ValidateDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:int:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:validationCode:", "", "com.mitebex.apex.web.soap.ValidateDeviceReturn"), 2717);
			ajc$tjp_27 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDevices", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDevicesReturn"), 2797);
			// This is a private helper, not a service operation, so it lacks the client prefix.
			// The List appears as the raw "java.util.List" because generic arguments are not part
			// of the signature text.
			ajc$tjp_28 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "findRecipientByTargetName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.util.List:", "targetName:joinFilter:", "", "com.mitebex.apex.model.Device"), 2896);
			ajc$tjp_29 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "InitiateDeviceValidation", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:", "", "com.mitebex.apex.web.soap.InitiateDeviceValidationReturn"), 2928);
			ajc$tjp_30 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:deviceTimeframe:", "", "com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn"), 3020);
			ajc$tjp_31 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.DeviceTimeframeParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:deviceTimeframe:", "", "com.mitebex.apex.web.soap.AddDeviceTimeframeReturn"), 3161);
			// Ten parameters: the prefix, two Strings (name, description), then two SOAP
			// collection types for the search criteria and the supervisors.
			ajc$tjp_32 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDynamicTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSearchCriterias:com.mitebex.apex.web.soap.SoapSupervisorList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:name:description:searchCriterias:supervisors:", "", "com.mitebex.apex.web.soap.AddDynamicTeamReturn"), 3282);
			ajc$tjp_33 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDeviceTimeframeReturn"), 3428);
			ajc$tjp_34 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn"), 3508);
			ajc$tjp_35 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "OrderDevices", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapOrderDevices:", "user:password:clientTimestamp:clientIP:clientOSUser:company:owner:devices:", "", "com.mitebex.apex.web.soap.OrderDevicesReturn"), 3591);
			ajc$tjp_36 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPhoneLogin", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.FindPhoneLoginReturn"), 3695);
			ajc$tjp_37 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdatePhoneCredentials", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPhoneCredentials:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:phoneCredentials:", "", "com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn"), 3762);
			// subscriptionDomainName comes before the search parameters, so it is the seventh of
			// eight entries in both lists.
			ajc$tjp_38 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QuerySubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionDomainName:searchParameters:", "", "com.mitebex.apex.web.soap.QuerySubscriptionReturn"), 3840);
			ajc$tjp_39 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteSubscriptionReturn"), 3963);
			// Same primitive long identifier form as UpdateDevice, not the boxed Long used for
			// events.
			ajc$tjp_40 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.SoapSubscriptionParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionIdentifier:subscription:", "", "com.mitebex.apex.web.soap.UpdateSubscriptionReturn"), 4076);
			ajc$tjp_41 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSubscriptionParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionDomainName:subscription:", "", "com.mitebex.apex.web.soap.AddSubscriptionReturn"), 4464);
			ajc$tjp_42 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindWhoIsOnDuty", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:startDate:endDate:includeRecipientDetails:", "", "com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn"), 4691);
			// This does not follow the shared prefix. The list starts user, password, company and
			// has no clientTimestamp, clientIP or clientOSUser. allowsDirectESR is the primitive
			// "boolean". It takes ten parameters in total.
			ajc$tjp_43 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "RegisterIntegrationAgent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService:", "user:password:company:name:url:agentStatus:heartbeatInterval:agentPassword:allowsDirectESR:services:", "", "com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn"), 4794);
			// This is a private String helper with a single parameter. Its line (4936) sits ten
			// lines before getDayPositionName, so the two helpers are adjacent.
			ajc$tjp_44 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "getMonthName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "month:", "", "java.lang.String"), 4936);
			// The single parameter is a primitive int. It is named position.
			ajc$tjp_45 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "getDayPositionName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "int:", "position:", "", "java.lang.String"), 4946);
			// Another operation with only the shared prefix and no extra arguments.
			ajc$tjp_46 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindHolidays", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindHolidaysReturn"), 4965);
			ajc$tjp_47 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindEvents", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.EventSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventSearchParameters:", "", "com.mitebex.apex.web.soap.FindEventsReturn"), 5129);
			// This is the first of the user operations that take a targetName String as the
			// seventh argument.
			ajc$tjp_48 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.QueryUserReturn"), 5371);
			ajc$tjp_49 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.DeleteUserReturn"), 5494);
			ajc$tjp_50 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPersonParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:person:", "", "com.mitebex.apex.web.soap.AddUserReturn"), 5627);
			ajc$tjp_51 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPersonParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:person:", "", "com.mitebex.apex.web.soap.UpdateUserReturn"), 5805);
			ajc$tjp_52 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:", "", "com.mitebex.apex.web.soap.QueryGroupReturn"), 6397);
			ajc$tjp_53 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:", "", "com.mitebex.apex.web.soap.DeleteGroupReturn"), 6456);
			ajc$tjp_54 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapGroupParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:group:", "", "com.mitebex.apex.web.soap.AddGroupReturn"), 6519);
			ajc$tjp_55 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapGroupParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:group:", "", "com.mitebex.apex.web.soap.UpdateGroupReturn"), 6616);
			ajc$tjp_56 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapTeam:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:team:", "", "com.mitebex.apex.web.soap.AddTeamReturn"), 6731);
			ajc$tjp_57 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapTeam:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:teamName:team:", "", "com.mitebex.apex.web.soap.UpdateTeamReturn"), 6895);
			ajc$tjp_58 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:team:", "", "com.mitebex.apex.web.soap.DeleteTeamReturn"), 7017);
			// eventIdentifier is a boxed Long here too, followed by a reportType String. That
			// gives eight entries.
			ajc$tjp_59 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryEventAuditTrail", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:reportType:", "", "com.mitebex.apex.web.soap.QueryEventAuditTrailReturn"), 7101);
			ajc$tjp_60 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverageName:", "", "com.mitebex.apex.web.soap.DeleteCoverageReturn"), 7182);
			ajc$tjp_61 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCoverageParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverageName:coverage:", "", "com.mitebex.apex.web.soap.UpdateCoverageReturn"), 7251);
			ajc$tjp_62 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCoverageParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverage:", "", "com.mitebex.apex.web.soap.AddCoverageReturn"), 7508);
			ajc$tjp_63 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCustomHoliday", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:holiday:", "", "com.mitebex.apex.web.soap.DeleteCustomHolidayReturn"), 7761);
			ajc$tjp_64 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteEventDomainPredicate", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventDomain:predicate:", "", "com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn"), 7833);
			ajc$tjp_65 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "SubmitAPXML", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:messages:", "", "com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn"), 7916);
			// agentId sits between clientOSUser and company, so this list departs from the shared
			// prefix order. The int maxNumReturned comes before the services list.
			ajc$tjp_66 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ReceiveAPXML", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:int:com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList:", "user:password:clientTimestamp:clientIP:clientOSUser:agentId:company:maxNumReturned:services:", "", "com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn"), 7994);
			// Eleven parameters: the prefix, a domain String, then four SOAP types in the declared
			// order.
			ajc$tjp_67 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddSubscriptionDomain", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails:com.mitebex.apex.web.soap.SoapResponseChoices:com.mitebex.apex.web.soap.SoapPredicateNames:com.mitebex.apex.web.soap.SoapRoleList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:domain:subscriptionDomain:responseChoices:predicates:roles:", "", "com.mitebex.apex.web.soap.AddSubscriptionDomainReturn"), 8055);
			// Ten parameters. name and holiday are Strings before the two SOAP holiday types.
			ajc$tjp_68 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCustomHoliday", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapHolidayDetail:com.mitebex.apex.web.soap.SoapHolidayFrequency:", "user:password:clientTimestamp:clientIP:clientOSUser:company:name:holiday:holidayDetails:holidayFrequency:", "", "com.mitebex.apex.web.soap.AddCustomHolidayReturn"), 8373);
			// This is a private validator taking a single SOAP parameter. It returns the same
			// SoapReturnStatus type as validateCompany.
			ajc$tjp_69 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateDayOfMonth", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "com.mitebex.apex.web.soap.SoapDayOfMonth:", "dayOfMonth:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 8593);
			ajc$tjp_70 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateOneTimeOnly", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "com.mitebex.apex.web.soap.SoapOneTimeOnly:", "oneTimeOnly:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 8696);
			ajc$tjp_71 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCompanyCustomAttributes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:category:", "", "com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn"), 8758);
			ajc$tjp_72 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCompanyCustomAttributes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCategory:", "user:password:clientTimestamp:clientIP:clientOSUser:company:category:", "", "com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn"), 8837);
			// Twelve parameters. company, oldCompany and newCompany are separate Strings, so their
			// positions in the name list carry the meaning.
			ajc$tjp_73 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateCompany", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapClusterList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:oldCompany:newCompany:description:state:callInNumber:clusters:", "", "com.mitebex.apex.web.soap.UpdateCompanyReturn"), 8925);
			ajc$tjp_74 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCompanyCustomFields", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:customField:", "", "com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn"), 9049);
			// companyName is the third entry here, ahead of clientTimestamp. This differs from the
			// prefix where company is sixth.
			ajc$tjp_75 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ImportScriptPackages", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:companyName:clientTimestamp:clientIP:clientOSUser:scriptPackageExport:", "", "com.mitebex.apex.web.soap.ImportScriptPackagesReturn"), 9300);
			ajc$tjp_76 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddEventDomainPredicates", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.PredicateDetails:", "user:password:clientTimestamp:clientIP:clientOSUser:company:domain:predicateDetails:", "", "com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn"), 9361);
			ajc$tjp_77 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDynamicTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:teamName:", "", "com.mitebex.apex.web.soap.DeleteDynamicTeamReturn"), 9505);
			// The return type is FindEventsReturn, the same as FindEvents. The two descriptors
			// differ by name, parameter type and line.
			ajc$tjp_78 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindUpdatedEvents", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.UpdatedEventsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindEventsReturn"), 9581);
			ajc$tjp_79 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPersonNotifications", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindPersonNotificationsReturn"), 9777);
			ajc$tjp_80 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDeviceNotifications", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDeviceNotificationsReturn"), 9969);
			ajc$tjp_81 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindResponses", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindResponsesSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindResponsesReturn"), 10157);
			// Both parameter lists and the exception list are empty, because this method takes no
			// arguments and declares nothing. "[I" is the JVM type descriptor for int[].
			ajc$tjp_82 = factory.makeESJP("method-execution", factory.makeMethodSig("1008", "$SWITCH_TABLE$com$mitebex$apex$model$location$OrganizationStatus", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "", "", "", "[I"), 72);
			// This records the same line (72) as the previous entry. The source location alone
			// cannot tell these two apart; only their names do.
			ajc$tjp_83 = factory.makeESJP("method-execution", factory.makeMethodSig("1008", "$SWITCH_TABLE$com$mitebex$apex$model$notifications$NotificationCategory", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "", "", "", "[I"), 72);
		} catch (Throwable th) {
			// Catching Throwable routes every failure through rethrow$, including Errors raised
			// while building signatures. Ending this branch with a throw is what lets the compiler
			// treat every final field as definitely assigned. Any throwable leaving a static
			// initializer fails class initialization, and later uses of the class then fail as
			// well.
			throw rethrow$(th);
		}
	}
}
