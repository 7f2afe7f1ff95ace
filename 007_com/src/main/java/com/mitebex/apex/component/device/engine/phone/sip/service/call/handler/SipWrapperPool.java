package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.thread.InternalEventTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * This is a pool structure for <code>SipSapiWrapper</code>s. Objects are
 * checked out by <code>getWrapper</code>, which fetches one from the pool
 * or opens one if it isn't there, and object's are checked back in by 
 * depositWrapper.
 */
public  abstract class SipWrapperPool extends TelviRoObject
    implements SipSapiWrapperPeriodWorkListener
{
    private static final int WAIT_TIMEOUT = 60000;
    private static final String TIMER_NAME = "".intern();
    
    private InternalEventTimer internalEventTimer;
    private SipSapiWrapperPeriodWorkEvent periodEvent = new SipSapiWrapperPeriodWorkEvent(this);
    private TimerTask task;

	/** Idle timeout of a pooled wrapper. Wrappers not used within this timeout value
	 * are removed from the pool and closed.
	 */
	protected static final long TIME_OUT = 300000;
	

	private Map<String, List<SipSapiWrapper>> pool = 
			new HashMap<String, List<SipSapiWrapper>>();

    abstract SipSapiWrapper getNewWrapper();
    
    /**
     * Sets up the sip wrapper pool.
     */
	public void initialize()
	{
	    task = this.getInternalEventTimer().schedule(periodEvent, 0, WAIT_TIMEOUT);
	}

	/**
	 * Stops the periodic cleanup of the pool.
	 */
	public void close() {
	    if (task != null) {
	        task.cancel();
	        this.getInternalEventTimer().purge();
	    }
	}
	
	/**
	 * Returns a new or recycled <code>SipSapiWrapper</code> for the given scope and deliveryAddress.
	 * If there are no more <code>SipSapiWrapper</code>s left in the
	 * pool it will try to create a new one.
	 * @param scope The jAlarm scope.
	 * @param deliveryAddress A name for the destination address, scopes are unique within
	 * the deliveryAddress.
	 * @param context call id but can be null
	 * @return The <code>SipSapiWrapper</code> recently created or checked
	 * @throws TelviroMediaException
	 */
	public synchronized SipSapiWrapper getWrapper(String scope, String deliveryAddress, Object context)
		throws TelviroMediaException
	{
		String key = createKey(scope, deliveryAddress, context);
		List<SipSapiWrapper> pool = this.getPool().get(key);
		if (pool == null) {
			pool = new ArrayList<SipSapiWrapper>();
			this.getPool().put(key, pool);
		}

		if (pool.size() == 0) {
			SipSapiWrapper newWrapper = getNewWrapper();
			newWrapper.open(scope, deliveryAddress, false, context);
			pool.add(newWrapper);
		}

		SipSapiWrapper returnWrapper = pool.remove(0);
		returnWrapper.setLastUseTime(System.currentTimeMillis());

		return returnWrapper;
	}

	/**
	 * Takes an already pooled wrapper out of the pool, without creating one.
	 * @param scope The jAlarm scope.
	 * @param deliveryAddress A name for the destination address, scopes are unique within
	 * the deliveryAddress.
	 * @param context call id but can be null
	 * @return The <code>SipSapiWrapper</code> found otherwise null.
	 * @throws TelviroMediaException
	 */
	public synchronized SipSapiWrapper getExistedTtsWrapper(String scope, String deliveryAddress, Object context)
		throws TelviroMediaException
	{
		String key = createKey(scope, deliveryAddress, context);
		List<SipSapiWrapper> pool = this.getPool().get(key);
		if (pool != null && pool.size() > 0)
		{
		    return pool.remove(0);
		}

		return null;
	}
	
	/*
	* Deposit an outbound call structure.
	*/
	public synchronized void depositWrapper(String scope, String deliveryAddress, 
			Object context, SipSapiWrapper ttsWrapper)	{
				
		String key = createKey(scope, deliveryAddress, context);
		List<SipSapiWrapper> pool = this.getPool().get(key);
		if (pool == null) {
			pool = new ArrayList<SipSapiWrapper>();
			this.getPool().put(key, pool);
		}
		pool.add(ttsWrapper);
		
		return;
	}

	/**
	 * Release unused wrapper
	 * Checks all pool objects to see if they have expired.
	 */
	@Override
	public void onEventFired()
	{
		List<SipSapiWrapper> closePool = new ArrayList<SipSapiWrapper>();
		synchronized (this) {
			for (Iterator<List<SipSapiWrapper>> itor1 = this.getPool().values().iterator(); itor1.hasNext();) {
				List<SipSapiWrapper> pool = itor1.next();
				for (Iterator<SipSapiWrapper> itor2 = pool.iterator();itor2.hasNext();) {
					SipSapiWrapper ttsWrapper = itor2.next();
					if(System.currentTimeMillis() - ttsWrapper.getLastUseTime() > TIME_OUT){
						closePool.add(ttsWrapper);
						itor2.remove();
					}
				}
			}
		}

		for (Iterator<SipSapiWrapper> itor = closePool.iterator();itor.hasNext();) {
			SipSapiWrapper ttsWrapper = itor.next();
			try {
				ttsWrapper.close();
			} catch(Exception e) {
				logWarn(LogMessages.TTS_CLOSE_FAILED, new Object[] {e.getMessage()});
			}
		}
		
		return;
	}
	
	/**
	 * Create unique key for this scope, deliveryAddress and context.
	 * @param scope
	 * @param deliveryAddress
	 * @param context
	 * @return String A combination of the objects.
	 */
	private String createKey(String scope, String deliveryAddress, Object context)
	{
		if(context == null){
		    return new StringBuilder().append(scope).append("").append(deliveryAddress).toString();
		} else {
		    return new StringBuilder().append(scope).append("").append(deliveryAddress).append("").append(context.toString()).toString();		    
		}
	}

	/**
	 * @return Returns the pool.
	 */
	private Map<String, List<SipSapiWrapper>> getPool()
	{
		return pool;
	}
	
	private InternalEventTimer getInternalEventTimer()
	{
	    if (this.internalEventTimer == null) {
	        this.internalEventTimer = new InternalEventTimer(TIMER_NAME);
	    }
	    return this.internalEventTimer;
	}

}
