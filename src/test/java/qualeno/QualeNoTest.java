/*
 * Tests the QualeNo criteria builder against one in-memory database, which Example.open seeds once
 * per class. Some tests only compare the HQL string that buildHQLQueryString produces. The others
 * run the query through list, each in its own session, and use names to reduce the rows to
 * customer names. These cover duplicate removal, which collections get fetched in constrained and
 * full loading mode, copying, transform and argument checks.
 */
package qualeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import qualeno.example.Customer;
import qualeno.example.Example;
import qualeno.example.Item;
import qualeno.example.Purchase;
import qualeno.expression.BindParam;
import qualeno.expression.Operators;
import qualeno.expression.Restriction;
import qualeno.expression.Restrictions;
import qualeno.expression.Value;
import qualeno.transformers.IdentityResultTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QualeNoTest {

    /**
     * Shared by every test. No test writes rows, so the seeded data is the same whatever order the
     * tests run in.
     */
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDatabase() {
        // Creates the schema and stores ann, bob and cid with their purchases and items, as
        // Example.open documents.
        sessionFactory = Example.open("test");
    }

    @AfterClass
    public static void closeDatabase() {
        sessionFactory.close();
    }

    /**
     * Runs the criteria in a session of its own, closed before the rows are returned, so only what
     * the query fetched can be read from them.
     */
    private static List<Customer> list(final QualeNo qualeNo) {
        final Session session = sessionFactory.openSession();
        try {
            return qualeNo.list(session);
        } finally {
            // Closed in finally, so the session is released even when the query throws.
            session.close();
        }
    }

    private static List<String> names(final List<Customer> customers) {
        final List<String> names = new ArrayList<String>();
        for (final Customer customer : customers) {
            names.add(customer.name);
        }
        return names;
    }

    @Test
    public void buildsSelectWithJoinsFetchProfilesRestrictionsAndOrdering() {
        // The same instance is added twice, but the expected HQL shows it once, at its first
        // position. Likewise, the later p.total descending ordering replaces the earlier ascending
        // one while keeping its place before c.name. The EAGER profile on p turns its join into a
        // fetch join, and the friends alias, given no join type, becomes an inner join.
        final Restriction label = Restrictions.eq("i.label", "'beer'");
        final QualeNo qualeNo = QualeNo.create("Customer", "c")
                .createAlias("c.purchases", "p", JoinType.LEFT)
                .createAlias("p.items", "i", JoinType.RIGHT)
                .createAlias("c.friends", "f")
                .setFetchProfile("p", FetchProfile.EAGER)
                .add(label)
                .add(Restrictions.gt("p.total", "5"))
                .add(label)
                .addOrdering("p.total", Order.ASCENDING)
                .addOrdering("c.name", Order.ASCENDING)
                .addOrdering("p.total", Order.DESCENDING);
        assertEquals("select c from Customer c left join fetch c.purchases p right join p.items i"
                + " inner join c.friends f where i.label='beer' and p.total>5"
                + " order by p.total desc, c.name asc", qualeNo.buildHQLQueryString());
        // Creating from a class uses its simple name as the entity name.
        assertEquals("select c from Customer c", QualeNo.create(Customer.class, "c").buildHQLQueryString());
    }

    @Test
    public void rendersConditions() {
        final QualeNo qualeNo = QualeNo.create("Customer", "c")
                .add(Operators.and(
                        Operators.or(Restrictions.eq("a", "1"), Restrictions.ne(Value.of("a"), "2")),
                        Operators.and(Operators.not(Restrictions.ltOrEq("b", "3")), Operators.not("b>=4"))))
                .add(Restrictions.lt("c", "5"))
                .add(Restrictions.gtOrEq("d", "6"))
                .add(Restrictions.ltGt("e", new BindParam.LongBind("e", 7L)))
                .add(Restrictions.like("f", "'g%'"))
                .add(Restrictions.hqlRestriction("h is null"));
        // Expected rendering: nested and/or are wrapped in parentheses, and not adds a leading
        // space and parentheses to both a restriction and a raw string. A bind parameter renders
        // as its named placeholder, and hqlRestriction text is inserted verbatim.
        assertEquals("select c from Customer c where ((a=1 or a!=2) and ( not (b<=3) and  not (b>=4)))"
                + " and c<5 and d>=6 and e<>:e and f like 'g%' and h is null", qualeNo.buildHQLQueryString());
    }

    @Test
    public void listBindsEveryParameter() {
        final QualeNo qualeNo = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "p")
                .add(Operators.or(
                        Restrictions.eq("c.name", new BindParam.StringBind("name", "bob")),
                        Restrictions.gt("p.total", new BindParam.IntegerBind("total", 20))))
                .addOrdering("c.name", Order.ASCENDING);
        // Inner join over purchases: ann's purchase of 30 passes total>20 and her 10 fails both
        // tests. Bob's purchase of 5 passes by name, and cid has no purchases, so the result is
        // one row each for ann and bob.
        assertEquals(Arrays.asList("ann", "bob"), names(list(qualeNo)));
    }

    @Test
    public void identityResultTransformerDropsDuplicateRows() {
        final QualeNo qualeNo = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "p")
                .addOrdering("c.name", Order.ASCENDING);
        // Ann appears twice because the inner join yields one row per purchase (10 and 30), and
        // cid is absent with no purchases.
        assertEquals(Arrays.asList("ann", "ann", "bob"), names(list(qualeNo)));
        qualeNo.setResultTransformer(IdentityResultTransformer.INSTANCE);
        // The transformer removes the second ann and keeps the name order.
        assertEquals(Arrays.asList("ann", "bob"), names(list(qualeNo)));
    }

    @Test
    public void fullModeFetchesWhatTheRestrictionsDoNotMatch() {
        final QualeNo qualeNo = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "p")
                .setFetchProfile("p", FetchProfile.EAGER)
                .add(Restrictions.gt("p.total", new BindParam.IntegerBind("minTotal", 20)))
                .setResultTransformer(IdentityResultTransformer.INSTANCE);
        final List<Customer> constrained = list(qualeNo);
        // With the restriction applied to the fetch join, only ann's purchase of 30 qualifies, so
        // her fetched collection holds just that one.
        assertEquals(Arrays.asList("ann"), names(constrained));
        assertEquals(new TreeSet<Integer>(Arrays.asList(30)), Example.totals(constrained.get(0)));
        final List<Customer> full = list(qualeNo.setObjectGraphLoadingMode(ObjectGraphLoadingMode.FULL));
        assertEquals(Arrays.asList("ann"), names(full));
        // Full mode returns the same roots, but her purchases collection is loaded whole: 10 and
        // 30.
        assertEquals(new TreeSet<Integer>(Arrays.asList(10, 30)), Example.totals(full.get(0)));
    }

    @Test
    public void fullModeRunsAJoinChainInItsOrder() {
        final QualeNo qualeNo = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "a")
                .createAlias("a.items", "b")
                .setFetchProfile("a", FetchProfile.EAGER)
                .setFetchProfile("b", FetchProfile.EAGER)
                .add(Restrictions.like("b.label", "'be%'"))
                .setResultTransformer(IdentityResultTransformer.INSTANCE)
                .setObjectGraphLoadingMode(ObjectGraphLoadingMode.FULL);
        final List<Customer> customers = list(qualeNo);
        // Only beer matches 'be%' (bread starts with br), and it belongs to ann's purchase of 30.
        // So ann is the only root returned.
        assertEquals(Arrays.asList("ann"), names(customers));
        final TreeSet<String> labels = new TreeSet<String>();
        for (final Purchase purchase : customers.get(0).purchases) {
            for (final Item item : purchase.items) {
                labels.add(item.label);
            }
        }
        // Full mode still loads every purchase and every item along the chain, so apple and bread
        // from her purchase of 10 appear too.
        assertEquals(new TreeSet<String>(Arrays.asList("apple", "beer", "bread")), labels);
    }

    @Test
    public void copyIsIndependentOfItsOriginal() {
        final QualeNo original = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "p")
                .add(Restrictions.gt("p.total", "1"))
                .addOrdering("c.name", Order.ASCENDING)
                .setResultTransformer(IdentityResultTransformer.INSTANCE);
        final String hql = original.buildHQLQueryString();
        final QualeNo copy = original.copy();
        assertEquals(hql, copy.buildHQLQueryString());
        // Inner join with total>1 matches ann twice and bob once, and the transformer reduces that
        // to ann and bob.
        assertEquals(Arrays.asList("ann", "bob"), names(list(copy)));
        copy.createAlias("p.items", "i").add(Restrictions.eq("i.label", "'cake'"))
                .addOrdering("c.id", Order.DESCENDING);
        // Adding an alias, restriction and ordering to the copy leaves the original's query text
        // unchanged.
        assertEquals(hql, original.buildHQLQueryString());
        // Only bob's purchase contains cake.
        assertEquals(Arrays.asList("bob"), names(list(copy)));
    }

    @Test
    public void joinTypeFromCreateAliasWinsAndBarePathsJoinWithoutAlias() {
        final String expected = "select c from Customer c left join fetch c.purchases p";
        // The join type given to createAlias overrides the one given to setFetchProfile, whichever
        // call comes first.
        assertEquals(expected, QualeNo.create("Customer", "c")
                .setFetchProfile("p", FetchProfile.EAGER, JoinType.RIGHT)
                .createAlias("c.purchases", "p", JoinType.LEFT).buildHQLQueryString());
        assertEquals(expected, QualeNo.create("Customer", "c")
                .createAlias("c.purchases", "p", JoinType.LEFT)
                .setFetchProfile("p", FetchProfile.EAGER, JoinType.RIGHT).buildHQLQueryString());
        // A fetch profile set on a path rather than an alias produces a join with no alias.
        assertEquals("select c from Customer c left join fetch c.purchases", QualeNo.create("Customer", "c")
                .setFetchProfile("c.purchases", FetchProfile.EAGER, JoinType.LEFT).buildHQLQueryString());
    }

    @Test
    public void transformJoinsTwinsWithTheRealProfilesAndDemotesTheOriginals() {
        final QualeNo qualeNo = QualeNo.create("Customer", "c")
                .createAlias("c.purchases", "p", JoinType.LEFT)
                .setFetchProfile("p", FetchProfile.EAGER)
                .setFetchProfile("c.friends", FetchProfile.EAGER)
                .add(Restrictions.gt("p.total", "5"))
                .addOrdering("p.total", Order.DESCENDING);
        // transform adds a second root c_ that carries the fetch joins under names suffixed with
        // _. The original joins are kept as plain joins, so restrictions still filter through
        // them. The two roots are tied by c=c_, and each ordering is repeated for its twin alias.
        assertEquals("select c_ from Customer c_, Customer c  left join c.purchases p inner join c.friends"
                + " left join fetch c_.purchases p_ inner join fetch c_.friends where p.total>5 and c=c_"
                + " order by p.total desc, p_.total desc", qualeNo.transform().buildHQLQueryString());
    }

    @Test
    public void rejectsMissingArgumentsAndAnAliasReusedForAnotherPath() {
        assertThrows(IllegalArgumentException.class, () -> QualeNo.create((Class<?>) null, "c"));
        assertThrows(IllegalArgumentException.class, () -> QualeNo.create("Customer", null));
        final QualeNo qualeNo = QualeNo.create("Customer", "c").createAlias("c.purchases", "p");
        assertThrows(IllegalArgumentException.class, () -> qualeNo.createAlias("c.purchases", null));
        assertThrows(IllegalArgumentException.class, () -> qualeNo.setFetchProfile("p", null));
        assertThrows(IllegalArgumentException.class, () -> qualeNo.add((Restriction) null));
        assertThrows(IllegalArgumentException.class, () -> qualeNo.addOrdering("c.name", null));
        assertThrows(IllegalArgumentException.class, () -> qualeNo.setObjectGraphLoadingMode(null));
        // Reusing alias p for a different path is rejected, as is each null argument above.
        assertThrows(IllegalArgumentException.class, () -> qualeNo.createAlias("c.friends", "p"));
    }
}
