/*
 * Stand-in for the host platform's ORM. There is no entity metadata here, so every entity query
 * fails and callers take their SQL fallback.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("no metadata for entity " + entityName);
    }
}
