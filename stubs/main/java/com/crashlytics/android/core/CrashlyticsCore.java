// Stand-in for Crashlytics' CrashlyticsCore: only keeps whether it is disabled.
package com.crashlytics.android.core;

/**
 * Unlike the SDK class, not a Kit; it only keeps the flag.
 */
public class CrashlyticsCore {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore(disabled=" + disabled + ")";
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
