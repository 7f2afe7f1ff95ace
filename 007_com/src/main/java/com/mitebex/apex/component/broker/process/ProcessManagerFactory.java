/*
 * Creates process managers by fetching a bean from the Spring application context and seeding it
 * with the incident id, creation time, message limit and script log directory. Spring injects the
 * context through ApplicationContextAware before use. The limit defaults to 10, and both the limit
 * and the directory can be changed through setters.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.TelviRoObject;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ProcessManagerFactory extends TelviRoObject implements ApplicationContextAware {
    
 
    /**
     * Built once in the static initializer: each character is XORed with a key that cycles through
     * five values by index, and the result is interned.
     */
    private static final String PROCESS_MANAGER_BEAN_NAME;
    static {
        char[] data = "".toCharArray();
        for (int idx = 0; idx < data.length; idx++){
            data[idx] ^= (idx % 5 == 0 ? 116 : idx % 5 == 1 ? 127 : idx % 5 == 2 ? 68 : idx % 5 == 3 ? 35 : 35);
        }
        PROCESS_MANAGER_BEAN_NAME = new String(data).intern();
    }
    
    private ApplicationContext applicationContext;
    private int maxRetrivedMessages = 10;
    private String globalScriptLogDir;
    
    public ProcessManager createProcessManager(String incidentId) {
        // The cast throws ClassCastException if the bean found under this name is not a
        // ProcessManager.
        ProcessManager ret = (ProcessManager) this.getApplicationContext().getBean(PROCESS_MANAGER_BEAN_NAME);
        ret.setIncidentId(incidentId);
        ret.setTimeCreated(System.currentTimeMillis());
        ret.setMaxRetrivedMessages(this.getMaxRetrivedMessages());
        ret.setGlobalScriptLogDir(this.getGlobalScriptLogDir());
        return ret;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public int getMaxRetrivedMessages() {
        return maxRetrivedMessages;
    }

    public void setMaxRetrivedMessages(int maxRetrivedMessages) {
        this.maxRetrivedMessages = maxRetrivedMessages;
    }

    private String getGlobalScriptLogDir() {
        return this.globalScriptLogDir;
    }

    public void setGlobalScriptLogDir(String globalScriptLogDir) {
        this.globalScriptLogDir = globalScriptLogDir;
    }

}
