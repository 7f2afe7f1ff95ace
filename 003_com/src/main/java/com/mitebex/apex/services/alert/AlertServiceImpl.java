package com.mitebex.apex.services.alert;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.AlertDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.alert.Alert;
import com.mitebex.apex.model.alert.AlertGenerator;
import com.mitebex.apex.model.alert.AlertGeneratorRule;
import com.mitebex.apex.model.alert.GeneratorRuleCondition;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class AlertServiceImpl implements AlertService, BeanFactoryAware
{
	private AlertDAO alertDAO;
	private BeanFactory factory;
	private static final String TEXT = decode("");


	/**
	 * Decode an XOR-encoded string literal.
	 * @param value The encoded value.
	 * @return The decoded, interned string.
	 */
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 59;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 1;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}


	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException
	{
		this.factory = beanFactory;
	}
	
	
	public void setAlertDAO(AlertDAO alertDAO)
	{
		this.alertDAO = alertDAO;
	}
	

	@Override
	public void generateAlerts(Person user)
	{
		//Remove expired alerts before generating new ones.
		alertDAO.deleteExpiredAlerts(user);
		//Retrieve list of generator rules and check if they apply.  If applicable, will generate the relevant alerts
		List<AlertGeneratorRule> rules = alertDAO.retrieveRules();
		for (AlertGeneratorRule rule : rules)
		{
			//If rule applies, generate alerts.  No alerts will be generated if rule doesn't apply
			if (applies(rule, user))
			{
				deleteInvalidated(rule, user);
				//Retrieve generator bean
				AlertGenerator generator = (AlertGenerator)this.factory.getBean(rule.getGeneratorBeanName());
				List<Alert> generatedAlerts = generator.createAlerts(user, rule);
				if (!generatedAlerts.isEmpty())
				{
					alertDAO.save(generatedAlerts);
				}
			}
		}
	}
	
	
	/**
	 * Delete alerts that have been invalidated.
	 * @param rule The rule on which to base the invalidation on.
	 * @param user The user for which the alerts should be deleted.
	 */
	private void deleteInvalidated(AlertGeneratorRule rule, Person user)
	{
		//Only license based rules can invalidate existing alerts
		if (rule.getCondition().contains(GeneratorRuleCondition.ON_LICENSE))
		{
			//Delete alerts of this generator whose license hash no longer matches.
			alertDAO.deleteInvalidLicenseAlerts(user, rule.getGeneratorBeanName(), rule.getLicenseHash());
		}
	}
	
	
	/**
	 * Check if this rule applies to the given user.  If the rule applies, new alerts will
	 * be generated.
	 * @param rule The rule to be validated.
	 * @param user The user for which the alert is created.
	 * @return True if the rule applies to this user.
	 */
	@SuppressWarnings("incomplete-switch")
	private boolean applies(AlertGeneratorRule rule, Person user)
	{
		boolean shouldGenerate = true;
		for (GeneratorRuleCondition condition : rule.getCondition())
		{
			switch (condition)
			{
				case ON_LICENSE:
				{
					//This condition is already inherently taken care of as generators can add
					//an hash to it so opposed to the bean name.
					break;
				}

				case ON_ROLE:
				{
					//Check if the user has one of the authorized roles
					shouldGenerate = false;
					for (AdministrativeGroup group : user.getAdminAdministrativeGroups())
					{
						if (group.getId() == rule.getRoleId().longValue())
						{
							shouldGenerate = true;
							break;
						}
					}
					break;
				}
			}
			if (!shouldGenerate)
			{
				break;
			}
		}
		//Check if a new alert should be generated instead of sending a duplicate
		if (shouldGenerate)
		{
			switch (rule.getDuplicationBehaviour())
			{
				case GENERATE:
				{
					//No processing required as the first condition already takes care of it
					break;
				}
				case IGNORE:
				{
					//Check if a single alert of this type exists (expired or not).  If so, don't generate the new alert.
					long numberExisting = this.alertDAO.countAlerts(user, rule.getGeneratorBeanName(), rule.getRoleId(), rule.getLicenseHash());
					shouldGenerate = (numberExisting == 0);
					break;
				}
				case KEEP_ONE_ACTIVE:
				{
					//Check if a single non-deleted alert of this type exists.  If so, don't generate the new alert.
					//Having a single deleted alert is acceptable.
					long numberExisting = this.alertDAO.countNonDeletedAlerts(user, rule.getGeneratorBeanName(), rule.getRoleId(), rule.getLicenseHash());
					shouldGenerate = (numberExisting == 0);
					break;
				}
				default:
				{
					throw new IllegalArgumentException(TEXT);
				}
			}
		}
		return shouldGenerate;
	}


	@Override
	public List<Alert> retrieveActiveAlerts(Person user)
	{
		return alertDAO.retrieveActiveAlerts(user);
	}


	@Override
	public void deleteAlert(Long alertId, Person user)
	{
		alertDAO.deleteAlert(alertId, user);
	}


	@Override
	public void postponeAlert(Long alertId, Person user, int days)
	{
		alertDAO.postponeAlert(alertId, user, days);
	}
}
