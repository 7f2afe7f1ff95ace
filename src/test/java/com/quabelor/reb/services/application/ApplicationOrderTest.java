package com.quabelor.reb.services.application;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 30 from the node's wiring: the applicationService bean orders an organization's applications
 * by list position (ORDER_NUM, the short order property).
 */
public class ApplicationOrderTest {

    @Test
    public void applicationsTakeTheirListPositions() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        db.update("INSERT INTO APPLICATION (APPLICATION_ID, ORG_ID, NAME, ORDER_NUM) VALUES (700001, 7, 'a', 5), (700002, 7, 'b', 5)");

        ((ApplicationService) beans.getBean("applicationService")).updateApplicationOrder(Arrays.asList(700002L, 700001L), 7);

        List<Integer> orders = db.queryForList("SELECT ORDER_NUM FROM APPLICATION WHERE ORG_ID = 7 ORDER BY APPLICATION_ID", Integer.class);
        assertEquals(Arrays.asList(1, 0), orders);
    }
}
