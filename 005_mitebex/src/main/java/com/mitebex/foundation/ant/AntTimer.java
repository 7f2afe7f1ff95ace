package com.mitebex.foundation.ant;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * The AntTimer can be configured to invoke several tasks, and output the time it takes to complete.
 * An AntTimer is configured through the usual mechanisms, which should be viewed as a
 * a client only artifact.
 * <p>
 * Example usage:
 * <br>
 * <pre><code>   <timer name="myTimer">
 *       <copy todir="foo">
 * <fileset dir="bar"/>
 * <copy todir="baz">
 * <fileset dir="moo"/>
 * </timer>
 * </code></pre>
 */
public class AntTimer extends Task implements TaskContainer
{
   private String name;
   private boolean verbose;
   private List<Task> nestedTasks;
   private List<String> executedTaskNames;
   private String space = STRINGS[13];
   private String msg = space + STRINGS[12] + STRINGS[14];

   /** Encoded output strings, decoded once when the class is loaded. */
   private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
   };

	public AntTimer()
	{
		super();
	}
	/**
	 * Executes the nested tasks and prints the time they took.
	 * Milliseconds are measured, or nanoseconds when verbose and the
	 * running Java version allows it.
	 * 
	 * @exception BuildException if a nested task fails.
	 */

   @SuppressWarnings("deprecation")
	public void execute() throws BuildException
   {
      boolean highResolution = false;
      String version_checker = null;
      if (verbose) {
         version_checker = System.getProperty(STRINGS[2]);
         System.out.println(STRINGS[5] + version_checker);
         if (Float.parseFloat(version_checker.substring(0,3)) < (float) 1.5) {
            highResolution = false;
            System.out.println(STRINGS[4]);
         } else {
            highResolution = true;
            System.out.println(STRINGS[3]);
         }
      }
      long analysisStart = 0;
      if (highResolution) {
         analysisStart = System.nanoTime();
      } else {
         analysisStart = System.currentTimeMillis();
      }
      if (verbose)
      {
         if (name != null)
         {
            System.out.println(STRINGS[0] + name + STRINGS[10]);
         }
         else
         {
            System.out.println(STRINGS[1]);
         }
      }
      Iterator<Task> iterator = nestedTasks.iterator();
      while(iterator.hasNext())
      {
 			Task t = (Task) iterator.next();
			t.perform();
            addExecutedTaskName(t.getTaskName());
      }
      long analysisFinish = 0;
      if (highResolution) {
         analysisFinish = System.nanoTime();
      } else {
         analysisFinish = System.currentTimeMillis();
      }
      long analysisInMilis = 0;
      long nanoRemainder = 0;
      if (highResolution) {
         analysisInMilis = (analysisFinish - analysisStart) / (1000 * 1000);
         nanoRemainder = (analysisFinish - analysisStart) - (analysisInMilis * 1000 * 1000);
      } else {
          analysisInMilis = analysisFinish - analysisStart;
      }
      long minutes = analysisInMilis / 60000;
      long seconds = (analysisInMilis % 60000) / 1000;
      long milliseconds = analysisInMilis - (minutes * 60000) - (seconds * 1000);
      printExecutedTaskNames();
      System.out.print("\n" + space + minutes + STRINGS[8] + seconds + STRINGS[9] + milliseconds + STRINGS[6]);
      if (highResolution) {
        System.out.print(nanoRemainder + STRINGS[7]);
      }
      System.out.println();
   }

	/**
	 * Used by Ant to set the name shown in verbose output.
	 */
	public void setName(String name)
   {
		this.name = name;
	}

	/**
	 * Used by Ant to set the verbosity level for this AntTimer.
	 */
	public void setVerbose(String verbose)
   {
      if ((verbose.compareTo(STRINGS[11])) == 0) {
         this.verbose = true;
      }
	}

	/**
    * adds a task.
    * 
    * @param task task.
    */
    public void addTask(Task task)
    {
        if (task != null)
        {
            getNestedTasks().add(task);
        }
    }

    /**
    * Returns nested tasks. The instance is lazy-create, and will therefore not
    * be null.
    * 
    * @return nested Tasks.
    */
	private List<Task> getNestedTasks()
   {
        if (nestedTasks == null)
        {
		    nestedTasks = new LinkedList<Task>();
        }
        return nestedTasks;
	}
    
    private List<String> getExecutedTaskNames()
    {
        if (executedTaskNames == null)
        {
		    executedTaskNames = new LinkedList<String>();
        }
        return executedTaskNames;
    }
    
    private void addExecutedTaskName(String name)
    {
        getExecutedTaskNames().add(name);
    }
    
    private void printExecutedTaskNames() {
        List<String> names = getExecutedTaskNames();
		if (names.size() > 0)
        {
            System.out.print(msg);
            for( String next: names) {
                System.out.print(next);
                System.out.print(" ");
            }
        }
        else                                 
        {
            System.out.println(space + STRINGS[15]);
        }
    }

    /**
     * Reverses the encoding of a stored string.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
