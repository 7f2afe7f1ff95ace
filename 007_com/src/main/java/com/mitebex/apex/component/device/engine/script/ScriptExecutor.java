/*
 * Builds and runs a device script: perform gets a transient interpreter from the factory, loads
 * the named CONTACT main script and every INTERACTION subscript from a script package version,
 * adds the registered script objects as mutable, creates three variables holding the target names
 * and notification id, then interprets. The factory and business script service must be set before
 * perform. Each failure goes to the exception-logging aspect with a static join point and is
 * rethrown as DeviceScriptException with a prefix from a static string table.
 */
package com.mitebex.apex.component.device.engine.script;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceScriptException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ScriptExecutor extends TelviRoObject
{
	/*
	 * Data Fields
	 */
	private ScriptInterpreterFactory scriptFactory = null;
	
	private BusinessScriptService businessScriptService;
	
	/**
	 * Zero until set; when getScriptPackageVersion returns null for it, the default business
	 * script package is used instead.
	 */
	private long scriptPackageVersionId = 0;
	
	private String mainScript = "";
	
	/**
	 * This field and the next two are copied into script variables each time an interpreter is
	 * built, so changes take effect on the next perform.
	 */
	private String targetName = "";
	
	private String deviceTargetName = "";
	
	private long notificationId = 0;
	
	/**
	 * Kept in insertion order; each is set mutable and added to the interpreter when it is built.
	 */
	private List< ScriptObject > scriptObjects = new ArrayList< ScriptObject >( );
	
	private ScriptInterpreter interpreter = null;
	
	/**
	 * Static, so shared by every instance; perform and createScriptInterpreter read it, and
	 * perform may rewrite it at its end.
	 */
	public static boolean flag;
	
	/*
	 * Methods
	 */
	public ScriptExecutor( )
	{
		super( );
		if ( flag )
			AbstractEngineTransport.z = !AbstractEngineTransport.z;
	}
	
	public ScriptInterpreterFactory getScriptFactory( )
	{
		if ( this.scriptFactory == null )
		{
			throw new TelviRoUninitializedException( ScriptExecutor.strings[ 1 ] );
		}
		
		return scriptFactory;
	}
	
	public void setScriptFactory( ScriptInterpreterFactory scriptFactory )
	{
		ensureValidParameter( scriptFactory );
		this.scriptFactory = scriptFactory;
	}
	
	public BusinessScriptService getBusinessScriptService( )
	{
		if ( this.businessScriptService == null )
		{
			throw new TelviRoUninitializedException( ScriptExecutor.strings[ 2 ] );
		}
		
		return businessScriptService;
	}

	public void setBusinessScriptService( BusinessScriptService businessScriptService )
	{
		ensureValidParameter( businessScriptService );
		this.businessScriptService = businessScriptService;
	}
	
	public long getScriptPackageVersionId( )
	{
		return scriptPackageVersionId;
	}
	
	public void setScriptPackageVersionId( long scriptPackageVersionId )
	{
		this.scriptPackageVersionId = scriptPackageVersionId;
	}
	
	public String getMainScript( )
	{
		return mainScript;
	}
	
	public void setTargetName( String targetName )
	{
		this.targetName = targetName;
	}
	
	public String getTargetName( )
	{
		return this.targetName;
	}
	
	public void setDeviceTargetName( String deviceTargetName )
	{
		this.deviceTargetName = deviceTargetName;
	}
	
	public String getDeviceTargetName( )
	{
		return this.deviceTargetName;
	}
	
	public void setNotificationId( long notificationId )
	{
		this.notificationId = notificationId;
	}
	
	public long getNotificationId( )
	{
		return this.notificationId;
	}
	
	public void setMainScript( String mainScript )
	{
		this.mainScript = mainScript;
	}
	
	public void addScriptObject( ScriptObject scriptObject )
	{
		ensureValidParameter( scriptObject );
		this.scriptObjects.add( scriptObject );
	}
	
	public void perform( )
	{
		// Captured on entry so the update at the end depends on the value perform started with,
		// not one changed during interpretation.
		boolean flagAtStart = flag;
		
		// Create a script interpreter
		try
		{
			// Failures from createMainScript and createSubScripts arrive already wrapped as
			// DeviceScriptException and are logged and wrapped again here with another prefix.
			setInterpreter( createScriptInterpreter( ) );
		}
		catch ( Exception construct )
		{
			ExceptionLogging.aspectOf( ).ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( construct, ScriptExecutor.performJoinPoint );
			
			// Only the exception's toString text is kept in the message; the original is not
			// attached as a cause.
			throw new DeviceScriptException( ScriptExecutor.strings[ 9 ] + construct.toString( ) );
		}
		
		// Interpret the script
		try
		{
			this.getInterpreter( ).interpret( );
		}
		catch ( Exception interpret )
		{
			ExceptionLogging.aspectOf( ).ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( interpret, ScriptExecutor.performJoinPoint );
			
			throw new DeviceScriptException( ScriptExecutor.strings[ 8 ] + interpret.toString( ) );
		}
		
		// Only when AbstractEngineTransport.z is set is flag rewritten, to the opposite of its
		// value on entry, overwriting any change made meanwhile.
		if ( AbstractEngineTransport.z )
			flag = !flagAtStart;
	}
	
	private ScriptInterpreter createScriptInterpreter( ) throws IOException
	{
		// While the flag is set, each loop below takes its first element without checking for one
		boolean skipFirstCheck = flag;
		
		// Create an interpreter
		ScriptInterpreter scriptInterpreter = this.getScriptFactory( ).createTransientInterpreter( );
		
		
		// Add the main script
		scriptInterpreter.setScript( this.createMainScript( this.getScriptPackageVersionId( ), this.getMainScript( ) ) );
		
		
		// Add in all the existing subscripts
		Iterator< Script > subScripts = this.createSubScripts( this.getScriptPackageVersionId( ), ScriptType.INTERACTION ).iterator( );
		// With the flag clear, check starts true, so each pass tests hasNext first; e.g. two
		// subscripts give two addSubscript calls, none gives zero.
		for ( boolean check = !skipFirstCheck; !check || subScripts.hasNext( ); check = true )
			scriptInterpreter.addSubscript( subScripts.next( ).getInvoqScript( ) );
		
		
		// Add on any custom objects
		Iterator< ScriptObject > customObjects = this.scriptObjects.iterator( );
		for ( boolean check = !skipFirstCheck; !check || customObjects.hasNext( ); check = true )
		{
			ScriptObject scriptObject = customObjects.next( );
			
			// Make the object mutable so that the script can change it
			scriptObject.setMutable( true );
			
			// Add the object to the interpreter
			scriptInterpreter.addScriptObject( scriptObject );
		}
		
		
		// Add the target variables to the script
		scriptInterpreter.getScriptObject( ScriptExecutor.strings[ 6 ] ).createStrVariable( ScriptExecutor.strings[ 5 ], this.getTargetName( ) );
		scriptInterpreter.getScriptObject( ScriptExecutor.strings[ 6 ] ).createStrVariable( ScriptExecutor.strings[ 4 ], this.getDeviceTargetName( ) );
		scriptInterpreter.getScriptObject( ScriptExecutor.strings[ 6 ] ).createVariable( ScriptExecutor.strings[ 3 ], this.getNotificationId( ) );
		
		return scriptInterpreter;
	}
	
	/**
	 * Reads the package version by id, uses the default business script when that read returns
	 * null, and returns the InvoqScript of its CONTACT-type script with the given name.
	 */
	private InvoqScript createMainScript( long scriptPackageVersionId, String mainScriptName )
	{
		try
		{
			ScriptPackageVersion pkg = this.getBusinessScriptService( ).getScriptPackageVersion( scriptPackageVersionId );
			
			if ( pkg == null )
				pkg = this.getBusinessScriptService( ).getDefaultBusinessScript( );
				
			// A null package, or a null script from getScript, makes the next dereference throw
			// NullPointerException, which the catch below turns into a DeviceScriptException.
			Script script = pkg.getScript( mainScriptName, ScriptType.CONTACT );
			return script.getInvoqScript( );
		}
		catch ( Exception createScript )
		{
			ExceptionLogging.aspectOf( ).ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( createScript, ScriptExecutor.createMainScriptJoinPoint );
			
			throw new DeviceScriptException( ScriptExecutor.strings[ 7 ] + createScript.toString( ) );
		}
	}
	
	/**
	 * Repeats the package lookup and default fallback of createMainScript, then returns the
	 * package's scripts of the given type; perform asks for INTERACTION ones.
	 */
	private List< Script > createSubScripts( long scriptPackageVersionId, ScriptType scriptType )
	{
		try
		{
			ScriptPackageVersion pkg = this.getBusinessScriptService( ).getScriptPackageVersion( scriptPackageVersionId );
			
			if ( pkg == null )
				pkg = this.getBusinessScriptService( ).getDefaultBusinessScript( );
				
			return pkg.getScriptsByType( scriptType );
		}
		catch ( Exception createScript )
		{
			ExceptionLogging.aspectOf( ).ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( createScript, ScriptExecutor.createSubScriptsJoinPoint );
			
			throw new DeviceScriptException( ScriptExecutor.strings[ 0 ] + createScript.toString( ) );
		}
	}
	
	/*
	 * Getter/Setter
	 */
	private ScriptInterpreter getInterpreter( )
	{
		return interpreter;
	}
	
	
	private void setInterpreter( ScriptInterpreter interpreter )
	{
		this.interpreter = interpreter;
	}
	/**
	 * Join points for perform, createMainScript and createSubScripts, built once in the static
	 * initializer and passed to the logging aspect when those methods fail.
	 */
	private static final JoinPoint.EnclosingStaticPart performJoinPoint;
	
	static
	{
		try
		{
			// The table is filled first because the Factory below reads entries 10 and 11 and each
			// method signature reads entry 10.
			strings = new String[] {
				fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), fromADES( toADES( "" ) ),
				fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), fromADES( toADES( "" ) ),
				fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), fromADES( toADES( "" ) ),
				fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), fromADES( toADES( "" ) ) };
			
			Factory factory = new Factory( ScriptExecutor.strings[ 11 ], java.lang.Class.forName( ScriptExecutor.strings[ 10 ] ) );
			performJoinPoint = factory.makeESJP( fromADES( toADES( "" ) ), factory.makeMethodSig( "", fromADES( toADES( "" ) ), ScriptExecutor.strings[ 10 ], "", "", "", fromADES( toADES( "" ) ) ), 239 );
			createMainScriptJoinPoint = factory.makeESJP( fromADES( toADES( "" ) ), factory.makeMethodSig( "", fromADES( toADES( "" ) ), ScriptExecutor.strings[ 10 ], fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), "", fromADES( toADES( "" ) ) ), 307 );
			createSubScriptsJoinPoint = factory.makeESJP( fromADES( toADES( "" ) ), factory.makeMethodSig( "", fromADES( toADES( "" ) ), ScriptExecutor.strings[ 10 ], fromADES( toADES( "" ) ), fromADES( toADES( "" ) ), "", fromADES( toADES( "" ) ) ), 335 );
		}
		catch ( Throwable thrown )
		{
			// Any Throwable, including checked ones from Class.forName, leaves unwrapped through
			// rethrow, so initializing the class fails on it.
			throw ScriptExecutor.< RuntimeException >rethrow( thrown );
		}
	}
	private static final JoinPoint.EnclosingStaticPart createMainScriptJoinPoint;
	private static final JoinPoint.EnclosingStaticPart createSubScriptsJoinPoint;
	/**
	 * Indexed by fixed positions: 0, 7, 8 and 9 prefix DeviceScriptException messages, 1 and 2 are
	 * the uninitialized messages, 3 to 6 name the script object and variables, 10 and 11 are
	 * Factory arguments.
	 */
	private static final String[] strings;
	
	// A single character is masked with a fixed key; an empty string never returns
	private static char[] toADES(String str) {
		char[] cs = str.toCharArray();
		int length;
		do {
			length = cs.length;
			// Two or more characters come back unmasked; only a one-character string reaches the
			// XOR below.
			if (length >= 2) {
				return cs;
			}
		} while (length == 0);
		cs[0] ^= 92;
		return cs;
	}
	
	// Unmasks every character with a repeating five-value key, always starting with the first one
	private static String fromADES(char[] key) {
		int len = key.length;
		int i = 0;
		// Works in place, so the array passed in is changed before being copied into the returned
		// String.
		char[] str = key;
		do {
			char c = str[i];
			int j = i % 5;
			// The key depends on the position modulo 5: positions 0 to 4 use 56, 84, 110, 16 and
			// 92, then repeat; position 7 gives 7 % 5 = 2 and so 110.
			int k = (j != 3) ? ((j == 4) ? 92 : ((j == 2) ? 110 : ((j == 1) ? 84 : 56))) : 16;
			str[i] = (char) (c ^ k);
			++i;
		} while (i < len);
		return new String(str).intern();
	}
	
	// Throws the given throwable unchanged, without declaring it
	@SuppressWarnings( "unchecked" )
	private static < T extends Throwable > RuntimeException rethrow( Throwable thrown ) throws T
	{
		// Generics are erased, so this cast checks nothing and the original throwable propagates
		// as is; the RuntimeException return type only lets callers write throw in front of the
		// call.
		throw (T) thrown;
	}
}
