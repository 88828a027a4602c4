package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.TrackingListener;
import fenronor.pd.service.ServiceLoggingSettings;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class TrackingCoordinator {
    private static int[] keyWords = new int[0];

    // Decodes an obfuscated string block by block with the key words.
    private static String decryptString(int[] encoded, int keyIdx) {
        char[] block = new char[4];
        char[] result = new char[encoded.length << 1];
        int[] authKeys = (int[]) keyWords.clone();
        int offset = 0;
        for (
        ;;) {
            switch (offset < encoded.length ? 1 : 0) { 
                case 0:
                    return new String(result, 0, keyIdx); 
                default:
                    block[0] = (char) (encoded[offset] >>> 16);
                    block[1] = (char) encoded[offset];
                    block[2] = (char) (encoded[offset + 1] >>> 16);
                    block[3] = (char) encoded[offset + 1];
                    BlockCipher.encryptBlock(block, authKeys);
                	result[offset << 1] = block[0];
                	result[(offset << 1) + 1] = block[1];
                	result[(offset << 1) + 2] = block[2];
                	result[(offset << 1) + 3] = block[3];
                	offset += 2;
            }
        }
    }


    public RecordTable primaryTracker;
    public PageTable secondaryTracker;
    Listener listener;
    public DatabaseHelper dispatcher;


    private static class NoOpListener implements Listener {
        NoOpListener() {
        }

        @Override
        public final void onChanged() {
        }

        @Override
        public final void onReady() {
        }
    }

    public interface Listener {
        void onChanged();

        void onReady();
    }

    public TrackingCoordinator(MobilityService context, TrackingListener listener) {
        this.listener = listener;
        if (this.listener == null) {
            this.listener = NO_OP_LISTENER;
        }
        String primaryIdentifier = decryptString(new int[]{}, 95).intern();
        primaryTracker = new RecordTable(primaryIdentifier);
        String secondaryIdentifier = decryptString(new int[]{}, 84).intern();
        secondaryTracker = new PageTable(secondaryIdentifier);
        ArrayList collectors = new ArrayList<>();
        collectors.add(primaryTracker);
        collectors.add(secondaryTracker);
        dispatcher = new DatabaseHelper(context, collectors);
        primaryTracker.countEntries(dispatcher);
        secondaryTracker.countEntries(dispatcher);
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.TRACKING, decryptString(new int[]{}, 18).intern());
    }

    public final void onDataChanged(ArrayList records) {
        if (primaryTracker.insertRecords(records, dispatcher)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            TrackingCoordinator self = this;
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    self.listener.onChanged();
                }
            });
        }
    }

    private static final Listener NO_OP_LISTENER = new NoOpListener();
}
