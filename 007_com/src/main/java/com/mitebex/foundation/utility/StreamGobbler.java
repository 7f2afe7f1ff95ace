/*
 * Reads an input stream to its end on a separate thread and collects the text so that another
 * thread can read it. Call start(), then call getResult() at any time to get the text gathered so
 * far.
 */
package com.mitebex.foundation.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread
{
    InputStream is;
    String type;

    /**
     * Both the reader thread and callers of getResult synchronize on this buffer.
     */
    StringBuffer result = new StringBuffer();

    public StreamGobbler(InputStream is, String type)
    {
        this.is = is;
        this.type = type;
    }

    public String getResult()
    {
        String rv = null;
        
        synchronized(result)
        {
            rv = result.toString();
        }
        
        return rv;
    }

    @Override
    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ( (line = br.readLine()) != null)
            {
                synchronized(result)
                {
                    // readLine strips line terminators and nothing is put back, so the input
                    // "a\nb" is stored as "ab".
                    result.append(line);
                }
            }
        } catch (IOException e)
        { 
            // Reading stops at the first IOException; getResult still returns the lines read
            // before it.
            e.printStackTrace();  
        }
    }
}
