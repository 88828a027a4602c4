package com.fenronor.jedai.core.internal;

import android.content.Context;
import android.os.Handler;

/**
 * Builds the {@link CoreComponent} from what the API wrapper hands in.
 */
public final class CoreComponentFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private Handler handler;
        private EventRegistry eventRegistry;
        private ConfigListenerRegistry configListenerRegistry;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder eventRegistry(EventRegistry eventRegistry) {
            this.eventRegistry = eventRegistry;
            return this;
        }

        public Builder configListenerRegistry(ConfigListenerRegistry configListenerRegistry) {
            this.configListenerRegistry = configListenerRegistry;
            return this;
        }

        public CoreComponent build() {
            return new CoreComponent(context, handler, eventRegistry, configListenerRegistry);
        }
    }
}
