/*
 * Concrete analytics event for screens that adds no fields or behaviour.
 */
package io.landaria.player.Helpers.Analytics.events;

public class ScreenEvent extends AnalyticsEvent {
}
