package com.dorrelio.admanager.provider;

/**
 * Serves the sequence's "rewarded" waterfalls; on close it tells whether the reward was granted.
 */
public abstract class RewardedProvider extends AdProvider {
}
