package qualeno.transformers;

import java.util.List;

/**
 * Callers must use the returned list, since implementations may build a new one.
 */
public interface ResultTransformer {

    /**
     * Transform result <code>list</code> if needed
     * @param initialResult initial result <code>List</code>
     * @return new <code>List</code> or initial <code>List</code> modified
     */
    List transform(List initialResult);

}
