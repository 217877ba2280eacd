/*
 * Item entity with an assigned id, a label and its owning purchase.
 */
package qualeno.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Item {

    @Id
    public Long id;

    public String label;

    @ManyToOne
    public Purchase purchase;
}
