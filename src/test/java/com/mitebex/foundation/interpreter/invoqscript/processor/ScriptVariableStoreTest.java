/*
 * Saves a ScriptVariable through the Hibernate sessionFactory in one TransactionTemplate call and
 * loads it by the returned id in a second, separate transaction, then compares the value.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import java.io.Serializable;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A script variable the interpreter keeps is stored through the node's session factory as the XML of its
 * values and read back in a later transaction.
 */
public class ScriptVariableStoreTest {

    @Test
    public void storedVariableIsReadBack() throws Exception {
        // Starts the node context before NodeBeanFactory is asked for beans.
        NodeWiring.context();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        SessionFactory sessions = (SessionFactory) beans.getBean("sessionFactory");
        TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));

        // save returns the generated identifier, which is the only thing carried into the second
        // transaction.
        Serializable id = tx.execute(status -> sessions.getCurrentSession().save(new ScriptVariable("answer", "yes")));
        ScriptVariable read = tx.execute(status -> (ScriptVariable) sessions.getCurrentSession().get(ScriptVariable.class, id));
        // The value written as yes must come back unchanged from the stored record.
        assertEquals("yes", read.getValue());
    }
}
