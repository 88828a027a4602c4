package com.fenronor.jedai.core.api;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenronor.jedai.common.DevTools;
import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIApi;
import com.fenronor.jedai.common.JedAIEventListener;
import com.fenronor.jedai.common.JedAILogLevel;
import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.stats.Stats;
import com.fenronor.jedai.common.trip.ClusteredTrip;
import com.fenronor.jedai.common.trip.TripModel;
import com.fenronor.jedai.core.config.ConfigListener;
import com.fenronor.jedai.core.config.JedAISDKConfig;
import com.fenronor.jedai.core.crashreporting.CrashReportFactory;
import com.fenronor.jedai.core.internal.ApiComponentFactory;
import com.fenronor.jedai.core.internal.CharCipher;
import com.fenronor.jedai.core.internal.ConfigController;
import com.fenronor.jedai.core.internal.ConfigListenerRegistry;
import com.fenronor.jedai.core.internal.CoreComponent;
import com.fenronor.jedai.core.internal.CoreComponentFactory;
import com.fenronor.jedai.core.internal.CrashReporter;
import com.fenronor.jedai.core.internal.EventRegistry;
import com.fenronor.jedai.core.internal.HandlerHolder;
import com.fenronor.jedai.core.internal.InternalFeatures;
import com.fenronor.jedai.core.internal.InternalSettings;
import com.fenronor.jedai.core.internal.JedAICore;
import com.fenronor.jedai.core.internal.PreferenceKeys;
import com.fenronor.jedai.core.internal.ReportSettings;
import com.fenronor.jedai.core.internal.TransitionTask;
import com.fenronor.jedai.core.logger.JedAILogger;
import com.fenronor.jedai.core.reporter.IScheduledReportsInventory;
import com.fenronor.jedai.core.reporter.ReportIDCreator;

import dagger.Lazy;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

public class JedAIApiWrapperThreadSafe implements JedAIApiInternal {

    CrashReporter crashReporter;
    @SuppressLint("StaticFieldLeak")
    static JedAIApiWrapperThreadSafe instance;

    private static final JedAILogger logger;

    private final CountDownLatch initLatch = new CountDownLatch(1);
    private final EventRegistry eventRegistry = new EventRegistry();
    private final ConfigListenerRegistry listenerRegistry = new ConfigListenerRegistry();
    public final Handler handler;
    private final HandlerThread workerThread = new HandlerThread(decodeString("").intern());

    @Inject
    public ConfigController configModule;

    @Inject
    public ReportSettings reportState;

    @Inject
    public HandlerHolder handlerHolder;

    public CoreComponent core;

    @Inject
    public Lazy<JedAICore> coreLazy;

    private static long xorKey;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String apiKey;
    private static String token;
    private static Notification notification;

    static {
        initXorKey();
        String loggerName = decodeString("").intern();
        logger = JedAILogger.getLogger(loggerName);
    }

