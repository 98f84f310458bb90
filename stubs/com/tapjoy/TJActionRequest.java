package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's com.tapjoy.TJActionRequest: a purchase or reward request that
 * placement content makes. This stand-in's placements show no content, so none is ever made.
 */
public interface TJActionRequest {
}
