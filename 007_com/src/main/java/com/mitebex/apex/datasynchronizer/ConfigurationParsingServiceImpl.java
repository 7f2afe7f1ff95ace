/*
 * Turns a configuration XML string into Spring bean definitions and then into a live application
 * context. transform runs the stylesheet supplied by the "xsltFileHandler" bean of
 * ConfigurationBeanFactory over the configuration and returns the output text. getContext parses
 * such text into a new GenericApplicationContext. The methods share no state, so a caller passes
 * transform's result to getContext.
 */
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationBeanFactory;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationFileHandler;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoCannotApplyXSLTException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.xml.sax.InputSource;

/**
 * The implementation of the ConfigurationParsingService
 *
 */
public class ConfigurationParsingServiceImpl extends TelviRoObject implements ConfigurationParsingService
{

    /**
     * Applies the stylesheet from the "xsltFileHandler" bean to the configuration XML and returns
     * the output as a string. Every failure is rethrown as TelviRoCannotApplyXSLTException, and
     * its message names the failing stage: building the transformer, transforming, or reading the
     * stylesheet.
     */
    @SuppressExceptionLogging
    public String transform(String configuration) throws TelviRoCannotApplyXSLTException
    {
        // The configuration is read from memory, and the writer gathers the transformed text
        // returned at the end.
        StringReader reader = new StringReader(configuration);
        StringWriter writer = new StringWriter();

        Source configurationSource = new StreamSource(reader);
        ConfigurationBeanFactory beanFactory = ConfigurationBeanFactory.getInstance();
        // This lookup sits outside the try, so a failure here is not wrapped as
        // TelviRoCannotApplyXSLTException.
        ConfigurationFileHandler xsltFileHandler = (ConfigurationFileHandler) beanFactory
            .getBean("xsltFileHandler");

        try
        {
            // The IOException caught below comes from opening this stylesheet stream.
            Source styleSource = new StreamSource(xsltFileHandler.getInputStream());

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Result transformResult = new StreamResult(writer);
            // Errors compiling the stylesheet surface here as TransformerConfigurationException.
            Transformer transformer = tFactory.newTransformer(styleSource);
            transformer.transform(configurationSource, transformResult);
        }
        catch (TransformerConfigurationException e)
        {
            // TransformerConfigurationException extends TransformerException, so this catch must
            // come first or it would be unreachable.
            throw new TelviRoCannotApplyXSLTException(LogMessages.INIT_TRANSFORMER_ERROR.toString(), e);
        }
        catch (TransformerException e)
        {
            throw new TelviRoCannotApplyXSLTException(LogMessages.TRANSFORM_ERROR.toString(), e);
        }
        catch (IOException e)
        {
            throw new TelviRoCannotApplyXSLTException(LogMessages.CONFIGURATION_ACCESS_ERROR.toString(), e);
        }

        return writer.toString();

    }

    public ApplicationContext getContext(String in)
    {
        StringReader reader = new StringReader(in);
        GenericApplicationContext ctx = new GenericApplicationContext();
        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
        InputSource inSource = new InputSource(reader);
        // With validation off, the definitions are parsed without DTD or XSD checks.
        xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        xmlReader.loadBeanDefinitions(inSource);

        // Refresh instantiates the singleton beans, so bean creation failures surface here as
        // Spring BeansException subclasses.
        ctx.refresh();

        // The context is returned still open, and the caller owns its beans and resources.
        return ctx;
    }

}
