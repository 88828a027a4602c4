package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.crashreporting.CrashReportFactory;
import com.fenronor.jedai.core.internal.JedAICore;
import com.fenronor.jedai.core.internal.PreferenceKeys;

public final class JedAIApiWrapperThreadSafe$32 implements Runnable {
   private JedAIApiWrapperThreadSafe wrapper;

   public JedAIApiWrapperThreadSafe$32(JedAIApiWrapperThreadSafe safe) {
      this.wrapper = safe;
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
