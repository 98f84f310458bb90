/*
 * Narrows or reorders package lists: by type string, by beta, downloaded or purchased state, and
 * into the order given by a list of package ids.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PackageFilter {
    /**
     * Keeps input order and returns a new list; a package matches when its type equals the
     * category exactly.
     */
    public static List<PFPackage> filterByType(List<PFPackage> packages, String category) {
        List<PFPackage> ret = new ArrayList<>();
        Iterator<PFPackage> i = packages.iterator();

        while (i.hasNext()) {
            PFPackage pfp = i.next();

            if (pfp.getType().equals(category)) {
                ret.add(pfp);
            }
        }
        return ret;
    }

    public static List<PFPackage> filterByState(List<PFPackage> packages, AssetFilter filter) {
        // For any filter value other than the three below, the input list itself is returned, not
        // a copy.
        List<PFPackage> ret = packages;

        switch (filter) {
            case BETA:
                ret = new ArrayList<>();
                Iterator<PFPackage> iterator = packages.iterator();

                while (iterator.hasNext()) {
                    PFPackage pfp = iterator.next();

                    if (pfp.isInBeta()) {
                        ret.add(pfp);
                    }
                }
                break;

            case DOWNLOADED:
                ret = new ArrayList<>();
                iterator = packages.iterator();

                while (iterator.hasNext()) {
                    PFPackage pfp = iterator.next();

                    if (pfp.isDownloaded()) {
                        ret.add(pfp);
                    }
                }
                break;

            case PURCHASED:
                ret = new ArrayList<>();
                iterator = packages.iterator();

                while (iterator.hasNext()) {
                    PFPackage pfp = iterator.next();

                    if (pfp.isPurchased()) {
                        ret.add(pfp);
                    }
                }
                break;
        }
        return ret;
    }

    public static List<PFPackage> filterByIds(List<PFPackage> listToSort,
            List<Integer> packagesSortedIds) {
        // Reorders only when ids are given and their count equals the list's size; otherwise the
        // input list is returned as is.
        List<PFPackage> ret = listToSort;

        if (!ListUtils.isEmpty(packagesSortedIds) && packagesSortedIds.size() == listToSort.size()) {
            ret = new ArrayList<>();
            int[] indices = new int[packagesSortedIds.size()];

            // Each id takes the first package with that id. For packages [A with id 7, B with id
            // 3] and ids [3, 7], indices become [1, 0] and the result is [B, A].
            for (int i = 0; i < packagesSortedIds.size(); i++) {
                Integer integer = packagesSortedIds.get(i);

                int index = -1;
                // A linear search per id, so the work grows with the product of both list sizes.
                for (int j = 0; j < listToSort.size(); j++) {
                    if (listToSort.get(j).getPackageId() == integer) {
                        index = j;
                        break;
                    }
                }
                indices[i] = index;
            }

            for (int i = 0; i < packagesSortedIds.size(); i++) {
                int index = indices[i];
                ret.add(listToSort.get(index));
            }
        }
        return ret;
    }
}
