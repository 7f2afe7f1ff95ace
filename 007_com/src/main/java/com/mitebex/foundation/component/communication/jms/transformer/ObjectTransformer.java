package com.mitebex.foundation.component.communication.jms.transformer;

/**
 * Turns an input object into an output object, for example a JMS message into the object it
 * carries, or an object into the JMS text message that carries it.
 * 
 * @param <O> the type of the output object
 * @param <I> the type of the input object
 */
public interface ObjectTransformer<O, I> {

    /**
     * @param inputObject the object to transform
     * @return the transformed object; null means there is nothing to process
     * @throws Exception if the object cannot be transformed
     */
    O transform(I inputObject) throws Exception;
}
