package com.fenronor.jedai.core.internal;

import android.content.Context;
import android.os.Handler;

import com.fenronor.jedai.core.reporter.ReportIDCreator;
import com.fenronor.jedai.core.service.TransitionBroadcastReceiver;

/**
 * The SDK's parts, made once and shared; the core itself is made on first use.
 */
public class CoreComponent {

    private final Context context;
    private final EventRegistry eventRegistry;
    private final CrashReporter crashReporter = new CrashReporter();
    private final PreferenceProvider preferenceProvider;
    private final ReportIDCreator reportIdCreator;
    private final ConfigController configController;
    private final ReportSettings reportSettings = new ReportSettings();
    private final HandlerHolder handlerHolder;
    private JedAICore core;
    private ActivityTransitionProcessor transitionProcessor;

    CoreComponent(Context context, Handler handler, EventRegistry eventRegistry,
            ConfigListenerRegistry configListenerRegistry) {
        this.context = context;
        this.eventRegistry = eventRegistry;
        this.handlerHolder = new HandlerHolder(handler);
        this.preferenceProvider = new PreferenceProvider(context);
        this.reportIdCreator = new ReportIDCreator(context, preferenceProvider, new DeviceProperties());
        this.configController = new ConfigController(configListenerRegistry);
    }

    public CrashReporter crashReporter() {
        return crashReporter;
    }

    public ReportIDCreator reportIdCreator() {
        return reportIdCreator;
    }

    public ConfigController configController() {
        return configController;
    }

    public ReportSettings reportSettings() {
        return reportSettings;
    }

    public HandlerHolder handlerHolder() {
        return handlerHolder;
    }

    public synchronized JedAICore core() {
        if (core == null) {
            core = new JedAICore(context, handlerHolder.handler, eventRegistry, configController,
                    reportIdCreator, reportSettings, preferenceProvider);
        }
        return core;
    }

    public void handleTransitionReceiver(TransitionBroadcastReceiver receiver) {
        synchronized (this) {
            if (transitionProcessor == null) {
                transitionProcessor = new ActivityTransitionProcessor(handlerHolder, core());
            }
        }
        receiver.transitionHandler = transitionProcessor;
    }
}
