package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyRepeatingPatternImpl;
import com.mitebex.apex.datasynchronizer.services.DataSyncDeviceTimeframeServiceImpl;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.time.RepeatingPattern;

/**
 * Row synchronizer for device timeframes. It saves a RepeatingPattern through a proxy that also
 * carries its device.
 */
public class StagingDeviceTimeframeRowSynchronizerImpl extends
		StagingRowSynchronizerImpl {

	/**
	 *	<p>Called to attach the model object to the session and also to
	 *	initialize the object if necessary.  This can be done by a simple
	 *	call to the service, or initialization of collections on the object.</p>
	 *
	 *	@param object contains the object to attach to the session.
	 */
	@Override
	protected void attachAndInitModelObject(Object object) {

		// Only a RepeatingPattern is handled: it is wrapped in a proxy
		// together with the device it belongs to.
		if (object instanceof RepeatingPattern) {
			// Other object types are neither attached nor wrapped, and the model object is left
			// unchanged.
			RepeatingPattern repeatingPattern = (RepeatingPattern)object;
			
			// attach the repeating pattern to the session
			this.getDataSynchronizationService().attachObject(repeatingPattern);
			
			// Get the device for the timeframe rule
			DataSyncDeviceTimeframeServiceImpl ds = (DataSyncDeviceTimeframeServiceImpl)this.getDataSynchronizationService();
			Device device = ds.getDeviceFromDeviceTimeframeRule(repeatingPattern.getId());
			
			// Attach the proxyobject with the repeating pattern.
			ProxyRepeatingPatternImpl proxy = new ProxyRepeatingPatternImpl(repeatingPattern, device);
			// saveModelObject relies on the model object being this proxy.
			this.setModelObject(proxy);
		}		
	}	

	/**
	 * Saves the modelObject which is a proxy
	 * 
	 */
	@Override
	protected void saveModelObject() {
		try {
			DataSyncDeviceTimeframeServiceImpl ds = (DataSyncDeviceTimeframeServiceImpl)this.getDataSynchronizationService();
			// A model object that is not a proxy fails the cast, and the error is reported as a
			// cannot-save exception.
			ProxyRepeatingPatternImpl proxy = (ProxyRepeatingPatternImpl) this.getModelObject();
			// The wrapped pattern is saved, not the proxy.
			ds.saveOrUpdateAcutalObject(proxy.getRepeatingPattern());
		}catch(Exception e) {
			this.throwCannotSaveException(e);
		}
	}
}
