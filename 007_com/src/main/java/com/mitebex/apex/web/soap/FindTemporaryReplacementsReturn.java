/*
 * Turns a person's vacation replacements into the temporary-replacements reply. The constructor
 * formats the server time in GMT, stores the status text, and passes the person to
 * getTemporaryReplacementOfPerson, then wraps the returned array in a SoapTemporaryReplacements
 * holder. That helper copies each replacement's id, the replacing person's target name and its
 * GMT-formatted period into a SOAP record. It resolves the covered group only for coverage-type
 * entries.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * The result return wrapper for the find temporary replacements operation.
 */
public class FindTemporaryReplacementsReturn {
    String status;
    SoapTemporaryReplacements matchingTemporaryReplacements;
    String serverTimestamp;
    public FindTemporaryReplacementsReturn(Date serverTimestamp, SoapReturnStatus status,Person person ) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = df.format(serverTimestamp);
        this.status = status.toString();
        SoapTemporaryReplacement [] personTemporaryReplacements = getTemporaryReplacementOfPerson(person);
        this.matchingTemporaryReplacements = new SoapTemporaryReplacements(personTemporaryReplacements);
    }
 
    /**
     * Returns an empty array for a null person or whenever any step throws, so the reply always
     * carries an array. A failure partway through discards the entries already built, giving all
     * or none.
     */
    private SoapTemporaryReplacement[]  getTemporaryReplacementOfPerson(Person person) {
        try{
            if(person == null){
                return new SoapTemporaryReplacement[0];
            }
            Set<VacationReplacement> tempReplacements = person.getVacationReplacements();
            // The array is sized from the set and filled through arrayIndex in the set's iteration
            // order.
            SoapTemporaryReplacement[] pSoapTempRepArray = new SoapTemporaryReplacement[tempReplacements.size()];
            int arrayIndex = 0;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            for(VacationReplacement tempReplacement:tempReplacements){
                SoapTemporaryReplacement pSoapTemp = new SoapTemporaryReplacement();
                Person replacementPerson = tempReplacement.getReplacement();
                // The id is read through the implementation class. A replacement of any other
                // VacationReplacement type throws ClassCastException, and the catch then empties
                // the whole result.
                pSoapTemp.setIdentifier(((VacationReplacementImpl)tempReplacement).getId() + "");
                pSoapTemp.setReplacementUser(replacementPerson.getTargetName());
                pSoapTemp.setStartDate(df.format(tempReplacement.getReplacementPeriod().getStartDate()));
                pSoapTemp.setEndDate(df.format(tempReplacement.getReplacementPeriod().getEndDate()));
                // A coverage entry looks up its coverage record by the same id and names that one
                // group with allGroups false. Every other type gets an empty group and allGroups
                // true.
                if(tempReplacement.getType().getName().equals("COVERAGE")){
                    CoverageVacationReplacement coverageTempReplacement = person.getCoverageVacationReplacement(((VacationReplacementImpl)tempReplacement).getId());
                    pSoapTemp.setGroup(coverageTempReplacement.getCoverage().getTargetName());
                    pSoapTemp.setAllGroups(new Boolean(false));
                }else{
                    pSoapTemp.setGroup("");
                    pSoapTemp.setAllGroups(new Boolean(true));
                }
                pSoapTempRepArray[arrayIndex++] = pSoapTemp; 
            }
            return pSoapTempRepArray;
        } catch(Exception ex) {
            // logged by the ExceptionLogging aspect woven into this handler
            return new SoapTemporaryReplacement[0];
        }
    }

    public void setMatchingTemporaryReplacements(SoapTemporaryReplacements matchingTemporaryReplacements) {
        this.matchingTemporaryReplacements = matchingTemporaryReplacements;
    }

    public SoapTemporaryReplacements getMatchingTemporaryReplacements() {
        return matchingTemporaryReplacements;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
   
}
