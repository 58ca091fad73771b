/*
 * Empty abstract base type that analytics event classes extend.
 */
package io.landaria.player.Helpers.Analytics.events;

public abstract class AnalyticsEvent {
}
