/*
 * Builds script interpreters and restores saved ones through a persistence service that is created
 * on first use, and keeps one registry of hydration controllers shared across the whole process.
 * Every public create method funnels into createInterpreter, which hands the service to
 * PersistentScriptInterpreter before constructing anything; a transient interpreter wraps a
 * persistent one. The restore methods fetch InterpreterContext objects from the service's context
 * service, attach the service to each context and call restore with that context's own id. The
 * controller list and its lock are static, so all factory instances share one registry, and every
 * method that reads or changes the list holds the lock first.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterManualService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptPersistanceService;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.interpreter.services.ScriptVerifyService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @see ScriptInterpreterFactory
 * 
 */
public class ScriptFactoryImpl implements ScriptInterpreterFactory {

	/**
	 * Created by getPersistanceService on first use when no setter has injected one; every
	 * interpreter built or restored by this factory is given this same instance.
	 */
	private ScriptPersistanceService persistanceService;
	private ScriptObjectManualService objectManualService;
	private ScriptInterpreterManualService interpreterManualService;

	/**
	 * Static, so registrations made through one factory are visible through all of them; it is
	 * only touched while hydraLock is held and is created in the static initializer at the end of
	 * the class.
	 */
	private static List<Object> objectHydraControllers;

	private static ReentrantLock hydraLock;

	/**
	 * @see ScriptInterpreterFactory#createPersistentInterpreter()
	 */
	@Override
	public ScriptInterpreter createPersistentInterpreter() {
		// A random UUID string gives each unnamed interpreter its own id; the transient variant
		// below does the same.
		return createInterpreter(UUID.randomUUID().toString(), false);
	}

	/**
	 * @see ScriptInterpreterFactory#createPersistentInterpreter(String)
	 */
	@Override
	public ScriptInterpreter createPersistentInterpreter(String interpreterId) {
		return createInterpreter(interpreterId, false);
	}

	/**
	 * @see ScriptInterpreterFactory#createTransientInterpreter()
	 */
	@Override
	public ScriptInterpreter createTransientInterpreter() {
		return createInterpreter(UUID.randomUUID().toString(), true);
	}

	/**
	 * An interpreter meant for synchronous requests. It is built the same way
	 * as a transient interpreter, but with the given id.
	 * 
	 * @param interpreterId
	 * @return
	 */
	public ScriptInterpreter createSynchInterpreter(String interpreterId) {
		return createInterpreter(interpreterId, true);
	}

	@Override
	public List<ScriptInterpreter> getRunnableInterpreters(String resourceId, int numberToGet) {
		List<InterpreterContext> contexts = getPersistanceService().getContextService()
				.getRunableScriptContextList(resourceId, numberToGet);

		List<ScriptInterpreter> interpreters = new ArrayList<ScriptInterpreter>();

		// A null result from the context service yields an empty list here instead of an
		// exception.
		if (contexts != null) {

			for (InterpreterContext context : contexts) {
				context.setPersistantService(getPersistanceService());

				// The service is set on the context before restore is called, and restore receives
				// the id the context itself carries.
				interpreters.add(context.restore(context.getInterpreterId()));
			}
		}

		return interpreters;

	}

	@Override
	public List<ScriptInterpreter> getInterpreters(List<String> contextIds) {

		List<InterpreterContext> contexts = getPersistanceService().getContextService().getInterpreterContexts(
				contextIds);

		List<ScriptInterpreter> interpreters = new ArrayList<ScriptInterpreter>();

		// This loop has no null guard, unlike getRunnableInterpreters, so a null list from
		// getInterpreterContexts raises NullPointerException here.
		for (InterpreterContext context : contexts) {
			context.setPersistantService(getPersistanceService());

			interpreters.add(context.restore(context.getInterpreterId()));
		}

		return interpreters;
	}

	@Override
	public List<String> getRunableInterpreterIds(String resourceId, int numberToGet) {
		return getPersistanceService().getContextService().getRunableScriptContextIdList(resourceId, numberToGet);
	}

	@Override
	public InvoqScript createScript() {
		return new InvoqScriptImpl();
	}

	/**
	 * Returns the injected object service rather than creating one, so it stays null until
	 * setObjectManualService is called.
	 */
	public ScriptObjectManualService createScriptObjectService() {
		return objectManualService;
	}

