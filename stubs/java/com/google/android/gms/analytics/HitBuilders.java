// Stand-in for Google Analytics for Android's HitBuilders (Play Services): builders for the hit
// parameter maps that Tracker.send takes, using the Measurement Protocol keys ("&t", "&ec", ...).
package com.google.android.gms.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> params = new HashMap<>();

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        protected final T set(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }

        /** Copies the utm_* parameters (and gclid) of a campaign URL or query string into the hit. */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            if (url == null) {
                return this;
            }
            String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : url;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = pair.substring(0, eq);
                String value;
                try {
                    value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    value = pair.substring(eq + 1);
                }
                // Only these six keys are copied in this stub, so other campaign keys such as
                // utm_id (which the real builder maps to "&ci") and dclid are dropped from the
                // hit.
                switch (key) {
                    case "utm_source": set("&cs", value); break;
                    case "utm_medium": set("&cm", value); break;
                    case "utm_campaign": set("&cn", value); break;
                    case "utm_term": set("&ck", value); break;
                    case "utm_content": set("&cc", value); break;
                    case "gclid": set("&gclid", value); break;
                    default: break;
                }
            }
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
