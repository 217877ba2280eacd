/*
 * Returns a new list with repeated elements removed, keeping the order in which each element first
 * appears.
 */
package qualeno.transformers;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

/**
 * Removes duplicates
 */
public class IdentityResultTransformer implements ResultTransformer {

    public static final IdentityResultTransformer INSTANCE = new IdentityResultTransformer();

    @Override
    public List transform(List initialResult) {

        // The linked set keeps the first occurrence, so [a, b, a, c] becomes [a, b, c].
        return Lists.newArrayList(Sets.newLinkedHashSet(initialResult));
    }

}
