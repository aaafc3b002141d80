/*
 * Runs entity CRUD, batch inserts, mapper statements with ordering, paging and the uniqueness
 * validator through the base service of the started example app. Rows are told apart by a per-test
 * email or name prefix, since all the tests share one database.
 */
package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.obdeno.example.model.DemoUser;
import org.obdeno.taurus.common.validator.TaurusValidator;
import org.obdeno.taurus.plugin.Page;
import org.obdeno.taurus.service.BaseService;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.util.ParamMap;

/** Entity CRUD, mapper statements and paging through the example app's own configuration, on H2. */
public class DataTest {

    private BaseService service;

    @Before
    public void app() {
        ExampleApp.url();
        service = SystemManager.getBaseService();
    }

    /**
     * Query by example: only userName is set, so the match is on name alone; the raw getByExample
     * result is cast.
     */
    private DemoUser find(String userName) {
        DemoUser example = new DemoUser();
        example.setUserName(userName);
        return (DemoUser) service.getByExample(example);
    }

    /**
     * With name and age null, email is the only condition.
     */
    private List<DemoUser> byEmail(String email) {
        return service.listByExample(new DemoUser(null, null, email));
    }

    @Test
    public void entityCrud() {
        service.save(new DemoUser("crud-ann", 30, "crud@x"));
        DemoUser ann = find("crud-ann");
        assertEquals(Integer.valueOf(30), ann.getAge());
        assertEquals("crud-ann", service.get(DemoUser.class, ann.getId()).getUserName());

        ann.setAge(31);
        // update skips null fields, so the stored email survives; updateWithNullValue then writes
        // the null.
        ann.setEmail(null);
        service.update(ann);
        assertEquals("crud@x", find("crud-ann").getEmail());
        assertEquals(Integer.valueOf(31), find("crud-ann").getAge());
        service.updateWithNullValue(ann);
        assertNull(find("crud-ann").getEmail());

        service.batchSave(Arrays.asList(new DemoUser("crud-bob", 1, "crud@x"), new DemoUser("crud-cid", 2, "crud@x")));
        assertEquals(2, service.countByExample(new DemoUser(null, null, "crud@x")));
        // Sets age 9 on both crud@x rows and returns 2; the null fields of the given object are
        // not written, since find by name still works afterwards.
        assertEquals(2, service.updateByField(DemoUser.class, "email", "crud@x", new DemoUser(null, 9, null)));
        assertEquals(Integer.valueOf(9), find("crud-cid").getAge());

        // get with several ids returns a list; here cid, saved after bob, is the second entry.
        List<DemoUser> both = service.get(DemoUser.class, find("crud-bob").getId(), find("crud-cid").getId());
        assertEquals("crud-cid", both.get(1).getUserName());

        // Deleting by entity, by id and by a list of ids leaves no crud@x rows, and get on a
        // removed id gives null.
        service.delete(find("crud-bob"));
        service.deleteById(DemoUser.class, find("crud-cid").getId());
        service.deleteByIds(DemoUser.class, Arrays.asList(ann.getId()));
        assertEquals(0, service.countByExample(new DemoUser(null, null, "crud@x")));
        assertNull(service.get(DemoUser.class, ann.getId()));
    }

    @Test
    public void batchInsertsWriteEveryRow() {
        List<DemoUser> users = new ArrayList<DemoUser>();
        for (int i = 0; i < 1203; i++) {
            users.add(new DemoUser("batch-" + i, i, "batch@x"));
        }
        // Each insert returns its row count: 2 and 1201 make up all 1203 rows, and an empty list
        // inserts 0.
        assertEquals(2, service.batchInsert(DemoUser.class, users.subList(0, 2)));
        assertEquals(1201, service.safeBatchInsert(DemoUser.class, users.subList(2, 1203)));
        assertEquals(1203, byEmail("batch@x").size());
        assertEquals(0, service.batchInsert(DemoUser.class, new ArrayList<DemoUser>()));
    }

