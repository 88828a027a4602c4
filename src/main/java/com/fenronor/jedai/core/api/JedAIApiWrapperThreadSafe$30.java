package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.crashreporting.CrashReportFactory;

public final class JedAIApiWrapperThreadSafe$30 implements Runnable {
   private JedAIApiWrapperThreadSafe wrapper;

   public JedAIApiWrapperThreadSafe$30(JedAIApiWrapperThreadSafe safe) {
      this.wrapper = safe;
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
