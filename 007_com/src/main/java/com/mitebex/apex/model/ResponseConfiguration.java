/*
 * Mutable bean for one configured response, with equality taken from its content and an ordering
 * for lists of responses. The id is a Long, so it can be null, and it is left out of the equates
 * list, so a saved and an unsaved configuration with the same content give the same list.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * A response configured for an event domain: its full text, its short text, the phone digit
 * that chooses it, and how it contributes to the outcome of the event.
 * Configurations sort by digit, then by full text.
 */
public class ResponseConfiguration extends TelviRoObject implements Comparable<ResponseConfiguration>
{
    private Long id;
    private EventDomain domain;
    private String fullText;
    private String shortText;
    private Integer digit;
    private Contribution contribution;

    public ResponseConfiguration()
    {
        super();
    }

    public ResponseConfiguration(Long id, EventDomain domain, String fullText, String shortText, Integer digit,
        Contribution contribution)
    {
        this();
        this.id = id;
        this.domain = domain;
        this.fullText = fullText;
        this.shortText = shortText;
        this.digit = digit;
        this.contribution = contribution;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public EventDomain getDomain()
    {
        return domain;
    }

    public void setDomain(EventDomain domain)
    {
        this.domain = domain;
    }

    public String getFullText()
    {
        return fullText;
    }

    public void setFullText(String fullText)
    {
        this.fullText = fullText;
    }

    public String getShortText()
    {
        return shortText;
    }

    public void setShortText(String shortText)
    {
        this.shortText = shortText;
    }

    public Integer getDigit()
    {
        return digit;
    }

    public void setDigit(Integer digit)
    {
        this.digit = digit;
    }

    public Contribution getContribution()
    {
        return contribution;
    }

    public void setContribution(Contribution contribution)
    {
        this.contribution = contribution;
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Domain, texts, digit and contribution all take part; the id does not.
        return createEquatesList(new Object[] { getDomain(), getFullText(), getShortText(), getDigit(), getContribution() });
    }

    @Override
    public int compareTo(ResponseConfiguration other)
    {
        // A null digit counts as Integer.MAX_VALUE, so responses without a digit sort after all
        // others; a real digit of that value ties with null.
        int d1 = getDigit() == null ? Integer.MAX_VALUE : getDigit().intValue();
        int d2 = other.getDigit() == null ? Integer.MAX_VALUE : other.getDigit().intValue();
        if (d1 != d2)
        {
            // Compares directly rather than subtracting, so large digits cannot overflow the
            // result.
            return d1 < d2 ? -1 : 1;
        }
        // A null full text counts as empty and so sorts before any non-empty text.
        String t1 = getFullText() == null ? "" : getFullText();
        String t2 = other.getFullText() == null ? "" : other.getFullText();
        // Ignores case, so "Yes" and "yes" with the same digit compare 0 and a TreeSet would keep
        // only one of them.
        return t1.compareToIgnoreCase(t2);
    }
}
