/*
 * Looks up the VoiceScriptStep records of one presentation with a single HQL query, run by the
 * HibernateTemplate that HibernateDaoSupport builds from its session factory.
 */
package com.quabelor.reb.services.deploy;

import com.quabelor.reb.client.panel.VoiceScriptStep;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ApplicationMessageDAO extends HibernateDaoSupport
{
	/**
	 * The single positional parameter is bound to the presentation id passed to
	 * getVoiceScriptStepsByPresentationId.
	 */
	private static final String HQL_GET_VOICE_SCRIPT_STEPS_BY_PRESENTATION_ID = "FROM VoiceScriptStep vss WHERE vss.presentation.id=?";

	public ApplicationMessageDAO() {
	}

	public List<VoiceScriptStep> getVoiceScriptStepsByPresentationId(long presentationId) {
		return (List) getHibernateTemplate().find(
						HQL_GET_VOICE_SCRIPT_STEPS_BY_PRESENTATION_ID,
						presentationId);
	}

}
