/*
 * Purchase entity with an int total, its owning customer, and an items set mapped by
 * Item.purchase.
 */
package qualeno.example;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class Purchase {

    @Id
    public Long id;

    public int total;

    @ManyToOne
    public Customer customer;

    @OneToMany(mappedBy = "purchase")
    public Set<Item> items = new HashSet<Item>();
}
