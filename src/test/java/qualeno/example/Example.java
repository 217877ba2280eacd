/*
 * Builds a Hibernate session factory over the three example entities on H2 and seeds it with fixed
 * rows. It then runs one criteria twice, printing the HQL and each customer's purchase totals. The
 * tests reuse open for their database and totals to compare fetched collections, so changing the
 * seeded rows changes their expected results.
 */
package qualeno.example;

import qualeno.FetchProfile;
import qualeno.ObjectGraphLoadingMode;
import qualeno.Order;
import qualeno.QualeNo;
import qualeno.expression.BindParam;
import qualeno.expression.Restrictions;
import qualeno.transformers.IdentityResultTransformer;

import java.util.List;
import java.util.TreeSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * A caller of the library: maps three entities on in-memory H2, stores a few rows, then builds and
 * runs one criteria in CONSTRAINED and in FULL mode.
 */
public class Example {

    public static void main(final String[] args) {
        // Database name example keeps this run apart from the tests' database named test.
        final SessionFactory sessionFactory = open("example");
        final QualeNo qualeNo = QualeNo.create(Customer.class, "c")
                .createAlias("c.purchases", "p")
                .setFetchProfile("p", FetchProfile.EAGER)
                .add(Restrictions.gt("p.total", new BindParam.IntegerBind("minTotal", 20)))
                .addOrdering("c.name", Order.ASCENDING)
                .setResultTransformer(IdentityResultTransformer.INSTANCE);
        print(sessionFactory, qualeNo);
        print(sessionFactory, qualeNo.setObjectGraphLoadingMode(ObjectGraphLoadingMode.FULL));
        sessionFactory.close();
    }

    private static void print(final SessionFactory sessionFactory, final QualeNo qualeNo) {
        System.out.println(qualeNo.buildHQLQueryString());
        final Session session = sessionFactory.openSession();
        for (final Customer customer : (List<Customer>) qualeNo.list(session)) {
            // Collections are read before the session closes, so a lazily loaded one could still
            // load here, unlike in the test helper that closes first.
            System.out.println("  " + customer.name + " purchases " + totals(customer));
        }
        session.close();
    }

    /**
     * TreeSet sorts the totals and drops equal ones, e.g. ann gives [10, 30] and cid an empty set.
     */
    public static TreeSet<Integer> totals(final Customer customer) {
        final TreeSet<Integer> totals = new TreeSet<Integer>();
        for (final Purchase purchase : customer.purchases) {
            totals.add(purchase.total);
        }
        return totals;
    }

    /**
     * Builds a session factory on a new in-memory H2 database of that name and stores: ann with
     * purchases of 10 (apple, bread) and 30 (beer), bob with one of 5 (cake), cid with none.
     */
    public static SessionFactory open(final String databaseName) {
        final Configuration configuration = new Configuration()
                .addAnnotatedClass(Customer.class)
                .addAnnotatedClass(Purchase.class)
                .addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create");
        final SessionFactory sessionFactory = configuration.buildSessionFactory(
                new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
        final Session session = sessionFactory.openSession();
        session.beginTransaction();
        // Ids are set by hand because the @Id fields declare no generator, and the tests depend on
        // these values, e.g. ordering by c.id.
        final Customer ann = customer(session, 1L, "ann");
        final Customer bob = customer(session, 2L, "bob");
        customer(session, 3L, "cid");
        final Purchase annSmall = purchase(session, 10L, ann, 10);
        final Purchase annLarge = purchase(session, 11L, ann, 30);
        final Purchase bobSmall = purchase(session, 12L, bob, 5);
        item(session, 100L, annSmall, "apple");
        item(session, 101L, annSmall, "bread");
        item(session, 102L, annLarge, "beer");
        item(session, 103L, bobSmall, "cake");
        // Committing makes the rows visible to the sessions that later queries open.
        session.getTransaction().commit();
        session.close();
        return sessionFactory;
    }

    private static Customer customer(final Session session, final Long id, final String name) {
        final Customer customer = new Customer();
        customer.id = id;
        customer.name = name;
        session.save(customer);
        return customer;
    }

    private static Purchase purchase(final Session session, final Long id, final Customer customer,
            final int total) {
        final Purchase purchase = new Purchase();
        purchase.id = id;
        purchase.customer = customer;
        purchase.total = total;
        session.save(purchase);
        return purchase;
    }

    private static void item(final Session session, final Long id, final Purchase purchase,
            final String label) {
        final Item item = new Item();
        item.id = id;
        item.purchase = purchase;
        item.label = label;
        session.save(item);
    }
}
