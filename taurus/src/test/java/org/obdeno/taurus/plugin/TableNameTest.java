/*
 * Checks how SqlPluginHelper names entity tables. A TableNameProvider bean in the application
 * context can rename a class; when it returns null, the name from @Table is used, lower-cased.
 */
package org.obdeno.taurus.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.obdeno.taurus.aop.Entity;
import org.obdeno.taurus.aop.Table;
import org.obdeno.taurus.util.Const;
import org.springframework.context.support.GenericApplicationContext;

public class TableNameTest {

    @Entity
    @Table(name = "Orders")
    static class Order {
    }

    @Entity
    static class Archive {
    }

    @After
    public void forgetContext() {
        // Const.Application_context is static, so it is cleared after each test to keep this
        // context away from other tests.
        Const.Application_context = null;
    }

    @Test
    public void aTableNameProviderBeanRenamesTables() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("tableNames", new TableNameProvider() {
            @Override
            public String getName(Class<?> clazz) {
                return clazz == Archive.class ? "archive_2026" : null;
            }
        });
        context.refresh();
        // The helper reaches the provider bean through this static context.
        Const.Application_context = context;
        assertEquals("archive_2026", SqlPluginHelper.getTableName(Archive.class));
        assertEquals("orders", SqlPluginHelper.getTableName(Order.class));
    }
}