    @Test
    public void aClassWithoutEntityIsRefused() {
        try {
            service.save("not an entity");
            fail();
        } catch (RuntimeException e) {
            // String.valueOf guards against a null message.
            assertTrue(String.valueOf(e.getMessage()).contains("is not an entity class"));
        }
    }

    @Test
    public void mapperStatementsWithOrders() {
        service.batchSave(Arrays.asList(new DemoUser("ord-a", 20, "ord@x"), new DemoUser("ord-b", 40, "ord@x"),
                new DemoUser("ord-c", 30, "ord@x")));
        ParamMap params = new ParamMap();
        params.put("email", "ord@x");
        // addOrder sorts the statement's rows by age descending, so ord-b (40) comes first and
        // ord-a (20) last.
        params.addOrder("age", "desc");
        // Untyped results are maps keyed by column name, so the key is user_name rather than
        // userName.
        List<Map> rows = service.listByParams("DemoUserMapper.listByEmail", params);
        assertEquals("ord-b", rows.get(0).get("user_name"));
        assertEquals("ord-a", rows.get(2).get("user_name"));

        List<DemoUser> users = service.listByParams(DemoUser.class, "DemoUserMapper.listByEmail", params);
        assertEquals(Integer.valueOf(40), users.get(0).getAge());
        // birthday updates all three ord@x rows; statsByEmail then reports the oldest as 41, which
        // is the former 40 plus one.
        assertEquals(3, service.execute("DemoUserMapper.birthday", params));
        ParamMap byEmail = new ParamMap();
        byEmail.put("email", "ord@x");
        Map stats = service.findOne("DemoUserMapper.statsByEmail", byEmail);
        assertEquals(41, ((Number) stats.get("oldest")).intValue());
    }

    @Test
    public void pagesHoldOnePageAndTheTotal() {
        for (int i = 1; i <= 5; i++) {
            service.save(new DemoUser("page-" + i, i, "page@x"));
        }
        ParamMap params = new ParamMap();
        params.put("email", "page@x");
        params.addOrder("age", "asc");
        // Page numbers start at 1: page 2 of size 2 over ages 1 to 5 holds rows 3 and 4, while the
        // total counts all 5.
        Page<DemoUser> page = service.findPage(DemoUser.class, new Page<DemoUser>(2, 2), params);
        assertEquals(5, page.getTotalCount());
        assertEquals(2, page.getResult().size());
        assertEquals("page-3", page.getResult().get(0).getUserName());

        // Page 3 of size 2 holds only the fifth row.
        Page<Map> last = service.findPageByParams(new Page<Map>(3, 2), "DemoUserMapper.listByEmail", params);
        assertEquals(5, last.getTotalCount());
        assertEquals(1, last.getResult().size());
        Page<DemoUser> typed = service.findPageByParams(DemoUser.class, new Page<DemoUser>(1, 2), "DemoUserMapper.listByEmail", params);
        assertEquals("page-2", typed.getResult().get(1).getUserName());
    }

    @Test
    public void validatorChecksUniquenessInTheDatabase() {
        service.save(new DemoUser("uniq-ann", 1, "uniq@x"));
        Long id = find("uniq-ann").getId();
        assertTrue(TaurusValidator.exsits(DemoUser.class, new String[] { "userName" }, new Object[] { "uniq-ann" }));
        assertFalse(TaurusValidator.exsits(DemoUser.class, new String[] { "userName" }, new Object[] { "uniq-nobody" }));
        // exsitsNotMe leaves out the row with the given id: with ann's own id nothing else
        // matches, but with id + 1 ann's row counts.
        assertFalse(TaurusValidator.exsitsNotMe(DemoUser.class, new String[] { "userName" }, new Object[] { "uniq-ann" }, id));
        assertTrue(TaurusValidator.exsitsNotMe(DemoUser.class, new String[] { "userName" }, new Object[] { "uniq-ann" }, id + 1));
    }
}
