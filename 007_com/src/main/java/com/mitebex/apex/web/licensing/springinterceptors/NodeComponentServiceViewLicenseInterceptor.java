package com.mitebex.apex.web.licensing.springinterceptors;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.springinterceptors.NodeComponentServiceLicenseInterceptor;
import com.mitebex.apex.web.services.NodeComponentServiceView;
import com.mitebex.apex.web.view.NodeComponentView;

import java.lang.reflect.Method;

/**
 * AOP Method Interceptor for the NodeComponentServiceView, enforces the component 
 * license provisioning (e.g. number of text, voice and sip engines and threads)
 */
public class NodeComponentServiceViewLicenseInterceptor extends NodeComponentServiceLicenseInterceptor {
    
    /**
     * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method,
     *      java.lang.Object[], java.lang.Object)
     */
    public void before(Method method, Object[] args, Object target) throws Throwable {
        //Intercept methods here
        if (method.getName().equals("saveOrUpdate")) {
            // The first argument is cast without a check, so it must be a NodeComponentView (or
            // null) or a ClassCastException is thrown.
            NodeComponentView nodeComponent = (NodeComponentView)args[0];
            // The engine-count limit applies only when a component is first created; updating an
            // existing engine never trips it.
            if (nodeComponent != null && nodeComponent.isNew()) {
                //First check number of text,voice and sip engines, if this is a new engine
                if (nodeComponent.isTextEngine()){
                    checkNumberOfEngines(DeviceEngineCategoryType.TEXT);
                }else if (nodeComponent.isVoiceEngine()) {
                    checkNumberOfEngines(DeviceEngineCategoryType.VOICE);
                }else if (nodeComponent.isSIPEngine()){
                    checkNumberOfEngines(DeviceEngineCategoryType.SIP);
                }else if (nodeComponent.isBESEngine()){
                    checkNumberOfEngines(DeviceEngineCategoryType.BES);
                }
            }

            //Now check number of threads assigned to each text,voice or sip engine
            if (nodeComponent != null) {
                // Thread limits are checked for new and existing components alike, since an update
                // can raise the thread count. A component that is none of the four engine kinds is
                // not checked.
                if (nodeComponent.isTextEngine()){
                    checkThreadsPerEngine(nodeComponent, DeviceEngineCategoryType.TEXT);
                    checkTotalThreads(nodeComponent, DeviceEngineCategoryType.TEXT);
                }else if (nodeComponent.isVoiceEngine()) {
                    checkThreadsPerEngine(nodeComponent, DeviceEngineCategoryType.VOICE);
                    checkTotalThreads(nodeComponent, DeviceEngineCategoryType.VOICE);
                }else if (nodeComponent.isSIPEngine()){
                    checkThreadsPerEngine(nodeComponent, DeviceEngineCategoryType.SIP);
                    checkTotalThreads(nodeComponent, DeviceEngineCategoryType.SIP);
                }else if (nodeComponent.isBESEngine()){
                	checkThreadsPerEngine(nodeComponent, DeviceEngineCategoryType.BES);
                	checkTotalThreads(nodeComponent, DeviceEngineCategoryType.BES);
                }
            }
        }// saveOrUpdate
        
        // For this call the ComponentType is expected as the second argument.
        if (method.getName().equals("startNodeComponent")){
        	ComponentType type;
            type = (ComponentType) args[1];       
              checkRunningNodeComponents(type);
        }
    }

