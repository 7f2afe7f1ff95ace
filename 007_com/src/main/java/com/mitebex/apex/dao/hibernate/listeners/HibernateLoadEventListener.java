/*
 * Extends Hibernate's default load handling so that, after an entity or proxy is loaded, any proxy
 * result has its generated class's CGLIB callback registration reset.
 */
package com.mitebex.apex.dao.hibernate.listeners;

import net.sf.cglib.proxy.Enhancer;

import org.hibernate.HibernateException;
import org.hibernate.event.LoadEvent;
import org.hibernate.event.LoadEventListener;
import org.hibernate.event.def.DefaultLoadEventListener;
import org.hibernate.proxy.HibernateProxy;

public class HibernateLoadEventListener extends DefaultLoadEventListener implements LoadEventListener {
	
	public static final long serialVersionUID = 1L;
	
	// clears the callbacks registered in CGLIB for loaded proxy classes
	@Override
	public void onLoad(LoadEvent event, LoadType loadType) throws HibernateException {
		
		// Default loading must run first, because it fills event.getResult() with the loaded
		// entity or proxy that the check below inspects.
		super.onLoad(event, loadType);
		Object result = event.getResult();
		if (result instanceof HibernateProxy) {
			Enhancer.registerCallbacks(result.getClass(), null);
		} 
	}
}
