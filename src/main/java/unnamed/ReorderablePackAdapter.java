/*
 * Purchases-list adapter that allows dragging packs only within a run of pack items sharing the
 * same key. After an accepted move, it renumbers localOrder across the whole run of consecutive
 * pack items around the move. It saves each changed order to the local asset package, finding that
 * package through the store or the asset repository.
 */
package unnamed;

import android.util.Log;
import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

/**
 * Special case for user's purchased pack adapter
 */
public final class ReorderablePackAdapter extends ReorderableAdapter<ListItem> {
    public ReorderablePackAdapter(AdapterDelegate<ListItem> delegate, List<ListItem> items, DragStartListener dragStartListener) {
        super(delegate, items, dragStartListener);
    }

    public final void removeByPackId(int packId) {
        for (ListItem currentItem : items) {
            if (!(currentItem instanceof PackItem)) {
                continue;
            }

            PackItem item = (PackItem) currentItem;
            if (item.packageId != packId) {
                continue;
            }

            int removeIndex = -1;
            if (items != null) {
                removeIndex = items.indexOf(item);
                // Adapter positions include the header row, so the list index is shifted by one
                // when a header exists.
                if ((removeIndex >= 0) && headerView != null) {
                    removeIndex ++;
                }
            }
            items.remove(item);
            notifyItemRemoved(removeIndex);
            // Stops after the first match; removing more while the for-each iterator continues
            // would break iteration.
            break;
        }
    }

    @Override
    public final boolean onItemMove(int fromPosition, int toPosition) {
        boolean moved = false;

        // Moves are accepted only between two pack items with the same key; anything else returns
        // false and changes nothing.
        if (getItem(fromPosition) instanceof PackItem && getItem(toPosition) instanceof PackItem) {
            PackItem fromItem = (PackItem) getItem(fromPosition);
            PackItem toItem = (PackItem) getItem(toPosition);

            if (fromItem.key.equals(toItem.key)) {
                moved = super.onItemMove(fromPosition, toPosition);
            } else {
                return false;
            }
        } else {
            return false;
        }

        Crashlytics.log(Log.DEBUG, "reorder", "FROM "+fromPosition+" TO "+toPosition);

        StoreManager store = StoreManager.getInstance();

        int bot;

        // Find the top of the section
        for (bot = fromPosition >= toPosition ? toPosition : fromPosition; bot >= 0; bot--) {
            ListItem item = getItem(bot);
            if (!(item instanceof PackItem)) {
                bot++;
                break;
            }
        }

        // If every item down to 0 is a pack, the loop ends at -1.
        if (bot < 0) {
            bot = 0;
        }

        // Update the order of all downloaded packs
        int packIndex = 0;
        // Renumbers from 0 up to the next non-pack item; only changed orders are saved.
        for (int i = bot; i < getItemCount(); i++) {
            if (!(getItem(i) instanceof PackItem)) {
                break;
            }
            DownloadedPackItem item = (DownloadedPackItem) getItem(i);
            if (item.localOrder != packIndex) {
                Crashlytics.log(Log.DEBUG, "reorder", item.name + ": set to " + packIndex);
                item.localOrder = packIndex;
                int packId = item.packageId;

                if (store.packages != null) {
                    PFPackage pfpack = store.getPackageById(packId);
                    if (pfpack != null) {
                        AssetPackage pack = pfpack.getLocalPackage();
                        if (pack == null) {
                            // Caches the found package on the store entry so later moves skip this
                            // lookup.
                            pack = AssetRepository.getInstance().findPackage(packId);
                            pfpack.setLocalPackage(pack);
                        }

                        if (pack != null) {
                            pack.setLocalOrder(packIndex);
                            pack.save();
                        }
                    }
                }
            } else {
                Crashlytics.log(Log.DEBUG, "reorder", item.name + ": already " + packIndex);
            }
            packIndex++;
        }
        return moved;
    }
}
