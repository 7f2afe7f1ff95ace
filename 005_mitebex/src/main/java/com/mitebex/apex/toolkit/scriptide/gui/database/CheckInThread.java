package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * This thread class performs all of the work of the check in operation.
 */
class CheckInThread implements Runnable {

    /**
     * The workspace item to check in
     */
    private WSItem item;

    /**
     * The controlling class
     */
    final DatabaseController owner;

    /**
     * Encoded string constants, decoded when the class is loaded.
     */
    private static final String[] STRINGS = new String[31];

    static {
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = decode(toChars(""));
        }
    }

    /**
     * Constructor.
     * 
     * @param dbc
     *            the controlling class
     * @param item
     *            the workspace item to check in
     */
    public CheckInThread(final DatabaseController dbc, final WSItem item) {
        this.owner = dbc;
        this.item = item;
    }

    /**
     * Does the actual check in work.
     */
    public void run() {
        try {
            checkIn();

        } catch (Exception ex) {
            ErrorHandler.nonfatalInform(owner.getOwnerFrame(), ex);
            owner.getStatusDialog().setVisible(false);
        }
    }

    /**
     * Does the real checkin work.
     * 
     * @throws SQLException
     *             errors from the database
     * @throws IOException
     *             problems reading the files
     */
    private void checkIn() throws SQLException, IOException {
        closeScripts(item);

        // open connection
        Connection con = owner.getConnection();

        try {
            if (owner.getStatusDialog().isCanceled()) {
                return;
            }

            Enumeration enumeration = owner.getWorkspaceController().getBranch(item).children();
            while (enumeration.hasMoreElements() && !owner.getStatusDialog().isCanceled()) {
                WSOrganization wsorg = (WSOrganization) enumeration.nextElement();

                // get the db organization
                DBOrganization dborg = owner.getDatabaseController().getOrganization(wsorg.getOrgId(), con);

                if (dborg == null) {
                    throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[14]);
                }

                // process children
                Enumeration children = wsorg.children();

                while (children.hasMoreElements() && !owner.getStatusDialog().isCanceled()) {
                    WSScriptPackage wssp = (WSScriptPackage) children.nextElement();

                    checkIn(wssp, dborg, con);
                }
            }

            owner.getStatusDialog().setNote(StandardMessages.newInstance(STRINGS[13]));
            owner.getStatusDialog().complete();

        } finally {
            if (owner.getStatusDialog().isCanceled()) {
                owner.getStatusDialog().setVisible(false);
            }

            // close connection
            con.close();
        }
    }

    /**
     * Closes any open scripts.
     * 
     * @param item
     *            the <CODE>WSItem</CODE> to process
     */
    private void closeScripts(final WSItem item) {
        Enumeration enump = owner.getWorkspaceController().getScripts(item);
        while (enump.hasMoreElements()) {
            WSScript wscript = (WSScript) enump.nextElement();
            if (owner.getEditorFrame().contains(wscript)) {
                owner.getEditorFrame().remove(owner.getEditorFrame().find(wscript));
            }
        }
    }

    /**
     * Checks in a package.
     * 
     * @param wssp
     *            the package to process
     * @param organization
     *            the organization to check the package into
     * @param connection
     *            the database connection
     * 
     * @throws IOException
     *             problems reading the files
     * @throws SQLException
     *             the sql
     */
    private void checkIn(final WSScriptPackage wssp, final DBOrganization organization, final Connection connection)
            throws SQLException, IOException {

        // get the db package
        owner.getStatusDialog().setNote(
                StandardMessages.newInstance(STRINGS[16], wssp.getName()));

        DBScriptPackage dbsp = owner.getDatabaseController().getScriptPackage(organization.getOrgId(), wssp.getName(),
                connection);

        if (owner.getStatusDialog().isCanceled()) {
            return;
        }

        // check to see if the package already exists and ask the user
        // if he/she really wants to replace the package info
        if (dbsp == null) {
            final String option1 = Localization.getLabel(STRINGS[20]);
            final String option2 = Localization.getLabel(STRINGS[5]);
            final String option3 = Localization.getLabel(STRINGS[9]);
            switch (JOptionPane.showOptionDialog(owner.getOwnerFrame(), StandardMessages.newInstance(
                    STRINGS[17], wssp.getName()),
                    StandardMessages.newInstance(STRINGS[23]), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1, option2, option3 }, option3)) {
            case JOptionPane.YES_OPTION:
                // create a package
                owner.getStatusDialog().setNote(
                        StandardMessages.newInstance(STRINGS[24], wssp.getName()));
                dbsp = owner.getDatabaseController().createScriptPackage(organization.getOrgId(), wssp.getName(),
                        wssp.getType(), wssp.getDescription(), connection);

                if (owner.getStatusDialog().isCanceled()) {
                    return;
                }
                break;
            case JOptionPane.NO_OPTION:
                // skip to the next package
                return;
            default:
                // not really the default, just something other than YES
                // and NO, like cancel or verboten
                owner.getStatusDialog().cancel();
                return;
            }

        } else if (dbsp.getType() != wssp.getType()) {
            final String option1 = Localization.getLabel(STRINGS[5]);
            final String option2 = Localization.getLabel(STRINGS[9]);
            switch (JOptionPane.showOptionDialog(
                    owner.getOwnerFrame(),
                    StandardMessages.newInstance(STRINGS[27], dbsp.getName(), dbsp.getType(),
                            wssp.getType()), StandardMessages.newInstance(STRINGS[26]),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1,
                            option2 }, option2)) {
            case JOptionPane.YES_OPTION:
                // skip to the next package - cannot overwrite existing type
                // information
                return;
            default:
                // not really the default, just something other than YES
                // and NO, like cancel or verboten
                owner.getStatusDialog().cancel();
                return;
            }

        } else if (!dbsp.getDescription().equals(wssp.getDescription())) {
            final String option1 = Localization.getLabel(STRINGS[4]);
            final String option2 = Localization.getLabel(STRINGS[5]);
            final String option3 = Localization.getLabel(STRINGS[9]);
            switch (JOptionPane.showOptionDialog(owner.getOwnerFrame(), StandardMessages.newInstance(
                    STRINGS[22], wssp.getName()),
                    StandardMessages.newInstance(STRINGS[15]), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1, option2, option3 }, option3)) {
            case JOptionPane.YES_OPTION:
                // replace package info
                owner.getStatusDialog().setNote(
                        StandardMessages.newInstance(STRINGS[28], wssp.getName()));
                owner.getDatabaseController().updateScriptPackage(dbsp, dbsp.getName(), wssp.getDescription(),
                        connection);

                if (owner.getStatusDialog().isCanceled()) {
                    return;
                }
                break;
            case JOptionPane.NO_OPTION:
                // skip to the next package
                return;
            default:
                // not really the default, just something other than YES
                // and NO, like cancel or verboten
                owner.getStatusDialog().cancel();
                return;
            }
        }

        // process children
        Enumeration children = wssp.children();
        while (children.hasMoreElements() && !owner.getStatusDialog().isCanceled()) {
            WSPackageVersion wspv = (WSPackageVersion) children.nextElement();

            checkIn(wspv, dbsp, connection);
        }

        // see if there are any versions in the package
        WSOrganization dbWsOrganization = owner.getWorkspaceController().getOrganization(organization.getName());
        WSScriptPackage dbWsPackage = owner.getWorkspaceController().getScriptPackage(dbWsOrganization, wssp.getName());
        if (dbWsPackage.getChildCount() == 0) {
            // there are no versions in the package, delete it?
            final String option1 = Localization.getLabel(STRINGS[25]);
            final String option2 = Localization.getLabel(STRINGS[21]);
            final String option3 = Localization.getLabel(STRINGS[9]);
            switch (JOptionPane.showOptionDialog(owner.getOwnerFrame(), StandardMessages.newInstance(
                    STRINGS[18], dbWsPackage.getName()),
                    StandardMessages.newInstance(STRINGS[19]), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1, option2, option3 }, option3)) {
            case JOptionPane.YES_OPTION:
                // delete the package
                owner.getWorkspaceController().delete(dbWsPackage);
                break;
            case JOptionPane.NO_OPTION:
                // keep the empty package
                break;
            case JOptionPane.CANCEL_OPTION:
            default:
                // not really the default, just something other than YES
                // and NO, like cancel or verboten
                owner.getStatusDialog().cancel();
                break;
            }
        }
    }

    /**
     * Checks in a package version.
     * 
     * @param wspv
     *            the package version to check in
     * @param dbsp
     *            the database package to update
     * @param connection
     *            the database connection
     * 
     * @throws IOException
     *             problems reading the files
     * @throws SQLException
     *             the sql
     */
    private void checkIn(final WSPackageVersion wspv, final DBScriptPackage dbsp, final Connection connection)
            throws SQLException, IOException {
        // check if the version already exists
        owner.getStatusDialog().setNote(
                StandardMessages.newInstance(STRINGS[10], wspv.getName(), dbsp.getName()));
        if (owner.getDatabaseController().isPackageVersion(dbsp, wspv.getVersion(), connection)) {
            if (owner.getStatusDialog().isCanceled()) {
                return;
            }
            final String option1 = Localization.getLabel(STRINGS[4]);
            final String option2 = Localization.getLabel(STRINGS[5]);
            final String option3 = Localization.getLabel(STRINGS[9]);
            switch (JOptionPane.showOptionDialog(owner.getOwnerFrame(), StandardMessages.newInstance(
                    STRINGS[6], wspv.getVersion(), dbsp.getName()),
                    StandardMessages.newInstance(STRINGS[3]), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1, option2, option3 }, option3)) {
            case JOptionPane.YES_OPTION:
                // go on and check the version in again
                break;
            case JOptionPane.NO_OPTION:
                // skip to the next version
                return;
            default:
                // not really the default, just something other than YES
                // and NO, like cancel or verboten
                owner.getStatusDialog().cancel();
                return;
            }
        }

        // look for another production version (if the wspv is a production
        // version)
        if (wspv.getStatus() == ScriptPackageVersionStatus.PRODUCTION) {
            // we have a production version, go check and see if there is
            // another production version already
            // if there is, prompt the user whether to archive the current
            // or skip the version being
            // checked in
            owner.getStatusDialog().setNote(
                    StandardMessages.newInstance(STRINGS[0], dbsp.getName()));
            DBPackageVersion dbpv = owner.getDatabaseController().getProductionVersion(dbsp, connection);

            if (owner.getStatusDialog().isCanceled()) {
                return;
            }

            if (dbpv != null) {
                final String option1 = Localization.getLabel(STRINGS[4]);
                final String option2 = Localization.getLabel(STRINGS[5]);
                final String option3 = Localization.getLabel(STRINGS[9]);
                switch (JOptionPane.showOptionDialog(owner.getOwnerFrame(), StandardMessages.newInstance(
                        STRINGS[2], dbsp.getName()),
                        StandardMessages.newInstance(STRINGS[11]), JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, new Object[] { option1, option2, option3 }, option3)) {
                case JOptionPane.YES_OPTION:
                    // set the version to an archived version
                    owner.getStatusDialog().setNote(
                            StandardMessages.newInstance(STRINGS[1], dbpv.getVersion(), dbsp.getName()));
                    owner.getDatabaseController().updatePackageVersion(dbpv, dbpv.getVersion(),
                            ScriptPackageVersionStatus.ARCHIVE, dbpv.getNotes(), connection);

                    if (owner.getStatusDialog().isCanceled()) {
                        return;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    // skip to the next version
                    return;
                default:
                    // not really the default, just something other than
                    // YES and NO, like cancel or verboten
                    owner.getStatusDialog().cancel();
                    return;
                }
            }
        }

        // add the version
        owner.getStatusDialog().setNote(
                StandardMessages.newInstance(STRINGS[8], wspv.getVersion(), dbsp.getName()));
        DBPackageVersion dbpv = owner.getDatabaseController().createPackageVersion(dbsp, wspv.getVersion(),
                wspv.getStatus(), wspv.getNotes(), connection);

        // process children
        Enumeration children = wspv.children();
        while (children.hasMoreElements()) {
            WSScriptType wsstt = (WSScriptType) children.nextElement();

            Enumeration scriptEnump = wsstt.children();
            while (scriptEnump.hasMoreElements()) {
                WSScript wssc = (WSScript) scriptEnump.nextElement();

                owner.getStatusDialog().setNote(
                        StandardMessages.newInstance(STRINGS[12], wssc.getName(),
                                wspv.getVersion(), dbsp.getName()));

                BufferedReader reader = FileUtilities.getFileReader(wssc.getCodePath(), wssc.getEncoding());

                try {
                    owner.getDatabaseController().createScript(dbpv, wsstt.getType(), wssc.getName(),
                            wssc.getNotes(), reader, ((int) (wssc.getCodePath().length() / 2L)) - 1, connection);

                } finally {
                    reader.close();
                }
            }
        }

        // update the root revision
        WSScriptPackage parent = (WSScriptPackage) wspv.getParent();
        WSOrganization org = (WSOrganization) parent.getParent();
        WSOrganization dbWsOrg = owner.getWorkspaceController().getOrganization(org.getName());
        WSScriptPackage dbWsPackage = owner.getWorkspaceController().getScriptPackage(dbWsOrg, parent.getName());
        WSPackageVersion dbWsPackageVersion = owner.getWorkspaceController().getPackageVersion(dbWsPackage,
                wspv.getName());

        String revisionNotes = MessageFormat.format(Localization
                .getMessage(STRINGS[7]), dbpv.getRevision().longValue());
        try {
            owner.getWorkspaceController().update(dbWsPackageVersion, dbpv.getVersion(), dbpv.getRevision(),
                    revisionNotes);
        } catch (IllegalArgumentException ex) {
            // remove the workspace version that could not be updated
            owner.getWorkspaceController().delete(dbWsPackageVersion);
        }
    }

    /**
     * First step of decoding a string constant.
     * 
     * @param s
     *            the encoded text
     * @return the characters, the first one unmasked for one-character texts
     */
    private static char[] toChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    /**
     * Second step of decoding a string constant.
     * 
     * @param chars
     *            the characters from {@link #toChars(String)}
     * @return the decoded, interned string
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 49;
                break;
            case 1:
                mask = 95;
                break;
            case 2:
                mask = 63;
                break;
            case 3:
                mask = 93;
                break;
            default:
                mask = 113;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
