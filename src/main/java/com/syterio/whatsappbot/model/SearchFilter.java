/*
 * Serializable filter record whose String fields all start non-null, so the case-insensitive
 * comparison in isDuplicateOf can run on a freshly built instance.
 */
package com.syterio.whatsappbot.model;

import java.io.Serializable;

public final class SearchFilter implements Serializable {

    public long rowId;
    public String keyword = "";
    public String label = "";
    public String matchMode = "exact";
    public String scope = "both";
    public boolean enabled = true;

    /**
     * Two filters with the same rowId are treated as the same row, not duplicates; otherwise all
     * four text fields must match ignoring case, and enabled is not compared.
     */
    public final boolean isDuplicateOf(SearchFilter other) {
        if (other.rowId == rowId) {
            return false;
        } else {
            return other.keyword.toLowerCase().compareTo(keyword.toLowerCase())==0 &&
                    other.label.toLowerCase().compareTo(label.toLowerCase())==0 &&
                    other.matchMode.toLowerCase().compareTo(matchMode.toLowerCase())==0 &&
                    other.scope.toLowerCase().compareTo(scope.toLowerCase())==0;
        }
    }

}
