/*
 * Wraps a repeating-pattern model object in a proxy that pairs it with its device. On save, it
 * persists the underlying pattern and not the proxy. Other model object types are left as set.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyRepeatingPatternImpl;
import com.mitebex.apex.datasynchronizer.services.DataSyncDeviceTimeframeServiceImpl;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.time.RepeatingPattern;

public class StagingDeviceTimeframeRowSynchronizerImpl extends StagingRowSynchronizerImpl{

	@Override
	protected void attachAndInitModelObject(Object modelObject) {
		if (modelObject instanceof RepeatingPattern) {
			RepeatingPattern ctf = (RepeatingPattern) modelObject;
			getDataSynchronizationService().attachObject(ctf);
			DataSyncDeviceTimeframeServiceImpl ds = (DataSyncDeviceTimeframeServiceImpl) getDataSynchronizationService();
			
			// The device is looked up by the pattern's id after the pattern is attached to the
			// service.
			Device device = ds.getDeviceFromDeviceTimeframeRule(ctf.getId());
			
			ProxyRepeatingPatternImpl proxy = new ProxyRepeatingPatternImpl(ctf, device);			
			setModelObject(proxy);			
		}
	}

	@Override
	protected void saveModelObject(){
		try	{
			// Both casts require the device-timeframe service and a proxy model object; a mismatch
			// throws ClassCastException, which goes to throwCannotSaveException like any save
			// error.
			DataSyncDeviceTimeframeServiceImpl ds = (DataSyncDeviceTimeframeServiceImpl) getDataSynchronizationService();
			ProxyRepeatingPatternImpl proxy = (ProxyRepeatingPatternImpl) getModelObject();			
			ds.saveOrUpdateAcutalObject(proxy.getRepeatingPattern());	
		} catch(Exception e){
			throwCannotSaveException(e);
		}
	}
		
}
