package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.io.IOException;

/**
 * 
 * Executes the program defined in the Configuration Parameter
 *
 */
public class ProgramExecutorImpl extends NodeSubcomponentImpl implements ProgramExecutor {
		
	/**
	 * Executes an External Program Saved in a Configuration Parameter.
	 */
	public boolean executeProgram(){
		try{
			Configuration config = this.getNodeComponentContext().getConfiguration();
	    	if(config.containsKey(ConfigurationParameterKey.HM_EXECUTABLE)){
	    		ConfigurationParameter targ = (ConfigurationParameter)config.get(ConfigurationParameterKey.HM_EXECUTABLE);
	    		if (targ.getValue() != null){
	    			try {
	    				Runtime.getRuntime().exec(targ.getValue());
	    			} catch (IOException e1) {
	    				// just stop processing
	    				return false;
	    			}
	    		} else {
	    			return false;
	    		}
	    		return true;
	    	}
		} catch (IOException e){
			//just leave no need to do anything here. Exception already logged.
		}
    	return false;
	}
}
