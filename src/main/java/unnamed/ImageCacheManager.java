/*
 * Routes photo rendering to views through numbered slots. Each slot index has a PhotoProvider in
 * providers and a lazily created SlotStore in slots, and a store maps list positions to Slot
 * objects and view context ids back to positions. Views register through registerTarget, which
 * keeps a weak reference in targets and binds the view's context id to a position. renderSlot
 * later combines that position's Slot with the provider's photo and lets the Slot pass the work to
 * the LoaderController. Subclasses choose the store type through createSlotStore, and release must
 * be the last call because it drops the renderer, targets and slots.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ImageCacheManager {
    protected List<PhotoProvider> providers;
    public LoaderController renderer;
    protected SparseArray<SlotStore> slots;
    protected SparseArray<WeakReference<BitmapContext>> targets;
    protected SizeF config;
    protected ImageRequest viewSize;

    /**
     * The ints passed to addPosition and removePosition and returned by getPositions are view
     * context ids, as AbstractSlotStore.bind shows.
     */
    public interface Slot {
        List<Integer> getPositions();

        void addPosition(int contextId);

        boolean isEmpty();

        void render(LoaderController renderer, PhotoItem photo, int slotIndex, int position, ImageRequest viewSize);

        void removePosition(int contextId);
    }

    public interface SlotStore {
        void bind(int position, int contextId);

        void unbind(int contextId);

        Slot getSlot(int position);
    }

    protected abstract SlotStore createSlotStore();

    public abstract static class AbstractSlotStore implements SlotStore {
        protected SparseArray<Slot> slotsByPosition = new SparseArray<>();
        // contextId -> position + 1, so that 0 means "not bound"
        protected SparseIntArray slotIndexes = new SparseIntArray();
        protected ImageCacheManager manager;

        public AbstractSlotStore(ImageCacheManager manager) {
            this.manager = manager;
        }

        protected abstract Slot createSlot();

        /**
         * A context rebound to a new position is not removed from its old slot here. getSlot drops
         * it from the old slot later, once the mapping points elsewhere.
         */
        @Override
        public final void bind(int position, int contextId) {
            slotIndexes.put(contextId, position + 1);
            Slot slot = getSlot(position);
            if (slot == null) {
                slot = createSlot();
            }
            slot.addPosition(contextId);
            slotsByPosition.put(position, slot);
        }

        @Override
        public final void unbind(int contextId) {
            // An unknown context reads as 0, which gives -1, so unbinding twice or unbinding a
            // context that was never bound does nothing.
            int position = slotIndexes.get(contextId) - 1;
            if (position >= 0) {
                slotIndexes.delete(contextId);
                Slot slot = getSlot(position);
                if (slot != null) {
                    slot.removePosition(contextId);
                    // Empty slots are removed, so a later bind at that position creates a new one.
                    if (slot.isEmpty()) {
                        slotsByPosition.remove(position);
                    }
                }
            }
        }

        /**
         * Drops context ids whose recorded position is no longer this one. For example, a context
         * bound to 3 and then to 5 is stored as 6, so when slot 3 is read, 6 - 1 != 3 and the id
         * is removed. This only has an effect if getPositions returns the slot's own list.
         */
        @Override
        public Slot getSlot(int position) {
            Slot slot = slotsByPosition.get(position);
            if (slot != null) {
                Iterator<Integer> iterator = slot.getPositions().iterator();
                while (iterator.hasNext()) {
                    int pos = iterator.next().intValue();
                    if (slotIndexes == null || (slotIndexes.get(pos) - 1 != position)) {
                        iterator.remove();
                    }
                }
            }
            return slot;
        }
    }

    public ImageCacheManager(SizeF config) {
        this.config = config;
        this.slots = new SparseArray<>();
        this.viewSize = new ImageRequest((int) config.width, (int) config.height);
        this.providers = new ArrayList<>();
        this.targets = new SparseArray<>();
    }

    public final SparseArray<WeakReference<BitmapContext>> getTargets() {
        return this.targets;
    }

    public final void renderSlot(int slotIndex, int position) {
        renderSlotWithSize(slotIndex, position, this.viewSize);
    }

    /**
     * providers is indexed directly, so the provider entry for slotIndex must already exist
     * through setProvider or expandSlots. Nothing is rendered if no view was bound at the position
     * or the provider returns null.
     */
    public final void renderSlotWithSize(int slotIndex, int position, ImageRequest size) {
        SlotStore store = slots.get(slotIndex);
        if (store != null) {
            Slot slot = store.getSlot(position);
            PhotoItem item = providers.get(slotIndex).getPhoto(position);
            if (slot != null && item != null) {
                slot.render(renderer, item, slotIndex, position, size);
            }
        }
    }

    public final void setPhotos(int slotIndex, List<PhotoItem> photos) {
        renderer.loadBatch(slotIndex, photos, viewSize);
    }

    public final void attachTarget(int slotIndex, int position, BitmapContext context) {
        registerTarget(slotIndex, position, context);
    }

    public final void registerTarget(int slotIndex, int position, BitmapContext context) {
        // Only the first reference for a context id is stored. A later registration under the same
        // id keeps the earlier reference.
        if (targets.get(context.getContextId()) == null) {
            targets.put(context.getContextId(), new WeakReference<>(context));
        }
        SlotStore store = slots.get(slotIndex);
        if (store == null) {
            store = createSlotStore();
            slots.put(slotIndex, store);
        }
        store.bind(position, context.getContextId());
    }

    /**
     * The view's current image task is detached even when no store exists for the slot.
     */
    public final void detachTarget(int slotIndex, BitmapContext context) {
        SlotStore store = slots.get(slotIndex);
        if (store != null) {
            store.unbind(context.getContextId());
        }
        context.detachTask(context.getImageTask());
    }

    /**
     * Pads the list with nulls so slotIndex is valid. For example, with one provider and slotIndex
     * 3, indices 1 to 3 are added and the provider is placed at 3.
     */
    public final void setProvider(int slotIndex, PhotoProvider provider) {
        if (slotIndex >= providers.size()) {
            for (int i = providers.size(); i <= slotIndex; i++) {
                providers.add(null);
            }
        }
        providers.set(slotIndex, provider);
    }

    public final SizeF getConfig() {
        return this.config;
    }

    /**
     * The request is rebuilt from the new config, with the float width and height truncated to
     * ints.
     */
    public final void setConfig(SizeF config) {
        this.config = config;
        this.viewSize = new ImageRequest((int) config.width, (int) config.height);
    }

    public final void release() {
        renderer.clear();
        renderer = null;
        targets = null;
        slots = null;
    }

    /**
     * Appends count empty provider entries, and the renderer is asked to prefetch the same count.
     */
    public final void expandSlots(int count) {
        for (int i = 0; i < count; i++) {
            providers.add(null);
        }
        renderer.prefetch(count);
    }
}
