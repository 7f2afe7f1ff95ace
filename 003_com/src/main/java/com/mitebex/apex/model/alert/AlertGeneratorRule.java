/*
 * Describes an alert generator rule: a generator bean name, a set of conditions, a duplication
 * behaviour, a role id and a license hash. getPipedConditions and setPipedConditions give a
 * flat-text view of the same condition set, for reading and writing it as one string.
 */
package com.mitebex.apex.model.alert;

import java.util.HashSet;
import java.util.Set;

public class AlertGeneratorRule
{
    private static final String delimiter = "";

    private Long id;
    private String generatorBeanName;
    private Set<GeneratorRuleCondition> condition;
    private DuplicationBehaviour duplicationBehaviour;
    private Long roleId;
    private String licenseHash;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getGeneratorBeanName()
    {
        return generatorBeanName;
    }

    public void setGeneratorBeanName(String generatorBeanName)
    {
        this.generatorBeanName = generatorBeanName;
    }

    public Set<GeneratorRuleCondition> getCondition()
    {
        // Returns null until a set or a piped string has been assigned.
        return condition;
    }

    public void setCondition(Set<GeneratorRuleCondition> condition)
    {
        this.condition = condition;
    }

    public String getPipedConditions()
    {
        // Joins the string form of each condition with a pipe between entries, following the set's
        // iteration order; a null or empty set gives no text.
        StringBuilder result = new StringBuilder();
        if (condition != null)
            for (GeneratorRuleCondition c : condition)
            {
                if (result.length() > 0)
                    result.append("|");
                result.append(c);
            }

        return result.toString();
    }

    public void setPipedConditions(String conditions)
    {
        // A null argument leaves the current set untouched; any other argument replaces it with a
        // new set, even when no names survive the split.
        if (conditions != null)
        {
            condition = new HashSet<GeneratorRuleCondition>();
            // Each piece is turned into a condition by name through
            // GeneratorRuleCondition.valueOf; empty pieces are skipped, and duplicate names
            // collapse into one set entry.
            for (String c : conditions.split(delimiter))
                if (c != null && !c.isEmpty())
                    condition.add(GeneratorRuleCondition.valueOf(c));
        }
    }

    public DuplicationBehaviour getDuplicationBehaviour()
    {
        return duplicationBehaviour;
    }

    public void setDuplicationBehaviour(DuplicationBehaviour duplicationBehaviour)
    {
        this.duplicationBehaviour = duplicationBehaviour;
    }

    public Long getRoleId()
    {
        return roleId;
    }

    public void setRoleId(Long roleId)
    {
        this.roleId = roleId;
    }

    public String getLicenseHash()
    {
        return licenseHash;
    }

    public void setLicenseHash(String licenseHash)
    {
        this.licenseHash = licenseHash;
    }
}
