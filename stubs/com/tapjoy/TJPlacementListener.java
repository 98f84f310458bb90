package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacementListener: results of a {@link TJPlacement},
 * called on the main thread.
 */
public interface TJPlacementListener {

    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);

    void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

    void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
}
