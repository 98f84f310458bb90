/*
 * ImageCacheManager variant in which each slot holds a single view context id. ListSlotStore
 * creates ListSlots and reads slots straight from its map. A ListSlot renders by resolving its
 * context id through the manager's weak target map and asking the LoaderController to load the
 * photo into that view.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListCacheManager extends ImageCacheManager {
    @Override
    protected final SlotStore createSlotStore() {
        return new ListSlotStore(this);
    }

    public ListCacheManager(SizeF config) {
        super(config);
    }

    public static final class ListSlot implements ImageCacheManager.Slot {
        Integer position;
        ImageCacheManager manager;

        ListSlot(ImageCacheManager manager) {
            this.manager = manager;
        }

        /**
         * Keeps only the latest id, so binding a second view to the same position replaces the
         * first.
         */
        @Override
        public final void addPosition(int position) {
            this.position = position;
        }

        /**
         * Clears only when the id matches, so unbinding a view that has already been replaced
         * leaves the newer one in place.
         */
        @Override
        public final void removePosition(int position) {
            if (this.position != null && this.position == position) {
                this.position = null;
            }
        }

        /**
         * Skips loading when the view's weak reference has been cleared or the id was never
         * registered as a target.
         */
        @Override
        public final void render(LoaderController renderer, PhotoItem photo, int slotIndex, int position, ImageRequest viewSize) {
            BitmapContext target = null;
            WeakReference<BitmapContext> ref = manager.getTargets().get(this.position);
            if (ref != null) {
                target = ref.get();
            }
            if (target != null) {
                renderer.loadInto(photo, slotIndex, position, target, viewSize);
            }
        }

        @Override
        public final List<Integer> getPositions() {
            List<Integer> list = new ArrayList<>();
            list.add(this.position);
            return list;
        }

        @Override
        public final boolean isEmpty() {
            return this.position == null;
        }
    }

    public static final class ListSlotStore extends AbstractSlotStore {
        public ListSlotStore(ImageCacheManager manager) {
            super(manager);
        }

        @Override
        protected final Slot createSlot() {
            return new ListSlot(this.manager);
        }

        /**
         * Returns the stored slot directly, without the base class pruning step.
         */
        @Override
        public final Slot getSlot(int position) {
            return slotsByPosition.get(position);
        }
    }
}
