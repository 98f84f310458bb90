/*
 * Chooses, once at class load, how views get outlines: from API 21 a view's outline follows its
 * bounds, and below that nothing happens. It also holds a factory that builds a new
 * AnimatorWrapper on each call, using the SDK 12 implementation from HONEYCOMB_MR1 and the base
 * one below that.
 */
package unnamed;

import android.view.View;
import android.view.ViewOutlineProvider;

public final class ViewOutlineHelper {
    private static OutlineStrategy strategy;
    static final AnimatorWrapper.Factory strategyFactory;

    static {
        // ViewOutlineProvider exists only from API 21, so older devices must never reach the class
        // that uses it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            strategy = new OutlineApi21((byte) 0);
        } else {
            strategy = new OutlineNoOp((byte) 0);
        }

        strategyFactory = new AnimatorWrapper.Factory() {
            @Override
            public final AnimatorWrapper create() {
                AnimatorWrapper strategy = new AnimatorWrapper(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ? new AnimatorWrapperImplSdk12() : new AnimatorWrapperImplBase());
                return strategy;
            }
        };
    }

    public static void applyOutline(final View v) {
        strategy.applyOutline(v);
    }

    public static AnimatorWrapper createStrategy() {
        return strategyFactory.create();
    }

    static final class OutlineApi21 implements OutlineStrategy {
        private OutlineApi21() {
        }

        OutlineApi21(final byte b) {
            this();
        }

        @Override
        public final void applyOutline(final View v) {
            v.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }

    }

    static final class OutlineNoOp implements OutlineStrategy {
        private OutlineNoOp() {
        }

        OutlineNoOp(final byte b) {
            this();
        }

        @Override
        public final void applyOutline(final View v) {
        }

    }

    interface OutlineStrategy {
        void applyOutline(final View p0);
    }
}
