package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.activityclassification.IActivityClassification;
import fenronor.pd.service.activityclassification.SimpleSeriesClassifier;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class ActivityClassifier {
   public double[] xWindow;
   public double[] yWindow;
   public double[] zWindow;
   public float[] timestamps;
   public int[] sampleFlags;
   public int[] varianceFlags;
   public FeatureSnapshot features;
   public int lastLabel;
   public int currentActivity;
   public LinkedList xQueue;
   public LinkedList yQueue;
   public LinkedList zQueue;
   public LinkedList timeQueue;
   public LinkedList flagQueue;
   public LinkedList varianceFlagQueue;
   public MotionWindow motionBuffer;
   public SensorBuffer sampleBuffer;
   public SignalAnalyzer featureExtractor;
   public FeatureScaler scaler;
   public SimpleSeriesClassifier seriesClassifier;
   public HashMap<Integer, IActivityClassification.Activity> activityByIndex;
   public IActivityClassification.ActivityListener listener;
   private double[] previousScores;
   public int windowSize;
   private double divisor;
   private double sampleInterval;
   private double maxWindowDuration;
   public double changeThreshold;
   public boolean windowFilled;
   public double scoreA;
   public double scoreB;
   private static char[] encodedChars = {};
   private static long xorKey = 7878208425063910298L;
   private static int counterA = 0;
   private static int counterB = 1;

   // Decodes an encoded string constant from the character table.
   private static String decodeString(int length, char key, int offset) {
      char[] result = new char[length];
      int i = 0;

      while(true) {
         switch(i < length?71:4) {
         case 4:
            return new String(result);
         default:
            result[i] = (char)(encodedChars[offset + i] ^ (char)(int)((long)i * xorKey) ^ key);
            ++i;
         }
      }
   }

   public ActivityClassifier() {
      this.features = null;
      this.changeThreshold = 0.0D;
      this.windowSize = 40;
      this.divisor = 5.0D;
      this.sampleInterval = (double)this.windowSize / this.divisor;
      this.maxWindowDuration = this.sampleInterval * 1.25D;
      this.xWindow = new double[this.windowSize];
      this.yWindow = new double[this.windowSize];
      this.zWindow = new double[this.windowSize];
      this.timestamps = new float[this.windowSize];
      this.sampleFlags = new int[this.windowSize];
      this.varianceFlags = new int[this.windowSize];
      this.windowFilled = false;
      this.lastLabel = -1;
      this.xQueue = new LinkedList();
      this.yQueue = new LinkedList();
      this.zQueue = new LinkedList();
      this.timeQueue = new LinkedList();
      this.flagQueue = new LinkedList();
      this.varianceFlagQueue = new LinkedList();
      this.scoreA = 0.0D;
      this.scoreB = 0.0D;
      this.features = new FeatureSnapshot();
      this.motionBuffer = new MotionWindow();
      this.sampleBuffer = new SensorBuffer();
      this.featureExtractor = new SignalAnalyzer();
      this.scaler = new FeatureScaler();
      this.seriesClassifier = new SimpleSeriesClassifier();
      this.previousScores = new double[5];

      for(int i = 0; i < 5; ++i) {
         this.previousScores[i] = -10.0D;
      }

   }

   public final void addSample(long timestampNanos, float x, float y, float z) throws UnsupportedEncodingException {
      this.windowFilled = false;
      float seconds = timestampNanos / 1.0E9F;
      this.xQueue.add(Double.valueOf((double)x));
      this.yQueue.add(Double.valueOf((double)y));
      this.zQueue.add(Double.valueOf((double)z));
      this.timeQueue.add(Float.valueOf(seconds));
      MotionWindow motion = this.motionBuffer;
      motion.xValues.add(Float.valueOf(x));
      motion.yValues.add(Float.valueOf(y));
      motion.zValues.add(Float.valueOf(z));
      motion.times.add(Long.valueOf(timestampNanos));
      int spikeFlag;
      if(motion.times.size() >= 16) {
         while(motion.xValues.size() > 16) {
            motion.xValues.remove();
         }

         while(motion.yValues.size() > 16) {
            motion.yValues.remove();
         }

         while(motion.zValues.size() > 16) {
            motion.zValues.remove();
         }

         while(motion.times.size() > 16) {
            motion.times.remove();
         }

         int xSpikes = MotionWindow.countSpikes(motion.xValues);
         int ySpikes = MotionWindow.countSpikes(motion.yValues);
         if(MotionWindow.countSpikes(motion.zValues) + (xSpikes + ySpikes) > 15) {
            spikeFlag = 1;
         } else {
            spikeFlag = 0;
         }
      } else {
         spikeFlag = 0;
      }

      this.flagQueue.add(Integer.valueOf(spikeFlag));
      SensorBuffer buffer = this.sampleBuffer;
      float magnitude = (float)Math.sqrt((double)(x * x + y * y + z * z));
      buffer.xValues.add(Float.valueOf(x));
      buffer.yValues.add(Float.valueOf(y));
      buffer.zValues.add(Float.valueOf(z));
      buffer.magnitudes.add(Float.valueOf(magnitude));
      buffer.timestamps.add(Long.valueOf(timestampNanos));
      int stillFlag;
      if(buffer.timestamps.size() >= 20) {
         while(buffer.xValues.size() > 20) {
            buffer.xValues.remove();
         }

         while(buffer.yValues.size() > 20) {
            buffer.yValues.remove();
         }

         while(buffer.zValues.size() > 20) {
            buffer.zValues.remove();
         }

         while(buffer.magnitudes.size() > 20) {
            buffer.magnitudes.remove();
         }

         while(buffer.timestamps.size() > 20) {
            buffer.timestamps.remove();
         }

         LinkedList<Float> magnitudes = buffer.magnitudes;
         float deviationSum = 0.0F;

         // Squared deviation of the magnitude from gravity
         for(Float value : magnitudes) {
            float deviation = value - 9.8F;
            deviationSum = deviation * deviation + deviationSum;
         }

         if(deviationSum / magnitudes.size() < 0.2F) {
            stillFlag = 1;
         } else {
            stillFlag = 0;
         }
      } else {
         stillFlag = 0;
      }

      this.varianceFlagQueue.add(Integer.valueOf(stillFlag));

      // Drop samples older than the allowed window duration
      while(seconds - ((Float)this.timeQueue.peek()).floatValue() > this.maxWindowDuration) {
         this.xQueue.remove();
         this.yQueue.remove();
         this.zQueue.remove();
         this.timeQueue.remove();
         this.flagQueue.remove();
         this.varianceFlagQueue.remove();
      }

      if(this.xQueue.size() == this.windowSize) {
         for(int i = 0; i < this.windowSize; ++i) {
            this.xWindow[i] = ((Double)this.xQueue.poll()).doubleValue();
            this.yWindow[i] = ((Double)this.yQueue.poll()).doubleValue();
            this.zWindow[i] = ((Double)this.zQueue.poll()).doubleValue();
            this.timestamps[i] = ((Float)this.timeQueue.poll()).floatValue();
            this.sampleFlags[i] = ((Integer)this.flagQueue.poll()).intValue();
            this.varianceFlags[i] = ((Integer)this.varianceFlagQueue.poll()).intValue();
         }

         this.scoreA = 0.0D;
         this.scoreB = 0.0D;
         this.windowFilled = true;
      }

      if(this.windowFilled) {
         int flagSum = 0;

         for(int i = 0; i < this.windowSize; ++i) {
            flagSum += this.sampleFlags[i];
         }

         boolean flagged;
         if(flagSum > 0) {
            counterA = (counterB + 111) % 128;
            flagged = true;
         } else {
            flagged = false;
         }

         if(flagged) {
            String message = decodeString(11, '\u0000', 0).intern() + flagSum;
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(7, '\u45f3', 11).intern(), message);
         }

         double score;
         if(flagged) {
            counterA = (counterB + 27) % 128;
            score = 100.0D;
         } else {
            score = 0.0D;
         }

         this.scoreA = score;
         this.scoreB = this.computeFlagScore();
         this.classifyWindow();
      }
   }

   private double computeFlagScore() {
      int flagSum = 0;

      for(int i = 0; i < this.windowSize; ++i) {
         counterB = (counterA + 121) % 128;
         flagSum += this.varianceFlags[i];
      }

      boolean flagged;
      if(flagSum >= 10) {
         counterA = (counterB + 91) % 128;
         flagged = true;
      } else {
         flagged = false;
      }

      if(flagged) {
         counterB = (counterA + 119) % 128;
         String message = decodeString(11, '\u0000', 0).intern() + flagSum;
         LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(4, '\u0000', 18).intern(), message);
      }

      if(!flagged) {
         return 0.0D;
      }

      counterA = (counterB + 101) % 128;
      return 100.0D;
   }

   private void classifyWindow() throws UnsupportedEncodingException {
      this.featureExtractor.load(this.timestamps, this.xWindow, this.yWindow, this.zWindow);
      SignalAnalyzer analyzer = this.featureExtractor;
      analyzer.derived[0] = analyzer.primaryStats.median();
      analyzer.derived[1] = analyzer.secondaryStats.median();
      analyzer.derived[2] = analyzer.tertiaryStats.median();
      analyzer.quaternary = SignalAnalyzer.magnitude(analyzer.primary, analyzer.secondary, analyzer.tertiary);
      analyzer.quaternaryStats = new DoubleStats(analyzer.quaternary);
      analyzer.derived[3] = Math.sqrt(analyzer.quaternaryStats.variance());
      analyzer.derived[4] = SignalAnalyzer.correlation(analyzer.primary, analyzer.secondary);
      analyzer.derived[5] = SignalAnalyzer.correlation(analyzer.primary, analyzer.tertiary);
      analyzer.derived[6] = SignalAnalyzer.correlation(analyzer.secondary, analyzer.tertiary);
      analyzer.derived[7] = SignalAnalyzer.correlation(analyzer.quaternary, analyzer.primary);
      analyzer.derived[8] = SignalAnalyzer.correlation(analyzer.quaternary, analyzer.secondary);
      analyzer.derived[9] = SignalAnalyzer.correlation(analyzer.quaternary, analyzer.tertiary);
      double[] derived = analyzer.derived;
      double spread = 0.0D;
      DoubleStats xStats = analyzer.primaryStats;
      double xMean = xStats.sum() / xStats.count;
      DoubleStats yStats = analyzer.secondaryStats;
      double yMean = yStats.sum() / yStats.count;
      DoubleStats zStats = analyzer.tertiaryStats;
      double zMean = zStats.sum() / zStats.count;

      for(int i = 0; i < analyzer.size; ++i) {
         spread += Math.abs((analyzer.primary[i] - xMean) * (analyzer.secondary[i] - yMean) * (analyzer.tertiary[i] - zMean));
      }

      derived[10] = spread / analyzer.size / (Math.sqrt(analyzer.primaryStats.variance() * analyzer.secondaryStats.variance() * analyzer.tertiaryStats.variance()) + 1.0E-10D);
      analyzer.derived[11] = analyzer.quaternaryStats.median();
      analyzer.derived[12] = analyzer.primaryStats.medianAbsoluteDeviation();
      analyzer.derived[13] = analyzer.secondaryStats.medianAbsoluteDeviation();
      analyzer.derived[14] = analyzer.tertiaryStats.medianAbsoluteDeviation();
      double[] featureVector = analyzer.derived;
      double[] scaled = this.scaler.transform(featureVector);
      this.features = this.seriesClassifier.classify(scaled);
      double[] scores = this.seriesClassifier.getScores();
      ArrayList changes = new ArrayList();
      String flagSummary = decodeString(6, '\u6e7e', 22).intern();
      if(this.scoreA > 0.0D) {
         for(int i = 0; i < 5; ++i) {
            counterA = (counterB + 49) % 128;
            scores[i] *= 0.0D;
         }

         flagSummary = (int)this.scoreA + decodeString(2, '\u0000', 28).intern();
      }

      String stillSummary = decodeString(6, '\u6e7e', 22).intern();
      if(this.scoreB > 0.0D) {
         counterB = (counterA + 43) % 128;

         for(int i = 0; i < 5; ++i) {
            counterA = (counterB + 19) % 128;
            scores[i] *= 0.5D;
         }

         scores[0] += 0.5D;
         scores[0] = Math.min(scores[0], 1.0D);
         stillSummary = (int)this.scoreB + decodeString(2, '\u0000', 28).intern();
      }

      this.features.primary = scores;

      // Collect activities whose score moved by at least the change threshold
      for(int i = 0; i < 5; ++i) {
         counterB = (counterA + 63) % 128;
         if(Math.abs(this.previousScores[i] - scores[i]) >= this.changeThreshold) {
            IActivityClassification.Activity activity = this.activityByIndex.get(Integer.valueOf(i));
            double score = scores[i];
            changes.add(new Pair(activity, Double.valueOf(score)));
            this.previousScores[i] = scores[i];
         }
      }

      if(changes.size() > 0) {
         counterB = (counterA + 45) % 128;
         this.listener.onActivitiesChanged(changes);
      }

      this.lastLabel = this.features.classIndex;
      this.currentActivity = this.lastLabel;
      String summary = flagSummary + stillSummary;
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(12, '\u5654', 30).intern(), summary);
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(9, '\u0000', 42).intern(), joinValues(featureVector));
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(20, '\u0000', 51).intern(), this.features.serializePrimary());
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(19, '\u3e90', 71).intern(), this.features.serializeSecondary());
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_CLASSIFICATION, decodeString(17, '\u0000', 90).intern(), this.activityByIndex.get(Integer.valueOf(this.features.classIndex)));
   }

   private static String joinValues(double[] values) {
      if(values == null) {
         counterA = (counterB + 77) % 128;
         return "";
      }

      String result = "";

      for(int i = 0; i < values.length; ++i) {
         result = result + values[i] + decodeString(1, '\u0000', 107).intern();
      }

      return result;
   }
}
