/*
 * Manages messaging scenarios, mostly by passing calls straight to ScenarioDAO, and adds the rules
 * around them. isScenariosAllowed gates every fast-access lookup. Deletion first unlinks the
 * scenario's messages, then removes its attachment records, the scenario and its storage
 * directory. A fast-access launch finds the numbered slot, builds an enhanced message and starts
 * it. Collaborators are injected by setters and must be set before use: createScenario needs
 * organizationService, getSANLocation needs configurationDAO, and the gate needs the
 * company-constant and license services.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.FastAccessScenarioImpl;
import com.mitebex.apex.model.messaging.FileAttachment;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioImpl;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.ScheduledScenario;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.view.ScenarioListItem;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ScenarioServiceImpl implements ScenarioService {
	private ScenarioDAO scenarioDAO;
	private EnhancedMessageService enhancedMessageService;
	private PersonService personService;
	private Set<String> supportedFileTypes;
	private ConfigurationDAO configurationDAO;
	private CompanyConstantService companyConstantService;
	private OrganizationService organizationService;
	private LicenseService licenseService;
	/**
	 * Filled once in the static block. By use, z[0] is the value a company constant is compared
	 * to, z[1] is that constant's name, z[2] is a permission name, and z[3] is the path segment
	 * between the storage location and a scenario id.
	 */
	private static final String[] z = new String[4];
	static {
		z[0] = decode("LuGkB");
		z[1] = decode("cf");
		z[2] = decode("onmVuN 2~ sduguiMDD Cpy");
		z[3] = decode("M:\\ot4\\kgu\\MG");
	}

	// Unmasks a string constant by XOR with a repeating five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the position modulo 5, so index 7 uses the key for 7 % 5 =
			// 2, which is 31.
			switch (i % 5) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal constants share one object.
		return new String(chars).intern();
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	@Override
	public Scenario attachScenario(Scenario scenario) {
		return getScenarioDAO().attachScenario(scenario);
	}

	@Override
	public void persistScenario(Scenario scenario) {
		getScenarioDAO().persistScenario(scenario);
	}

	@Override
	public Scenario createScenario(Person owner) {
		ScenarioImpl scenario = new ScenarioImpl(owner);
		// New scenarios start with a fresh HashSet holding every valid device name of the owner's
		// organization, so later edits to the filters do not touch the collection the organization
		// service returned.
		scenario.setDeviceFilters(new HashSet<String>(organizationService.getValidOrgDeviceNames(owner.getOrganization())));
		return scenario;
	}

	@Override
	public Scenario getScenario(long id) {
		return getScenarioDAO().getScenarioById(id);
	}

	@Override
	public Scenario getValidScenario(long id) {
		Scenario scenario = getScenarioDAO().getScenarioById(id);
		// Returns null when the scenario is hidden or when its deleted id is anything other than
		// -1.
		if (scenario.isVisible() && scenario.getDeletedId() == -1) {
			return scenario;
		} else {
			return null;
		}
	}

	@Override
	public void deleteScenario(Scenario scenario, Person deletingPerson) {
		// A user without rights gets a silent no-op, and the caller cannot tell this apart from a
		// completed deletion.
		if (!canDelete(scenario, deletingPerson)) {
			return;
		}

		// Each message that references the scenario is attached through the message service before
		// its link is cleared, so the message is kept rather than deleted along with the scenario.
		for (EnhancedMessage enhancedMessage : getEnhancedMessageService().getEnhancedMessagesByScenario(scenario)) {
			getEnhancedMessageService().attachEnhancedMessage(enhancedMessage);
			enhancedMessage.setScenario(null);
		}

		// Only the attachment records are removed here; the files on disk go with the single
		// directory removal at the end.
		for (FileAttachment f : getAttachments(scenario.getId())) {
			getScenarioDAO().removeAttachment(f.getId());
		}

		getScenarioDAO().deleteScenario(scenario);
		// The directory is the storage location, then z[3], then the id, so scenario 42 ends in
		// "42". The boolean result of removeFile is ignored here, unlike in removeAttachment.
		removeFile(getSANLocation() + z[3] + scenario.getId());
	}

	private String getSANLocation() {
		// Reads the storage location from the global configuration. If the key is absent, a new
		// empty parameter supplies whatever default value it has.
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		key.setParameterKey(ConfigurationParameterKey.SAN_LOCATION);

		QualifiedConfigurationParameter sanLocation;

		// This assert is only checked when the JVM runs with assertions enabled.
		assert configurationDAO != null;
		if (configurationDAO.getGlobalConfiguration().containsKey(key)) {
			sanLocation = configurationDAO.getGlobalConfiguration().get(key);
		} else {
			sanLocation = new QualifiedConfigurationParameter();
		}

		return sanLocation.getValue();
	}

	@Override
	public void deleteScheduledScenario(ScheduledScenario scenario) {
		getScenarioDAO().deleteScheduledScenario(scenario);
	}

	@Override
	public List<ScenarioListItem> getFavouriteScenarios(Person person) {
		return getScenarioDAO().getFavouriteScenarios(person);
	}

	@Override
	public List<ScenarioListItem> getScenariosViewableBy(Person person) {
		return getScenarioDAO().getScenariosViewableBy(person);
	}

	@Override
	public List<FastAccessScenario> getFastAccessScenarios(Person person) {
    // When the gate fails, a new empty list is returned and the DAO is not queried.
    if (!isScenariosAllowed(person)) {
      return new ArrayList<FastAccessScenario>();
    }
		return getScenarioDAO().getFastAccessScenarios(person);
	}

	@Override
	public List<FastAccessScenario> getFilledFastAccessScenarios(Person person) {
    if (!isScenariosAllowed(person)) {
      return new ArrayList<FastAccessScenario>();
    }
		// getFastAccessScenarios checks the gate again. Placeholders are appended to the list that
		// call returns.
		List<FastAccessScenario> allFas = getFastAccessScenarios(person);
		// Ensures slots 0 to 9 each appear at least once. Stored entries keep their DAO order, and
		// an unsaved placeholder owned by the person is appended for each missing number. For
		// example, stored slots 2 and 5 give 2, 5, then 0, 1, 3, 4, 6, 7, 8, 9: ten entries.
		// Numbers outside 0 to 9 and duplicates are kept as they are.
		for (int i = 0; i < 10; i++) {
			boolean found = false;
			for (FastAccessScenario fas : allFas) {
				if (i == fas.getFastAccessNumber()) {
					found = true;
					break;
				}
			}
			if (!found) {
				FastAccessScenario newFas = new FastAccessScenarioImpl();
				newFas.setFastAccessNumber(i);
				newFas.setOwner(person);
				allFas.add(newFas);
			}
		}
		return allFas;
	}

	@Override
	public ScenarioResponse attachScenarioResponse(ScenarioResponse sr) {
		return getScenarioDAO().attachScenarioResponse(sr);
	}

	@Override
	public ScenarioPredicate attachScenarioPredicate(ScenarioPredicate sp) {
		return getScenarioDAO().attachScenarioPredicate(sp);
	}

	@Override
	public FastAccessScenario attachFastAccessScenario(FastAccessScenario fas) {
		return getScenarioDAO().attachFastAccessScenario(fas);
	}

	@Override
	public List<ScenarioListItem> findScenarios(Person person, SearchCriteria sc) {
		return getScenarioDAO().findScenarios(person, sc);
	}

	@Override
	public Scenario getScenarioByName(Organization org, String name) {
		return getScenarioDAO().getScenarioByName(org, name);
	}

	@Override
	public List<Scenario> getScenariosByMessageDomain(MessageDomain md) {
		return getScenarioDAO().getScenariosByMessageDomain(md);
	}

	@Override
	public void persistFastAccessScenario(FastAccessScenario fas) {
		getScenarioDAO().persistFastAccessScenario(fas);
	}

	@Override
	public ScheduledScenario attachScheduledScenario(ScheduledScenario scheduledScenario) {
		return getScenarioDAO().attachScheduledScenario(scheduledScenario);
	}

	@Override
	public void persistScheduledScenario(ScheduledScenario ss) {
		getScenarioDAO().persistScheduledScenario(ss);
	}

	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}

	@Override
	public DateRuleContainer createSingleSchedule() {
		// Builds a schedule whose only inclusive rule is a collection holding one default date
		// range.
		DateRangeCollection rangeCollection = new DateRangeCollection();
		DateRangeImpl dateRange = new DateRangeImpl();
		rangeCollection.addDateRange(dateRange);
		DateRuleContainer ruleContainer = new DateRuleContainer();
		ruleContainer.addInclusiveRule(rangeCollection);
		return ruleContainer;
	}

	@Override
	public ScriptVariable getFastAccessScenarioScriptVariable(Person person) {
		if (!isScenariosAllowed(person)) {
			return new ScriptVariable();
		}
		List<FastAccessScenario> fasList = getFastAccessScenarios(person);
		
		ScriptVariable result = new ScriptVariable();
		for (FastAccessScenario fas : fasList) {
			Scenario sc = fas.getScenario();
			// Lists only entries where both the slot and its scenario are complete. Each entry is
			// the number joined directly to the name, so slot 3 with name "Fire" gives "3Fire".
			if (fas.isComplete() && sc.isComplete()) {
				result.add(fas.getFastAccessNumber() + "" + sc.getName());
			}
		}
		return result;
	}

	@Override
	public boolean launchFastAccessScenario(Person person, int FASNumber) {
		// Delegates with no voice message, so the launch flag passed on is false.
		return launchFastAccessScenario(person, FASNumber, null);
	}

	@Override
	public boolean launchFastAccessScenario(Person person, int FASNumber, VoiceMessage vm) {
		// The person is attached through the person service before the slots are looked up and the
		// message is created.
		getPersonService().attachPerson(person);
		for (FastAccessScenario fas : getFastAccessScenarios(person)) {
			// The first entry with a matching number decides the result. An incomplete slot or
			// incomplete scenario returns false without checking later entries with the same
			// number.
			if (fas.getFastAccessNumber() == FASNumber)
			{
				if (!fas.isComplete()) {
					return false;
				}
				Scenario scenario = fas.getScenario();
				if (!scenario.isComplete()) {
					return false;
				}
				EnhancedMessage em = getEnhancedMessageService().createEnhancedMessage(scenario, person);
				// The voice message is passed as given, and the flag is true exactly when one is
				// supplied.
				getEnhancedMessageService().launch(em, vm, vm != null, null);
				return true;
			}
		}
		// Also reached when scenarios are not allowed, because the lookup is then empty.
		return false;
	}

	@Override
	public FileAttachment attachFile(FileAttachment file) {
		return getScenarioDAO().attachFile(file);
	}

	@Override
	public List<FileAttachment> getAttachments(long id) {
		return getScenarioDAO().getAttachments(id);
	}

	@Override
	public void removeAttachment(long id) {
		// An unknown id does nothing.
		FileAttachment attachment = getScenarioDAO().getAttachment(id);

		if (attachment != null) {
			// The record is removed before the file, so a failed file deletion throws after the
			// record is already gone. Because removeFile reports success for an absent path, the
			// exception occurs only when an existing file could not be deleted.
			getScenarioDAO().removeAttachment(id);
			if (!removeFile(attachment.getFullPath())) {
				throw new TelviRoRuntimeException(MessageFormat.format(LogMessages.SCENARIO_ATTACHMENT_NOT_EXIST.getLogMessage(), attachment.getFullPath()));
			}
		}
	}

	@Override
	public FileAttachment getAttachment(long id) {
		return getScenarioDAO().getAttachment(id);
	}

	@Override
	public List<ScenarioRecipient> getRecipients(long scenarioId) {
		return getScenarioDAO().getRecipients(scenarioId);
	}

	@Override
	public Integer getAdditionalFillCount(long id) {
		return getScenarioDAO().getAdditionalFillCount(id);
	}

	@Override
	public boolean removeFile(String aFullPath) {
		File delFile = new File(aFullPath);

		// A path that does not exist counts as success. FileUtils.forceDelete also removes
		// directories with their contents, and its IOException is turned into false.
		if (delFile.exists()) {
			try {
				FileUtils.forceDelete(delFile);
			} catch (IOException ex) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Set<String> getSupportedFileTypes() {
		return supportedFileTypes;
	}

	@Override
	public void setSupportedFileTypes(Set<String> supportedFileTypes) {
		this.supportedFileTypes = supportedFileTypes;
	}

	public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	@Override
  public boolean isScenariosAllowed(Organization organization) {
    // A null organization gives false. A matching company constant returns true before the license
    // service is consulted. Otherwise the result depends on whether the license registry reports a
    // premises version.
    boolean result = false;
    if (organization != null) {
      String enableResponseStr = getCompanyConstantService().getConstantValue(organization, z[1]);
      // The constant must be non-null and equal z[0] ignoring case; any other value falls through
      // to the license check.
      if (enableResponseStr != null && enableResponseStr.equalsIgnoreCase(z[0])) {
        return true;
      }
      if (getLicenseService().getLicenseComponentRegistry().isVersionPremises()) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean isScenariosAllowed(Person person) {
    boolean result = false;
    // A null person gives false; otherwise the decision is made by the person's organization.
    if (person != null) {
      result = isScenariosAllowed(person.getOrganization());

    }
    return result;
  }

	public CompanyConstantService getCompanyConstantService() {
    return companyConstantService;
  }

  public void setCompanyConstantService(CompanyConstantService companyConstantService) {
    this.companyConstantService = companyConstantService;
  }

  public LicenseService getLicenseService() {
    return licenseService;
  }

  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }
	private boolean canDelete(Scenario scenario, Person user) {
		// Deletion is allowed to holders of the z[2] permission or to anyone in the scenario's
		// supervisors collection, matched by that collection's contains, which normally relies on
		// Person equality.
		return user.hasPermission(z[2])
			|| scenario.getSupervisors().contains(user);
	}
}