	/**
	 * Generate the appropriate interpreter based on whether or not it is transient.
	 * 
	 * @param interpreterId
	 * @param transients
	 * @return
	 */
	private ScriptInterpreter createInterpreter(String interpreterId, boolean transients) {

		// Called on the class before either branch constructs an interpreter, with the same
		// service the restore methods use.
		PersistentScriptInterpreter.setPersistance(getPersistanceService());

		ScriptInterpreter interpreter = null;

		if (transients == true) {

			// The transient branch builds its inner interpreter with false and then calls
			// setPersistatentInterpreter(true) before wrapping it; the persistent branch passes
			// true to the constructor directly.
			PersistentScriptInterpreter innerInterpreter = new PersistentScriptInterpreter(interpreterId, false);
			innerInterpreter.setPersistatentInterpreter(true);
			interpreter = new TransientScriptInterpreter(innerInterpreter);

		} else {
			interpreter = new PersistentScriptInterpreter(interpreterId, true);
		}

		return interpreter;

	}

	/**
	 * Get the persistance service which will be used to manage the interpreter
	 * 
	 * @return
	 */
	private ScriptPersistanceService getPersistanceService() {
		// Falls back to a default-constructed service when none was injected; a later setter call
		// replaces whatever is held here.
		if (persistanceService == null) {

			persistanceService = new ScriptPersistanceService();

		}

		return persistanceService;
	}

	/**
	 * Setter injection method.
	 * 
	 * @param persitanceService
	 */
	public void setPersistanceService(ScriptPersistanceService persitanceService) {
		this.persistanceService = persitanceService;
	}

	/**
	 * @return the object manual service
	 */
	@Override
	public ScriptObjectManualService getObjectManualService() {
		return objectManualService;
	}

	/**
	 * Setter injection method
	 * 
	 * @param objectManualService
	 */
	public void setObjectManualService(ScriptObjectManualService objectManualService) {
		this.objectManualService = objectManualService;
	}

	/**
	 * @return The InterpreterManualService object.
	 */
	@Override
	public ScriptInterpreterManualService getInterpreterManualService() {
		return interpreterManualService;
	}

	/**
	 * Setter injection method.
	 * 
	 * @param manualService
	 */
	public void setInterpreterManualService(ScriptInterpreterManualService manualService) {
		this.interpreterManualService = manualService;
	}

	/**
	 * @return a new verify service
	 */
	public static ScriptVerifyService getVerifyServiceInstance() {
		// Each call returns a new instance, since nothing is cached.
		return new ScriptVerifyServiceImpl();

	}

	/**
	 * @see ScriptInterpreterFactory#registerHydrationController(Object)
	 */
	@Override
	public void registerHydrationController(Object controller) {

		getHydraLock().lock();

		try {
			// The contains check uses equals, so registering the same controller twice leaves a
			// single entry.
			if (!getObjectHydraControllers().contains(controller)) {
				getObjectHydraControllers().add(controller);
			}
		} finally {
			getHydraLock().unlock();
		}

	}

	/**
	 * @see ScriptInterpreterFactory#unregisterHydrationController(Object)
	 */
	@Override
	public void unregisterHydrationController(Object controller) {
		getHydraLock().lock();
		try {
			// List.remove drops only the first equal element, which is enough because registration
			// never adds duplicates; removing an unregistered controller changes nothing.
			getObjectHydraControllers().remove(controller);
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
		} finally {
			getHydraLock().unlock();
		}

	}

	/**
	 * @return a snapshot of the registered hydration controllers
	 */
	public static List<Object> getHydraControllers() {
		List<Object> objatTime = new ArrayList<Object>();

		getHydraLock().lock();

		try {

			// The copy is made under the lock, so callers can iterate the returned list without
			// holding the lock while others register or unregister.
			for (Object obj : getObjectHydraControllers()) {
				objatTime.add(obj);
			}
		} finally {
			getHydraLock().unlock();
		}
		return objatTime;
	}

	/**
	 * Returns the list of objects which are allowed to hydrate objects.
	 * 
	 * @return
	 */
	private static List<Object> getObjectHydraControllers() {
		return objectHydraControllers;
	}

	private static ReentrantLock getHydraLock() {
		return hydraLock;
	}

	static {
		// Runs once when the class loads, so the list and the lock exist before any static or
		// instance method reaches them.
		objectHydraControllers = new ArrayList<Object>();
		hydraLock = new ReentrantLock();
	}

}
