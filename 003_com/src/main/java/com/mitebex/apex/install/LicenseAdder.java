/*
 * A command-line step that loads a Spring context and installs a license file when no license is
 * stored yet. main checks the path argument and hands off to addLicense. addLicense opens a
 * Hibernate session and binds it to the current thread, then reads the file from a URL or the
 * filesystem. It decodes the file through LicenseService and uploads it on behalf of the
 * "superadmin" person. Failures print a message and exit with -1. Success and the
 * already-installed case exit with 0.
 */
package com.mitebex.apex.install;

import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.PersonService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class LicenseAdder
{
    public static final String SPRING_CONFIG_FILE = "spring/integration/installContext.xml";

    public static void main(final String[] args)
    {
        try
        {
            // Only the first argument is used. A missing, null or empty one prints an error and
            // exits with -1.
            if ( ( args.length > 0 ) && ( args[ 0 ] != null ) && ( !args[ 0 ].isEmpty() ) )
            {
                String licenseFilePath = args[ 0 ];

                //We have to bring up the app context for hibernate operations
                ApplicationContext context = new ClassPathXmlApplicationContext( SPRING_CONFIG_FILE );
                // The "sessionFactory" bean must exist and be a Hibernate SessionFactory.
                // Otherwise the lookup or cast throws and the catch below exits with -1.
                SessionFactory sessionFactory = (SessionFactory) context.getBean( "sessionFactory" );

                addLicense( context, sessionFactory, licenseFilePath );
            }
            else
            {
                System.err.println( "License Failure: license file must be passed in as a parameter." );
                System.exit( -1 );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit( -1 );
        }

        // Reached only when addLicense returns normally. Its System.exit calls end the JVM before
        // this line.
        System.exit( 0 );
    }

    public static void addLicense(ApplicationContext context, SessionFactory sessionFactory, String licenseFilePath)
    {
        // The finally below closes the session on a normal return or a caught exception.
        // System.exit calls inside the try end the JVM without running it.
        Session session = sessionFactory.openSession();
        try
        {
            LicenseImpl.setLicensingValid( true );
            // bind the opened session to the current thread manually
            TransactionSynchronizationManager.bindResource( sessionFactory, new SessionHolder( session ) );

            // Any stored license stops the run with exit code 0 instead of adding another one.
            LicenseService licenseService = (LicenseService) context.getBean( "licenseService" );
            if ( !licenseService.getAllLicenses().isEmpty() )
            {
                System.out.println( "Skipping addition of a license as one already appears to be installed." );
                System.exit( 0 );
            }

            InputStream stream = null;
            Map<String, License> licenseMap = null;

            try
            {
                // A path containing "jar!" is parsed as a URL and opened with openStream. Any
                // other path is read only if it names an existing regular file.
                if ( licenseFilePath.contains( "jar!" ) )
                {
                    URL licenseUrl = new URL( licenseFilePath );
                    if ( licenseUrl != null )
                    {
                        stream = licenseUrl.openStream();
                    }
                }
                else
                {
                    File licenseFile = new File( licenseFilePath );
                    if ( licenseFile.isFile() )
                    {
                        stream = new FileInputStream( licenseFile );
                    }
                }
                // The stream is still null when a plain path is missing or is a directory, and the
                // run then ends with -1.
                if ( stream == null )
                {
                    System.err.println( "License Failure: Cannot find license file " + licenseFilePath );
                    System.exit( -1 );
                }

                System.out.println( "Parsing license file: " + licenseFilePath );
                licenseMap = licenseService.decodeLicense( stream );
            }
            catch (IOException ioe)
            {
                System.err.println( "License Failure: Failed to apply license file " + licenseFilePath );
                System.exit( -1 );
            }
            finally
            {
                // closeQuietly ignores a null stream and any error on close, so it is safe to call
                // whether or not the file was opened.
                IOUtils.closeQuietly( stream );
            }

            PersonService personService = (PersonService) context.getBean( "personService" );
            Person rootUser = personService.getPersonByTargetName( "superadmin" );

            List<String> licenses = licenseService.uploadLicense( licenseMap, rootUser );
            // Evaluated only when the JVM runs with assertions enabled. Otherwise the returned
            // list is not checked.
            assert ( licenses != null ) && ( !licenses.isEmpty() );
        }
        catch (TelviRoInvalidLicenseException e)
        {
            // An invalid license gets its own two-line message. Other exceptions only print a
            // stack trace before exiting with -1.
            System.err.println( "License Failure: An error occurred applying the license (message was '"
                    + e.getMessage() + "')" );
            System.err.println( "Your installation will not function. Please uninstall and install with a valid license file." );
            System.exit( -1 );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit( -1 );
        }
        finally
        {
            if ( session != null )
            {
                session.close();
            }
        }

        // Printed only after the upload finishes without an exit call.
        System.out.println( "License application complete." );
    }
}
