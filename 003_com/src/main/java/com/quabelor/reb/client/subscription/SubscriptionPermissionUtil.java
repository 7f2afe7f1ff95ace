/*
 * Builds a display label from a SubscriptionPermissionImpl. The static method branches on isPerson
 * and joins the non-empty name parts with single spaces through appendWord.
 */
package com.quabelor.reb.client.subscription;

import com.mitebex.apex.model.SubscriptionPermissionImpl;

/**
 * Helpers for subscription permissions.
 */
public class SubscriptionPermissionUtil
{
    /**
     * Private, so the class is used only through its static method.
     */
    private SubscriptionPermissionUtil()
    {
    }

    /**
     * The name a permission is shown under: for a person "First Last (targetName)", for a role the
     * role name. Missing parts are left out.
     */
    public static String buildDisplayName(SubscriptionPermissionImpl permission)
    {
        // A null permission throws a NullPointerException here.
        if (permission.isPerson())
        {
            StringBuilder name = new StringBuilder();
            appendWord(name, permission.getPersonFirstName());
            appendWord(name, permission.getPersonLastName());
            String targetName = permission.getTargetName();
            if (targetName != null && targetName.length() > 0)
            {
                // A space is added only when a name came before. For example, first name "A", no
                // last name and target "ops" give "A (ops)", while a person with neither name
                // gives just "(ops)".
                if (name.length() > 0)
                {
                    name.append(' ');
                }
                name.append('(').append(targetName).append(')');
            }
            return name.toString();
        }
        String roleName = permission.getRoleName();
        // Role branch: a null role name gives an empty string, never null.
        return roleName == null ? "" : roleName;
    }

    private static void appendWord(StringBuilder name, String word)
    {
        // Skips null and empty words, so "A" followed by an empty last name stays "A", with no
        // trailing space.
        if (word != null && word.length() > 0)
        {
            if (name.length() > 0)
            {
                name.append(' ');
            }
            name.append(word);
        }
    }
}