    private JedAIApiWrapperThreadSafe(final Context context) {
        workerThread.start();
        Looper looper = TransitionTask.looper = workerThread.getLooper();
        handler = new Handler(looper);

        handler.post(new Runnable() {
            private static final int CHAR_OFFSET = 120;

            // Decodes an obfuscated string literal by shifting, rotating and optionally reversing its characters.
            private String decodeChars(String s, int rotation, boolean reverse, int length, int shift) {
                char[] source = s != null ? s.toCharArray() : null;
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (source[i] + shift);
                    chars[i] -= CHAR_OFFSET;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                char[] result;
                if (reverse) {
                    result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = chars[length - i - 1];
                    }
                } else {
                    result = chars;
                }
                return new String(result);
            }

            @Override
            public final void run() {
                try {
                    core = CoreComponentFactory.builder()
                        .context(context)
                        .handler(handler)
                        .eventRegistry(eventRegistry)
                        .configListenerRegistry(listenerRegistry)
                        .build();

                    crashReporter = core.crashReporter();
                    ApiComponentFactory.builder()
                        .context(context)
                        .handler(handler)
                        .coreComponent(core)
                        .build()
                        .inject(JedAIApiWrapperThreadSafe.this);
                    configModule.applyToken(token);

                    String reportId =
                        core.reportIdCreator().createReportId(decodeChars("", 2, true, 22, 224).intern());

                    InternalFeatures.init(context, reportId, apiKey);

                    ReportSettings state = reportState;
                    state.apiKey = apiKey;

                    ReportSettings.logger.info(ReportSettings.decode("", 0, "", '\u0000', "").intern(), state.apiKey);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }

                initLatch.countDown();
            }
        });

    }

    public static synchronized JedAIApiWrapperThreadSafe getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new JedAIApiWrapperThreadSafe(appContext);
        return instance;
    }

    @Override
    public void addConfigListener(final ConfigListener listener) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    listenerRegistry.listeners.add(listener);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }});
    }

    @Override
    public void addReportsInventory(@NonNull final IScheduledReportsInventory inventory) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().addReportsInventory(inventory);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void cancelReport(@NonNull final String reportId) {

        handler.post(new Runnable() {

            @Override
            public final void run() {
                try {
                    coreLazy.get().cancelReport(reportId);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void forceConfigUpdate() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().forceConfigUpdate();
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void forceReportSend() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().forceReportSend();
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public List<ClusteredTrip> getClusteredTrips(final long from, final long to, final int count) {

        return runAndGet(new ApiCall<List<ClusteredTrip>>() {
                @Override
                public final List<ClusteredTrip> get() {

                    return coreLazy.get().getClusteredTrips(from, to, count);
                }
            });

    }

    @Override
    public String getCountry() {

        return runAndGet(new ApiCall<String>() {
            @Override
            public final String get() {

                return coreLazy.get().getCountry();
            }
        });

    }

    @Override
    public JedAISDKConfig getCurrentConfig() {

        return runAndGet(new ApiCall<JedAISDKConfig>() {
            @Override
            public final JedAISDKConfig get() {

                return coreLazy.get().getCurrentConfig();
            }
        });

    }

    @Override
    public DevTools getDevTools() {

        return runAndGet(new ApiCall<DevTools>() {
            private DevTools getTools() {

                try {
                    return coreLazy.get().getDevTools();
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }

                    return null;
                }
            }

            @Override
            public final DevTools get() {
                return getTools();
            }
        });

    }

    @Override
    public SQLiteDatabase getJedAIDb() {

        return runAndGet(new ApiCall<SQLiteDatabase>() {
            @Override
            public final SQLiteDatabase get() {

                return coreLazy.get().getJedAIDb();
            }
        });

    }

    @Override
    public List<Poi> getPoiList() {

        return runAndGet(new ApiCall<List<Poi>>() {
            @Override
            public final List<Poi> get() {

                return coreLazy.get().getPoiList();
            }
        });

    }

    @Override
    public ReportIDCreator getReportIDCreator() {

        return runAndGet(new ApiCall<ReportIDCreator>() {
            @Override
            public final ReportIDCreator get() {

                return coreLazy.get().getReportIDCreator();
            }
        });

    }

    @Override
    public Stats getStats(@NonNull final Stats.Type type) {

        return runAndGet(new ApiCall<Stats>() {
            @Override
            public final Stats get() {

                return coreLazy.get().getStats(type);
            }
        });

    }

    @Override
    public List<TripModel> getTripsByRange(final long from, final long to) {

        return runAndGet(new ApiCall<List<TripModel>>() {
            @Override
            public final List<TripModel> get() {

                return coreLazy.get().getTripsByRange(from, to);
            }
        });

    }

    @Override
    public String getVersion() {

        return runAndGet(new ApiCall<String>() {
            @Override
            public final String get() {

                return coreLazy.get().getVersion();
            }
        });

    }

    @Override
    public boolean refreshPoiDB(final JedAIApi.Callback callback) {

        Boolean result = runAndGet(new ApiCall<Boolean>() {
            private static final char KEY_0 = '\u008d';
            private static final char KEY_1 = '\u3b98';
            private static final char KEY_2 = '\u6df5';
            private static final char KEY_3 = '\u6da9';

            // Decodes an obfuscated string literal two characters at a time; the first decoded char holds the length.
            private String decode(String s) {
                char[] chars = s != null ? s.toCharArray() : null;
                char[] decoded = new char[chars.length];
                char[] block = new char[2];
                for (int i = 0; i < chars.length; i += 2) {
                    block[0] = chars[i];
                    int next = i + 1;
                    block[1] = chars[next];
                    CharCipher.decryptBlock(block, KEY_0, KEY_1, KEY_2, KEY_3);
                    decoded[i] = block[0];
                    decoded[next] = block[1];
                }
                char length = decoded[0];
                return new String(decoded, 1, length);
            }

            @Override
            public final Boolean get() {

                boolean result = coreLazy.get().refreshPoiDB(callback);
                if (result) {
                    JedAILogger log = logger;
                    String message = decode("").intern();
                    Object[] args = new Object[0];
                    if (JedAILogLevel.INFO.ordinal() >= log.config.level.ordinal()) {
                        Log.println(Log.INFO, log.tag, String.format(Locale.ENGLISH, message, args));
                    }
                } else {
                    JedAILogger log = logger;
                    String message = decode("").intern();
                    Object[] args = new Object[0];
                    if (JedAILogLevel.INFO.ordinal() >= log.config.level.ordinal()) {
                        Log.println(Log.INFO, log.tag, String.format(Locale.ENGLISH, message, args));
                    }
                }
                return result;
            }
        });

        if (result != null) {
            if (result.booleanValue() == false) return false;
            return true;
        }
        return false;

    }

    @Override
    public void registerEvents(final JedAIEventListener listener, final EventConfig eventConfig) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    eventRegistry.listeners.put(listener, eventConfig);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void removeConfigListener(final ConfigListener listener) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    listenerRegistry.listeners.remove(listener);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }});
    }

    @Override
    public void scheduleReport(@NonNull final String reportId) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().scheduleReport(reportId);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }


    @Override
    public void setInVehicleLocationRate(final int locationRate, final boolean enabled) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    InternalSettings.getInstance().inVehicleLocationRate = locationRate;
                    InternalSettings.getInstance().inVehicleLocationEnabled = enabled;
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void setInternal(final Map<String, Object> settings) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    InternalSettings props = InternalSettings.getInstance();
                    Context context = appContext;

                    for (Map.Entry<String, Object> entry : settings.entrySet()) {
                        try {
                            if (InternalSettings.decode("").intern().equals(entry.getKey())) {
                                props.unlockCode = (Long) entry.getValue();
                            } else if (InternalSettings.decode("").intern().equals(entry.getKey())) {
                                props.featureEnabled = ((Integer) entry.getValue()).intValue() != 0;
                            } else if (InternalSettings.decode("").intern().equals(entry.getKey())) {
                                props.contextFeatureEnabled = ((Integer) entry.getValue()).intValue() != 0;
                            } else if (InternalSettings.decode("").intern().equals(entry.getKey())) {
                                props.extraFlag = ((Integer) entry.getValue()).intValue() != 0;
                                InternalSettings.logger.fine(InternalSettings.decode("").intern(), Boolean.valueOf(props.extraFlag));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Both flags only take effect together with the matching unlock code.
                    InternalFeatures.setFeatureEnabled(props.featureEnabled && props.unlockCode == 7469474534568041410L);
                    InternalFeatures.setContextFeatureEnabled(context, props.contextFeatureEnabled && props.unlockCode == 7469474534568041410L);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });

    }

    @Override
    public void start() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().start();
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().stop();
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterEvents(final JedAIEventListener listener) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    eventRegistry.listeners.remove(listener);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void updateActivityWithType(final long localDate, final int startTimestamp, final int count, final int activityType) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().updateActivityWithType(localDate, startTimestamp, count, activityType);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void updateAssociatedPoi(final long idToReplace, @Nullable final Poi replacementPoi, final boolean key) {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    coreLazy.get().updateAssociatedPoi(idToReplace, replacementPoi, key);
                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
            }
        });

    }

    @Override
    public boolean updateVisitedPoi(@Nullable final Poi poi) {

        Boolean result = runAndGet(new ApiCall<Boolean>() {
            @Override
            public final Boolean get() {

                return coreLazy.get().updateVisitedPoi(poi);
            }
        });

        if (result != null) {
            if (result.booleanValue() == true) {

                return true;
            }
        }

        return false;

    }

    @Override
    public void writeReportMetaData(@NonNull final JsonWriter writer) throws IOException {

        IOException exception = runAndGet(new ApiCall<IOException>() {

            private IOException writeMeta() {
                try {
                    coreLazy.get().writeReportMetaData(writer);
                } catch (IOException e) {
                    return e;
                }

                return null;
            }

            @Override
            public final IOException get() {
                return writeMeta();
            }
        });

        if (exception != null) {
            throw exception;
        }

    }

    public static void initialize(Context context, String key) {

        JedAIApiWrapperThreadSafe.appContext = context.getApplicationContext();

        JedAIApiWrapperThreadSafe.apiKey = key;
    }

    static void setNotification(Notification notification) {
        JedAIApiWrapperThreadSafe.notification = notification;
    }

    // Decodes an obfuscated string literal; the first char is the per-string key.
    private static String decodeString(String a) {
        char[] chars = a != null ? a.toCharArray() : null;
        char key = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (int index = 1; index < chars.length; index++) {
            decoded[index - 1] = (char) (int) (chars[index] ^ index * key ^ xorKey);
        }
        String str = new String(decoded);
        return str;
    }

    public static void setToken(final String apiToken) {

        JedAIApiWrapperThreadSafe.token = apiToken;
    }

    public static Notification getNotification() {

        return JedAIApiWrapperThreadSafe.notification;
    }

    static void initXorKey() {

        JedAIApiWrapperThreadSafe.xorKey = -7149195268311711303L;
    }

    // Runs the call on the core handler's thread and waits for its result.
    private <T> T runAndGet(final ApiCall<T> rc) {

        FutureTask<T> ft = new FutureTask<T>(new Callable<T>() {
            @Override
            public final T call() {

                T result = null;
                try {
                    result = rc.get();

                } catch (Throwable e) {
                    if (crashReporter != null) {
                        crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                    }
                }
                return result;
            }
        });

        try {
            if (handlerHolder == null) {
                initLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        HandlerHolder handlerHolder = this.handlerHolder;

        if (Looper.myLooper() != handlerHolder.handler.getLooper()) {
            handlerHolder.handler.post(ft);
        } else {
            ft.run();
        }

        T result;

        try {
            result = ft.get();
        } catch (InterruptedException | ExecutionException e) {
            CrashReporter reporter = crashReporter;
            if (reporter != null) {
                reporter.report(e, CrashReportFactory.Severity.ERROR);
            }

            return null;
        }

        return result;
    }

    interface ApiCall<T> {
        public T get();
    }

    public static final class PendingWorkTask implements Runnable {
        private JedAIApiWrapperThreadSafe wrapper;

        public PendingWorkTask(JedAIApiWrapperThreadSafe wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public final void run() {
            try {
                this.wrapper.coreLazy.get().runPendingWork();
            } catch (Throwable e) {
                if (this.wrapper.crashReporter != null) {
                    this.wrapper.crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                }
            }

        }
    }

    public static final class RescheduleTask implements Runnable {
        private JedAIApiWrapperThreadSafe wrapper;

        public RescheduleTask(JedAIApiWrapperThreadSafe wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public final void run() {
            try {
                JedAICore core = this.wrapper.coreLazy.get();
                if(!core.preferences.sharedPreferences.getBoolean(PreferenceKeys.decode("").intern(), false)) {
                    JedAICore.logger.warning(JedAICore.decode(236, '\0', 57).intern());
                } else {
                    core.taskManager.cancelTask(JedAICore.decode(293, '\0', 14).intern());
                    core.taskManager.scheduleTask(JedAICore.decode(307, '\0', 23).intern());
                    core.syncManager.start();
                }
            } catch (Throwable e) {
                if(this.wrapper.crashReporter != null) {
                    this.wrapper.crashReporter.report(e, CrashReportFactory.Severity.ERROR);
                }
            }

        }
    }
}
