/*
 * Holds the ids chosen in a multi-value form field as a list of Long, first filled with the ids of
 * the given model objects. The String[] and Object[] inputs parse each entry with Long.valueOf, so
 * a non-numeric entry throws NumberFormatException. Adding keeps duplicates, and removing drops a
 * single matching id.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.model.TelviRoModelObject;

import java.util.ArrayList;
import java.util.Collection;

public class MultiValueFieldView
{

    private Collection<Long> selectedIds;

    public MultiValueFieldView(Collection<TelviRoModelObject> objects)
    {
        this.setSelectedIds(new ArrayList<Long>());
        for (TelviRoModelObject obj : objects)
        {
            this.addSelectedId(obj.getId());
        }
    }

    public Collection<Long> getSelectedIds()
    {
        return selectedIds;
    }

    public void setSelectedIds(Collection<Long> selectedIds)
    {
        this.selectedIds = selectedIds;
    }

    public void addSelectedId(Long id)
    {
        this.selectedIds.add(id);
    }

    public void removeSelectedId(Long id)
    {
        this.selectedIds.remove(id);
    }

    public void addSelectedIds(String[] ids)
    {
        if (ids != null)
        {
            for (String id : ids)
            {
                // Each string is parsed and appended; the same id given twice is stored twice.
                this.selectedIds.add(Long.valueOf(id));
            }
        }
    }

    public void removeSelectedIds(String[] ids)
    {
        if (ids != null)
        {
            for (String id : ids)
            {
                this.selectedIds.remove(Long.valueOf(id));
            }
        }
    }

    public void setSelectedIds(Object[] selectedIds)
    {
        // Replaces the whole selection rather than merging into it. A null array gives an empty
        // list, and an Integer 5 becomes 5L through its text.
        ArrayList<Long> newSet = new ArrayList<Long>();

        if (selectedIds != null)
        {
            for (Object id : selectedIds)
            {
                newSet.add(Long.valueOf(id.toString()));
            }
        }

        this.setSelectedIds(newSet);
    }


}
