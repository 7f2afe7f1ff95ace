/*
 * Identity transformer: hands each input back unchanged, with input and output typed alike.
 */
package com.mitebex.foundation.component.communication.jms.transformer;

public class PassThroughTransformer<T> implements ObjectTransformer<T, T> {

    @Override
    public T transform(T inputObject) {
        // The same reference is returned, so null comes back as null.
        return inputObject;
    }

}
