/*
 * Customer entity with an assigned id; purchases is the inverse side mapped by Purchase.customer.
 */
package qualeno.example;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Customer {

    @Id
    public Long id;

    public String name;

    @OneToMany(mappedBy = "customer")
    public Set<Purchase> purchases = new HashSet<Purchase>();
}
