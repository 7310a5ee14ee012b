/*
 * Wraps a list of categories under data and finds the first one whose root key equals a given key,
 * skipping null entries and entries without a key. The search returns null for a null key, a null
 * or empty list, or no match.
 */
package rocks.castl.castl.model.api;

import java.util.List;

public class InviteCategories {

    private List<InviteCategory> data;

    public InviteCategory findCategoryByRootKey(InviteCategory.RootKey searchKey) {
        if (searchKey == null || data == null || data.size() == 0) {
            return null;
        }

        for (InviteCategory category : data) {
            if (category != null && category.getKey() != null && category.getKey().equals(searchKey)) {
                return category;
            }
        }

        return null;
    }

    public List<InviteCategory> getData() {
        return data;
    }

    public void setData(List<InviteCategory> data) {
        this.data = data;
    }

}
