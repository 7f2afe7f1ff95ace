/*
 * Intercepts processRow calls on a team-membership synchronizer and records each row's outcome
 * through that synchronizer's own staging-marking methods, using the connection behind the row's
 * result set; other calls proceed unchanged.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Connection;
import java.sql.ResultSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Marker to determine success or failure of inserting a TeamMember row in a Team.
 * Secondary marking handled depending in team add succeeds.
 * 
 *  
 */
public class RowStagingTableTeamMemberMarker extends TelviRoObject implements MethodInterceptor {

	@SuppressExceptionLogging
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (invocation.getMethod().getName().equals("processRow")) {
			final EnterpriseTeamMembershipTeamSynch example = (EnterpriseTeamMembershipTeamSynch) invocation.getThis();
			final ResultSet resultSet = (ResultSet) invocation.getArguments()[0];
			final Connection conn = resultSet.getStatement().getConnection();
			try {
				invocation.proceed();
				example.markStagingTeamSuccess(conn);
			} catch(Throwable t) {
				// Any throwable, including one raised while marking success, marks the team failed
				// and cascades the failure to its members; the throwable is not rethrown, so
				// processing continues with the next row.
				example.markStagingTeamFailure(conn);
				example.cascadeFailureToMember();
			}
			return null;
		}
		return invocation.proceed();
	}
}
