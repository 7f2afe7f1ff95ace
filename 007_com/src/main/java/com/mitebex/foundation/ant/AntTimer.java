package com.mitebex.foundation.ant;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

public class AntTimer extends Task implements TaskContainer {
	private boolean verbose;
	private List<Task> nestedTasks;
	private List<String> executedTaskNames;
	private String name;
    private String space = strings[3];
    private String msg = space + strings[1] + strings[2];

    private static final String[] strings;

    static {
        String[] decoded = new String[16];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        strings = decoded;
    }

	public AntTimer() {
        super();
    }
    
	public void execute() throws BuildException {
        // simplified javaVersion check
        boolean useNewTiming = false;
        if (verbose){
            String javaVersion = System.getProperty(strings[7]);
            System.out.println(strings[9] + javaVersion);
            // leading major.minor part of the version as a number
            float versionNumber = Float.parseFloat(
            		javaVersion.substring(0,3) );
            if(versionNumber < 1.5 ){
                System.out.println(strings[14]);
            } else {
                System.out.println(strings[6]);
                useNewTiming=true;
            }
        }
        
        
		// start time ........
		long startT;
		if(useNewTiming){
	        startT=System.nanoTime();
		} else {
	        startT = System.currentTimeMillis();
        }
        
        // log name of Timer Task
        if(verbose){if(name != null){
	    	System.out.println(strings[15] + name + strings[5]);
        } else {
	        System.out.println(strings[11]);
        }}
        
		// iterate through nested Tasks ...
		Iterator<Task> itr = getNestedTasks().iterator();
		while (itr.hasNext()) {
			Task task = itr.next();
			task.perform();
			addExecutedTaskName(task.getTaskName());
	    }
		
	    //take stop time ..
	    long stopT;
	    if(useNewTiming){
		    stopT=System.nanoTime();
		} else {
		    stopT = System.currentTimeMillis();
        }
        
		// calc elapsed time ...
		long noSecondsNS = 0;
		long elapsedTime;
		if(useNewTiming){
	        elapsedTime = (stopT - startT)/1000000;
	        noSecondsNS =  (stopT - startT) % 1000000;
        } else {
	        elapsedTime = stopT - startT;
        }
        long mins = (elapsedTime) / 60000;
        long secs = (elapsedTime % 60000) / 1000;
        long mySecs = ((elapsedTime % 60000) % 1000) ;
        
        //report timer //
        printExecutedTaskNames();

        System.out.print("\n" + space + mins + strings[10]);
        System.out.print(   "" + secs + strings[8]);
        System.out.print(   "" + mySecs + strings[12]);
        if(useNewTiming){   
            System.out.print(   "" + (noSecondsNS) + strings[13] );
        }
        System.out.println();
    }
        
    //
	// attribute setters
	//
	
	// @requires ...
	// @modifies 
	// @effects If Timer attribute is set
	//			to parameter name
	//
	public void setName(String name) {
		this.name = name;
	}
	public void setVerbose(String verboseStr) {
		if (verboseStr.compareTo(strings[0]) == 0) {
			verbose = true ;
		} 
	}

	//
	// nested Tasks
	//

	// @modifies this.nestedTasks
	// @effects Add child task of task AntTimer, null tasks are ignored
	//
	public void addTask(Task task) {
		if (task != null) {
			getNestedTasks().add(task);
		}
	}

    // @requires
    // @modifies this.nestedTasks==null
    // @effects if( this.tasks.nestedTasks is null 
    //                              --> assign a new default value
	private List<Task> getNestedTasks() {
		if (nestedTasks == null) {
			nestedTasks = new LinkedList<Task>();
        }
        
		return nestedTasks;
	}

	//
	// executed tasks
	//

    // @requires
    // @modifies this.executedTaskNames==null
    // @effects if( this.executedTaskNames is null -->
    //              assign a new default value
	private List<String> getExecutedTaskNames() {
		if (executedTaskNames == null) {
			executedTaskNames = new LinkedList<String>();
		}

		return executedTaskNames;
	}

	// @requires
	// @modifies this.executedTaskNames
	// @effects Appends taskName to this.executedTaskNames
	//
	private void addExecutedTaskName(String taskName) {
		getExecutedTaskNames().add(taskName);
	}

	// @requires ...
	// @modifies std io
	// @effects Prints this.executedTaskNames
	//
	private void printExecutedTaskNames() {
		List<String> list = getExecutedTaskNames();
		Iterator<String> itr;
		String taskName;

		if (list.size() > 0) {
			System.out.print(msg);

			itr = list.iterator();
			while (itr.hasNext()) {
				taskName = itr.next();
				System.out.print(taskName);
				System.out.print(" ");
			}
		} else {
			System.out.println(space + strings[4]);
	    }
	}

	// reverses the XOR obfuscation of the string table
	private static String decode(String s) {
		char[] ac = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 119; break;
			case 1: key = 99; break;
			case 2: key = 80; break;
			case 3: key = 51; break;
			default: key = 35; break;
			}
			ac[i] ^= key;
		}
		return new String(ac).intern();
	}
}
