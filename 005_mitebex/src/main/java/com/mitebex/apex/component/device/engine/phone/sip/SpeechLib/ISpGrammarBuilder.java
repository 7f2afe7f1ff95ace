/*
 * Builds a grammar as a graph of states: getRule yields a rule's initial state, createNewState
 * adds states, and word or rule transitions join them before commit. States and rules are passed
 * as NativeMemory handles, so a handle obtained from one call is what later calls must be given.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpGrammarBuilder extends IUnknown {

	public static final Guid IID = new Guid(0x8137828f, (short) 0x591a,
			(short) 0x4a42, new char[] {});

	public void resetGrammar(short NewLanguage) throws ComJniException;

	/**
	 * fCreateIfNotExist is an int flag, not a boolean, and the initial-state handle is written
	 * into phInitialState.
	 */
	public void getRule(
			short[] pszRuleName,
			int dwRuleId,
			int dwAttributes,
			int fCreateIfNotExist,
			NativeMemory phInitialState)
			throws ComJniException;

	public void clearRule(NativeMemory hState)
			throws ComJniException;

	public void createNewState(
			NativeMemory hState,
			NativeMemory phState)
			throws ComJniException;

	public void addWordTransition(
			NativeMemory hFromState,
			NativeMemory hToState,
			short[] psz, short[] pszSeparators,
			int ePartOfSpeech,
			float Weight, tagSPPROPERTYINFO pPropInfo) throws ComJniException;

	/**
	 * hRule is the rule to traverse, given as a NativeMemory handle like the other states.
	 */
	public void addRuleTransition(
			NativeMemory hFromState,
			NativeMemory hToState,
			NativeMemory hRule,
			float Weight, tagSPPROPERTYINFO pPropInfo) throws ComJniException;

	public void addResource(
			NativeMemory hRuleState,
			short[] pszResourceName, short[] pszResourceValue)
			throws ComJniException;

	public void commit(int dwReserved) throws ComJniException;

}
