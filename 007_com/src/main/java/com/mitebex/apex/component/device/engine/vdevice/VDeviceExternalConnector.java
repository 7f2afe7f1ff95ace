package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.model.engines.providers.VDeviceServiceProvider;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadFactory;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "nls", "PMD.VariableNamingConventions" })
public class VDeviceExternalConnector extends TelviRoObject {
	
	public static final String OK_STRING = "";
	public static final String FAILED_STRING = "";
	
	private static final String CLASS_PATH_KEY = ""; //$NON-NLS-1$
	private static final String USER_CLASS_PATH_KEY = ""; //$NON-NLS-1$
	private static final String SYSTEM_ROOT = ""; //$NON-NLS-1$
	private static final String VIRTUAL_DEVICE_MAIN_CLASS = ""; //$NON-NLS-1$
	private static final String JAVA_HOME = ""; //$NON-NLS-1$
	private static final String FILE_SEPARATOR = ""; //$NON-NLS-1$
	private static final String PATH_SEPARATOR = ""; //$NON-NLS-1$
	
	private Map<Integer,Process> processes = 
		new HashMap<Integer,Process>();
	private List<Thread> activeThreads =
		new ArrayList<Thread>();
	private NamedThreadFactory threadFactory;
	private String threadName;
	
	/**
	 * Based on the service provider information, a Java process is started
	 * local to this JVM for the provider's port. Once it reports that it is
	 * started, it is registered and a thread watches its lifecycle.
	 * @param serviceProvider
	 * @param connectionParameters
	 */
	public synchronized void createExternalProcess(
		 VDeviceServiceProvider serviceProvider,  String connectionParameters){
		
		if (!getProcesses().containsKey(Integer.valueOf(serviceProvider.getPort()))){
		
			Process process = startLocalApplication(serviceProvider,connectionParameters);
			if (checkProcessIsStarted(process)){
				getProcesses().put(Integer.valueOf(serviceProvider.getPort()), 
						process);
				ProcessAliveChecker processAliveChecker = new 
					ProcessAliveChecker(this);
				processAliveChecker.setPort(serviceProvider.getPort());
				Thread runner = getThreadFactory().newThread(processAliveChecker);
				processAliveChecker.setRunner(runner);
				getActiveThreads().add(runner);
				runner.start();
			}else{
				throw new TransportRecoverableException(logString(LogMessages.SERVER_UNREACHABLE_ERROR,
					new Object[] {serviceProvider.getIpAddress(), 
						Integer.valueOf(serviceProvider.getPort())}));
			}
		}
	}
	/**
	 * Starts the local Java process that will work as the virtual device  
	 * @param serviceProvider
	 * @param connectionParameters
	 * @return the started process
	 */
	private Process startLocalApplication(VDeviceServiceProvider serviceProvider,
		String connectionParameters){
		
		StringBuffer commandEXE = null;
    	commandEXE = new StringBuffer();
    	commandEXE.append(System.getProperty(JAVA_HOME));
    	commandEXE.append(System.getProperty(FILE_SEPARATOR));
    	commandEXE.append("");
    	commandEXE.append(System.getProperty(FILE_SEPARATOR));
    	commandEXE.append("");
    	
    	String parameters = ""; 
    	parameters = connectionParameters.trim();
    	if (parameters.endsWith("")){ //$NON-NLS-1$
    		parameters = new StringBuilder(String.valueOf(parameters)).append("").toString(); //$NON-NLS-1$
    	}
    	String commandArguments[] = {commandEXE.toString(),
    		VIRTUAL_DEVICE_MAIN_CLASS, Integer.toString(serviceProvider.getPort()),
    		parameters};
    	
    	ProcessBuilder processBuilder = new ProcessBuilder(commandArguments[0],
    		commandArguments[1], commandArguments[2], commandArguments[3]);
    	
    	Map<String, String> environment = processBuilder.environment();
    	
    	// Classpath from the system plus the user classpath variable
    	StringBuffer classPath = new StringBuffer();
    	classPath.append(System.getProperty(CLASS_PATH_KEY));
    	
    	String userClassPath = System.getenv(USER_CLASS_PATH_KEY.toUpperCase());
    	if (userClassPath == null){
    		userClassPath = System.getenv(USER_CLASS_PATH_KEY.toLowerCase());
    	}
    	if (!StringUtility.isEmptyString(userClassPath)){
    		classPath.append(System.getProperty(PATH_SEPARATOR));
    		classPath.append(userClassPath);
    	}
		environment.put(USER_CLASS_PATH_KEY, classPath.toString());
		
    	// Add the system root if available, otherwise do not worry
    	String systemRootPath = System.getenv(SYSTEM_ROOT); 
    	if (systemRootPath == null){
    		logDebug(LogMessages.VD_EXE_PROCE1,
				new Object[] {commandArguments[0], 
					commandArguments[1],
					commandArguments[2],
					commandArguments[3],
					classPath.toString()});
    	}else{
    		environment.put(SYSTEM_ROOT, systemRootPath);
    		logDebug(LogMessages.VD_EXE_PROCE2,
				new Object[] {commandArguments[0], 
					commandArguments[1],
					commandArguments[2],
					commandArguments[3],
					systemRootPath,
					classPath.toString()});
    	}
    	    	    		  
    	Process process = null;						
		try {
			process = processBuilder.start();	
		} catch (Exception e) {
			logError(LogMessages.RECOVERABLE_FAILED,
					new Object[] {e});
			throw new TransportRecoverableException(
				logString(LogMessages.SERVER_UNREACHABLE_ERROR,
					new Object[] {serviceProvider.getIpAddress(), 
						Integer.valueOf(serviceProvider.getPort())}));
		}	  
		
		return process;
	}
	/**
	 * Reads the output of the child process until it reports
	 * that it is ready for use or that it failed.
	 * @param process
	 * @return true if the process reported that it is started
	 */
	@SuppressExceptionLogging
	private boolean checkProcessIsStarted(Process process){
		
		boolean isStarted = false;
		
		if (!(process == null)){
			try {
				String strLine;
				BufferedReader br = 
					new BufferedReader(new InputStreamReader(process.getInputStream()));
				while((strLine = br.readLine()) != null)   {
				  if (strLine.toLowerCase().indexOf(OK_STRING) >= 0){
					  isStarted = true;
					  break;
				  }
				  if (strLine.toLowerCase().indexOf(FAILED_STRING) >= 0){
					  isStarted = false;
					  break;
				  }
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		return isStarted;
	}
	/**
	 * Destroy all possible processes started
	 */
	public synchronized void shutdown(){
		
		Iterator<Process> iter = null;
		
		iter = getProcesses().values().iterator(); 
		
		while(iter.hasNext()){
			Process process = iter.next();
			process.destroy();
		}
		
	}
	/**
	 * Returns the started processes indexed by TCP port
	 * @return the started processes
	 */
	private Map<Integer, Process> getProcesses(){
		
		return processes;
	}
	/**
	 * Removes the checker's process and thread once the process terminates
	 * @param checker
	 */
	private synchronized void removeChecker(ProcessAliveChecker checker){
		
		getProcesses().remove(Integer.valueOf(checker.getPort()));
		getActiveThreads().remove(checker.getRunner());
	}
	/**
	 * Helper thread factory
	 * @return the thread factory, created on first use
	 */
	public NamedThreadFactory getThreadFactory(){
	
		if (null == threadFactory){
			threadFactory = new NamedThreadFactory(getThreadName(), false);
		}
		return threadFactory;
	}

	/**
	 * List of active threads
	 * @return the active threads
	 */
	private List<Thread> getActiveThreads(){
		
		return activeThreads;
	}
	/**
	 * Helper class to check the process lifecycle
	 *
	 */
	private static class ProcessAliveChecker implements Runnable {
		 
		private final VDeviceExternalConnector connector;
		private int port;
		private Thread runner;
		
		/**
		 * Constructor.
		 * @param enclosingClass
		 */
		ProcessAliveChecker(VDeviceExternalConnector enclosingClass){
			
			connector = enclosingClass;
		}
		/**
		 * Waits until the process output ends, then removes the process entry
		 */
		@Override
		@SuppressExceptionLogging
		public void run() {
			
			Process process = connector.getProcesses().get(Integer.valueOf(getPort()));
			if (null != process){
				try {
					BufferedReader br = 
						new BufferedReader(new InputStreamReader(process.getInputStream()));
					while(br.readLine() != null)   {}
				} catch (Exception e) {
					// Ignore
				}
				connector.removeChecker(this);
			}
		}
		/**
		 * Get the listen port
		 * @return the listen port
		 */
		private int getPort() {
			return port;
		}
		/**
		 * Set the listen port
		 * @param port
		 */
		void setPort(int port) {
			this.port = port;
		}
		/**
		 * The thread that is processing the checker
		 * @return the runner thread
		 */
		private Thread getRunner() {
			return runner;
		}
		/**
		 * Sets the thread that is running the checker
		 * @param runner
		 */
		void setRunner(Thread runner) {
			this.runner = runner;
		}
	}
	/**
	 * Gets the current prefix for thread creation. 
	 * 
	 * @return the threadName base name of worker thread
	 */
	public String getThreadName() {
		return threadName;
	}
	/**
	 * Sets the default name prefix for newly created worker threads. 
	 * 
	 * @param threadName base name of threads created by this connector 
	 */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
}