    /**
     * @param nodeComponent
     * @param engineType
     * @throws TelviRoLicenseViolatedException
     */
    public void checkThreadsPerEngine(NodeComponentView nodeComponent, DeviceEngineCategoryType engineType) {
        //First see how many threads trying to be configured and indicate.
        Integer configuredThreadCount = nodeComponent.getMaximumThreadCount();
        // An unset thread count is counted as one thread.
        if (configuredThreadCount == null) {
            configuredThreadCount = 1;
        }
        //Now build the license name and get its value from the registry.
        StringBuffer licenseName= new StringBuffer("NUMBER_OF_");
        // SIP engines are licensed by appearances instead of threads
        if ("SIP".equals(engineType.toString())){
        	licenseName.append("APPEARANCES");
        }
        else{
        	licenseName.append("THREADS");
        }
        licenseName.append("_PER_");
        licenseName.append(engineType.toString());
        licenseName.append("_ENGINE");
        // TEXT gives NUMBER_OF_THREADS_PER_TEXT_ENGINE and SIP gives
        // NUMBER_OF_APPEARANCES_PER_SIP_ENGINE. valueOf throws IllegalArgumentException if no
        // constant has the built name.
        LicensedComponent license = LicensedComponent.valueOf(licenseName.toString());
        // A missing registry value denies the save, -1 means unlimited, and a count equal to the
        // limit is allowed.
        Integer allowableThreads = getIntegerRegistryValue(license);
        //If license is -1, allow.
        if (allowableThreads == null
                || (allowableThreads.intValue() != -1 && configuredThreadCount.intValue() > allowableThreads
                        .intValue())) {
            throw new TelviRoLicenseViolatedException("Maximum number of threads per " +engineType.toString() +" Device Engine exceeded."
                                               + " (Allowed "
                                           + (allowableThreads == null ? "None" : allowableThreads.toString())
                                           + ", Trying "
                                           + configuredThreadCount + ")");
        }
    }


    
    /**
     * @param nodeComponent
     * @param engineType
     * @throws TelviRoLicenseViolatedException
     */
    public void checkTotalThreads(NodeComponentView nodeComponent, DeviceEngineCategoryType engineType) {
        //First see how many threads trying to be configured and indicate.
        Integer configuredThreadCount = nodeComponent.getMaximumThreadCount();
        // An unset thread count is counted as one thread.
        if (configuredThreadCount == null) {
            configuredThreadCount = 1;
        }
        //Now build the license name and get its value from the registry.
        StringBuffer licenseName = new StringBuffer("NUMBER_OF_TOTAL_");
        licenseName.append(engineType.toString());
        // SIP engines are licensed by appearances instead of threads
        if ("SIP".equals(engineType.toString())){
        	licenseName.append("_APPEARANCES");
        }
        else{
        	licenseName.append("_ENGINE_THREADS");        
        }
        // TEXT gives NUMBER_OF_TOTAL_TEXT_ENGINE_THREADS and SIP gives
        // NUMBER_OF_TOTAL_SIP_APPEARANCES. No "ENGINE" appears in the SIP name.
        LicensedComponent license = LicensedComponent.valueOf(licenseName.toString());
        Integer allowableThreads = getIntegerRegistryValue(license);
        
        NodeComponentServiceView service = getNodeComponentServiceView();
        Integer totalConfiguredThreads = service.getSystemActiveDeviceEngineThreadCount(engineType, nodeComponent.getNodeId());
        // A null count from the service is treated as nothing configured yet.
        if (totalConfiguredThreads == null) {
            totalConfiguredThreads = 0;
        }
        // This component's threads are added to the system count, e.g. 6 active plus 4 requested
        // gives 10, which fails against a limit of 8.
        totalConfiguredThreads = totalConfiguredThreads + configuredThreadCount;
        // Now compare if totalThreads of text/voice is less than the total maximum allowable
        // If license is -1, allow.
        if (allowableThreads == null
                || (allowableThreads.intValue() != -1 && totalConfiguredThreads.intValue() > allowableThreads
                        .intValue())) {
            throw new TelviRoLicenseViolatedException("Maximum number of threads across all " +engineType.toString() +" Device Engines exceeded."
                                               + " (Allowed "
                                           + (allowableThreads == null ? "None" : allowableThreads.toString())
                                           + ", Trying "
                                           + totalConfiguredThreads + ")");
        }
    }

    /**
     * Gets the reference of NodeComponentServiceView
     * @return NodeComponentServiceView 
     */
    public NodeComponentServiceView getNodeComponentServiceView() {
        // Looked up by bean name on each call, so the bean must be registered as
        // "nodeComponentViewService".
        return (NodeComponentServiceView)getBean("nodeComponentViewService");
    }
    
    /**
	 * Gets the component type and checks if the running deviceEngines are in the license limit
	 * @param type, gives the type of component to be run
	 * @throws TelviRoLicenseViolatedException, throws if the limit is violated 
	 */
     private void checkRunningNodeComponents( ComponentType type){
    	// The license service decides the limit; this method only turns an exceeded result into an
    	// exception.
    	if (this.getLicenseService().isDELicensingExceeded(type))
    	throw new TelviRoLicenseViolatedException("Maximum number of active " +getDeviceEngineCategoryType(type).toString() +" Device Engines have been started.");
    }
    
    private DeviceEngineCategoryType getDeviceEngineCategoryType (ComponentType type){
    	// Any type that is not voice, SIP or BES is reported as TEXT; the result only feeds the
    	// error message.
    	DeviceEngineCategoryType result = DeviceEngineCategoryType.TEXT;
    	if (type.isVoiceEngine()) result = DeviceEngineCategoryType.VOICE;
    	else if (type.isSIPEngine()) result = DeviceEngineCategoryType.SIP;
    	else if (type.isBESEngine()) result = DeviceEngineCategoryType.BES;
    	return result;
    }
    
}// NodeComponentServiceViewLicenseInterceptor
