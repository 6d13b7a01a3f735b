/*
 * Empty class with no fields or methods, holding no state.
 */
package tv.vhx.api.analytics.models;

public class AnalyticsPlatformEvent_$$ExternalSynthetic0 {
}
