/*
 * Collects bind parameters in the order added while expressions render their HQL, so QualeNo.list
 * can apply them to the query afterwards; callers get only a read-only view.
 */
package qualeno;

import com.google.common.collect.Lists;

import qualeno.expression.BindParam;

import java.util.Collections;
import java.util.List;

public class QualeNoBuildContext {

    private final List<BindParam> bindParams = Lists.newLinkedList();

    public void addBindParam(final BindParam bindParam) {
        if (bindParam == null) {
            throw new IllegalArgumentException();
        }
        bindParams.add(bindParam);
    }

    public List<BindParam> getBindParams() {
        return Collections.unmodifiableList(bindParams);
    }

}
