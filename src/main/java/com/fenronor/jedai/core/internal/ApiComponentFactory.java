package com.fenronor.jedai.core.internal;

import android.content.Context;
import android.os.Handler;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;

/**
 * Fills the API wrapper's injected fields from the {@link CoreComponent}.
 */
public final class ApiComponentFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private Handler handler;
        private CoreComponent coreComponent;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder coreComponent(CoreComponent coreComponent) {
            this.coreComponent = coreComponent;
            return this;
        }

        public ApiComponent build() {
            return new ApiComponent(coreComponent);
        }
    }

    public static final class ApiComponent {
        private final CoreComponent core;

        ApiComponent(CoreComponent core) {
            this.core = core;
        }

        public void inject(JedAIApiWrapperThreadSafe wrapper) {
            wrapper.configModule = core.configController();
            wrapper.reportState = core.reportSettings();
            wrapper.coreLazy = core::core;
            wrapper.handlerHolder = core.handlerHolder();
        }
    }
}
