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

/**
 * VDeviceExternalConnector class is responsible for starting a virtual device service as a separate
 * process in the local machine.
 */
public class VDeviceExternalConnector extends TelviRoObject {
  public static final String OK_STRING = "";
  public static final String FAILED_STRING = "";

  private Map<Integer, Process> processes = new HashMap<Integer, Process>();
  private List<Thread> activeThreads = new ArrayList<Thread>();
  private NamedThreadFactory threadFactory;
  private String threadName;

  private static final String CLASS_PATH_KEY = "";
  private static final String USER_CLASS_PATH_KEY = "";
  private static final String SYSTEM_ROOT = "";
  private static final String VIRTUAL_DEVICE_MAIN_CLASS = "";
  private static final String JAVA_HOME = "";
  private static final String FILE_SEPARATOR = "";
  private static final String PATH_SEPARATOR = "";

  public VDeviceExternalConnector() {
    super();
  }

  /**
   * Method to start a virtual device as a separate process.
   *
   * The virtual device is started in a separate process with the port number and the simulation
   * file as arguments. The output of the spawned process is read to determine whether the virtual
   * device has started before proceeding. If it has, a checker thread keeps reading the output of
   * the process until it ends.
   */
  public synchronized void createExternalProcess(VDeviceServiceProvider provider, String file) {
    Process process;
    Integer port = provider.getPort();

    if (!getProcesses().containsKey(port)) {
      process = startLocalApplication(provider, file);
      if (checkProcessIsStarted(process)) {
        getProcesses().put(port, process);

        VDeviceExternalConnector.ProcessAliveChecker checker =
          new VDeviceExternalConnector.ProcessAliveChecker();

        checker.setPort(port);
        Thread runner = getThreadFactory().newThread(checker);

        checker.setRunner(runner);
        getActiveThreads().add(runner);

        runner.start();
      } else {
        throw new TransportRecoverableException(logString(LogMessages.SERVER_UNREACHABLE_ERROR,
                                                          provider.getIpAddress(), port));
      }
    }
  }

  /**
   * Method to start the local virtual device application.
   */
  private Process startLocalApplication(VDeviceServiceProvider provider, String simulationFile) {
    StringBuffer buffer = new StringBuffer();

    buffer.append(System.getProperty(JAVA_HOME));
    buffer.append(System.getProperty(FILE_SEPARATOR));
    buffer.append("");
    buffer.append(System.getProperty(FILE_SEPARATOR));
    buffer.append("");

    simulationFile = simulationFile.trim();
    if (simulationFile.endsWith("")) {
        simulationFile += "";
    }

    String[] commands = {
      buffer.toString(), VIRTUAL_DEVICE_MAIN_CLASS,
      Integer.toString(provider.getPort()), simulationFile
    };

    ProcessBuilder pb = new ProcessBuilder(commands[0], commands[1], commands[2], commands[3]);

    Map envt =  pb.environment();
    StringBuffer untrustedClassPath = new StringBuffer();
    untrustedClassPath.append(System.getProperty(CLASS_PATH_KEY));
    String strProperty = System.getenv(USER_CLASS_PATH_KEY.toUpperCase());

    if (strProperty == null) {
      strProperty = System.getenv(USER_CLASS_PATH_KEY.toLowerCase());
    }

    if (!(StringUtility.isEmptyString(strProperty))) {
      untrustedClassPath.append(System.getProperty(PATH_SEPARATOR));
      untrustedClassPath.append(strProperty);
    }

    strProperty = untrustedClassPath.toString();
    envt.put(USER_CLASS_PATH_KEY, strProperty);

    strProperty = System.getenv(SYSTEM_ROOT);

    if (strProperty == null) {
      logDebug(LogMessages.VD_EXE_PROCE1, commands[0], commands[1], commands[2], commands[3],
               untrustedClassPath.toString());
    } else {
      envt.put(SYSTEM_ROOT, strProperty);
      logDebug(LogMessages.VD_EXE_PROCE2, commands[0], commands[1], commands[2], commands[3],
               strProperty, untrustedClassPath.toString());
    }

    Process process = null;
    try {
      process = pb.start();
    } catch (Exception e) {
      logError(LogMessages.RECOVERABLE_FAILED, e);
      throw new TransportRecoverableException(logString(LogMessages.SERVER_UNREACHABLE_ERROR,
                                                        provider.getIpAddress(),
                                                        provider.getPort()));
    }

    return process;
  }

  /**
   * Method which checks whether the process started successfully as a separate process. The
   * output stream of the spawned virtual device service is read until a line reporting success or
   * failure is found, or the stream ends.
   */
  @SuppressExceptionLogging
  private boolean checkProcessIsStarted(Process process) {
    boolean success = false;
    String aliveCheckerSuccess = "";

    if (process != null) {
      try {
        BufferedReader buffer =
          new BufferedReader(new InputStreamReader(process.getInputStream()));
        String message = null;

        while ((message = buffer.readLine()) != null) {
          if (message.toLowerCase().indexOf(aliveCheckerSuccess) >= 0) {
            success = true;
            break;
          } else if (message.toLowerCase().indexOf(FAILED_STRING) >= 0) {
            break;
          }
        }
      } catch (Exception e) {
        // the process is treated as not started
      }
    }

    return success;
  }

  /**
   * Method to destroy all the processes used to spawn the virtual device services.
   */
  public synchronized void shutdown() {
    Process process;

    Iterator<Process> procIterator = getProcesses().values().iterator();

    while (procIterator.hasNext()) {
      process = procIterator.next();
      process.destroy();
    }
  }

  private Map<Integer, Process> getProcesses() {
    return processes;
  }

  private synchronized void removeChecker(VDeviceExternalConnector.ProcessAliveChecker checker) {
    getProcesses().remove(checker.getPort());
    getActiveThreads().remove(checker.getRunner());
  }

  public NamedThreadFactory getThreadFactory() {
    if (threadFactory == null) {
      threadFactory = new NamedThreadFactory(getThreadName(), false);
    }
    return threadFactory;
  }

  private List<Thread> getActiveThreads() {
    return activeThreads;
  }

  /**
   * Used for parameter-driven thread naming.
   */
  public String getThreadName() {
    return threadName;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  /**
   * ProcessAliveChecker class is responsible for monitoring the output message stream of a virtual
   * device service. It reads the standard output stream of the spawned virtual device service
   * until the stream ends and then removes that service's process and thread.
   */
  class ProcessAliveChecker implements Runnable {
    private int port;
    private Thread runner;

    @SuppressExceptionLogging
    public void run() {
      Process process = getProcesses().get(getPort());

      if (process != null) {
        try {
          BufferedReader buffer =
            new BufferedReader(new InputStreamReader(process.getInputStream()));

          while ((buffer.readLine()) != null) {
          }
        } catch (Exception e) {
          // the process is removed below either way
        }

        removeChecker(this);
      }

      return;
    }

    private int getPort() {
      return port;
    }

    void setPort(int port) {
      this.port = port;
    }

    private Thread getRunner() {
      return runner;
    }

    void setRunner(Thread runner) {
      this.runner = runner;
    }
  }
}
