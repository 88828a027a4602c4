package fenronor.pd.service;

import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Holds the state for one kind of report and sends it from a background thread. Callers set fields
 * through the update methods; buildPayload reads whatever values are current at send time, so an
 * update made after run() may or may not be included.
 */
public class ParkingReporterTask
{
	private int restarts;	
	
	private String    deviceId;	private String	deviceType;	
	private String    versionId;	private String	deviceOs;
	private String	  topic;	private String  playServices;
	private String	  taskName;
	private String    type;
	private int       distance;
	private long	  timeSinceInstall;
	private int       isAcc;
	private int       bluetoothState;
	private int       gpsOnFlag;
	private int       netOn;
	private double 	  gpsOnRate;
	
	private long      runTime;
	private int       parksCount;
	private long	  phoneUsed;
	private long	  appUsed;
	private long      parkDuration;
		

	
	public Location AfterPark10minLocation = null;
	public Location AfterPark20minLocation = null;
	private float     batteryA;
	private float     batteryB;
	private float     batteryC;
	private int       myLat;
	private int       myLong;
	private long      workMode;
	private long	  sessionTime;
	private long 	  trafficInterval;
	private String	  extraInfo;
	private boolean   wifiState;
	private String 	  resultText = null;
	private int		  parkingPaymentState = 0;
	private int       requestCounter = 0;
	private long 	  bytesSent = 0L;
	private long 	  cpuTime = 0L;
	private long 	  startTime = 0L;
	PowerManager      powerManager;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock  wifiLock;
	WifiManager       wifiManager;
	private long      statA = 0L,statB = 0L,statC = 0L,statD = 0L,statE = 0L;
	private long      countA = 0L,countB = 0L,countC = 0L,countD = 0L;

	private Context	 context;
	List<TrafficStruct> trafficList;
	List<LocationStruct> locationList;
		
	public class LocationStruct
	{
		public int mLat;
		public int mLong;
		public int mAccuracy;
		public long mSampleTime;
		
		public LocationStruct(LocationStruct location) {
			mLat = location.mLat;
			mLong = location.mLong;
			mAccuracy = location.mAccuracy;
			mSampleTime = location.mSampleTime;
		}
		public LocationStruct() { ; }
	}
	
	public class TrafficStruct
	{
		public int       mMyLat;
		public int       mMyLong;
		public float     mAccuracy;
		public float     mBearing;
		public double    mSpeed;
		public String	 myTime;
		public long      SampleTime;
	}
	
	/**
	 * Creates the wake lock and Wi-Fi lock but does not acquire them; run() does that. The stored
	 * request counter comes back from preferences, or 0 if the key is absent. Both sample lists
	 * are synchronized because the sending thread reads and clears them while callers may still be
	 * appending.
	 */
	public ParkingReporterTask(String deviceId, String versionId, int myLat, int myLong, Context context)
	{
		this.myLat  = myLat;
		this.myLong = myLong;
		this.deviceId = deviceId;
		this.versionId = versionId;
		this.context = context;

		powerManager = (PowerManager)this.context.getSystemService(decodeString(-ENCODED_DATA[23], keyValue & 0x1b, ENCODED_DATA[255]));
		wakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK,decodeString(577, -ENCODED_DATA[33], ENCODED_DATA[600]));
		wifiManager=(WifiManager)this.context.getSystemService(decodeString(405, ENCODED_DATA[218], 81));
		wifiLock=wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,decodeString(168, ENCODED_DATA[87], ENCODED_DATA[114]));
		requestCounter = MobilityService.mPreferencesData.getInt(decodeString(ENCODED_DATA[94], ENCODED_DATA[4], ENCODED_DATA[245]), 0);
		trafficList = Collections.synchronizedList( new ArrayList<TrafficStruct>());
		locationList = Collections.synchronizedList( new ArrayList<LocationStruct>());
	}
	
	/**
	 * Overwrites every listed field at once. sessionTime and extraInfo are read only by some
	 * payload branches; the others ignore them.
	 */
	public void TaskUpdate(String topic, String taskName, String type, int distance, int myLat, int myLong, long sessionTime, String extraInfo)
	{
		this.myLat = myLat;
		this.myLong = myLong;
		this.topic = topic;
		this.taskName = taskName;
		this.distance = distance;
		this.type = type;
		this.sessionTime = sessionTime;
		this.extraInfo = extraInfo;
	}

	void setStats(long A,long B,long C,long D,long E) {
		this.statA=A;this.statB=B;this.statC=C;this.statD=D;this.statE=E;
	}
	
	void setCounters(long A,long B,long C,long D) {
		this.countA=A;this.countB=B;this.countC=C;this.countD=D;
	}
	
	public void ParkDistance(Location AfterPark10minLocation,Location AfterPark20minLocation) {
		this.AfterPark10minLocation=AfterPark10minLocation;
		this.AfterPark20minLocation=AfterPark20minLocation;
	}
	
	public void setTrafficInterval(long trafficInterval)
	{
		this.trafficInterval		= trafficInterval;
	}
	
	public void setWifiState(boolean wifiState)
	{
		this.wifiState				= wifiState;
	}
	
	public void setPlayServices(String playServices)
	{
		this.playServices			= playServices;
	}
	
	public void setParkingPaymentState(int parkingPaymentState)
	{
		this.parkingPaymentState	= parkingPaymentState;
	}
	
	public void WorkMode(long workMode)
	{
		this.workMode          		= workMode;
	}
	
	/**
	 * Converts milliseconds to seconds by integer division, which truncates; for example 90500
	 * becomes 90.
	 */
	public void TimeSinceInstallUpdate(long timeSinceInstall)
	{
		this.timeSinceInstall       = timeSinceInstall / 1000l;
	}
	
	public void ParkAppUsed(long appUsed)
	{
		this.appUsed          		= appUsed;
	}
	
	public void ParkPhoneUsed(long phoneUsed)
	{
		this.phoneUsed          		= phoneUsed;
	}

	public void ParkDuration(long parkDuration)
	{
		this.parkDuration          		= parkDuration;
	}
	
	/**
	 * Moves the caller's samples into this task by appending each reference, not a copy, and then
	 * empties the caller's list. The caller must not expect its list to keep the items, and later
	 * changes to an item object show up here.
	 */
	public void setLocationData(List<LocationStruct> _locationList)
	{
		for (int i = 0; i < _locationList.size(); i++)
		{
			locationList.add(_locationList.get(i));
		}
		_locationList.clear();
	}
	
	/**
	 * Same move-and-clear rule as setLocationData, for traffic samples.
	 */
	public void TrafficUpdate(List<TrafficStruct> _trafficList)
	{
		for (int i = 0; i < _trafficList.size(); i++)
		{
			trafficList.add(_trafficList.get(i));
		}
		_trafficList.clear();
	}
	
	public void RunTimeUpdate(long runTime)
	{
		this.runTime          = runTime;
	}
	
	public void MyLatUpdate(int myLat)
	{
		this.myLat            = myLat;
	}

	public void MyLongUpdate(int myLong)
	{
		this.myLong           = myLong;
	}

	public void DistanceUpdate(int distance)
	{
		this.distance          = distance;
	}

	public void VersionIDUpdate(String versionId)
	{
		this.versionId             = versionId;
	}
	
	public void DeviceIdUpdate(String deviceId)
	{
		this.deviceId          	   = deviceId;
	}

	public void TopicUpdate(String topic)
	{
		this.topic          	   = topic;
	}

	public void TaskUpdate(String taskName)
	{
		this.taskName          	   = taskName;
	}
	
	public void TypeUpdate(String type)
	{
		this.type                  =  type;
	}

	public void RestartsUpdate(int restarts)
	{
		this.restarts              = restarts;
	}
	
	public void BatteryUseUpdate(float batteryA,float batteryB,float batteryC)
	{
		this.batteryA              =  batteryA;
		this.batteryB              =  batteryB;
		this.batteryC              =  batteryC;
	}
	
	public void DeviceTypeUpdate(String pdevice_type)
	{
		this.deviceType            =  pdevice_type;
	}
	
	public void DeviceOSUpdate(String aOS)
	{
		this.deviceOs              =  aOS;
	}
	
	public void IsAccUpdate(int value_isAcc)
	{
		this.isAcc                 =  value_isAcc;
	}
	
	public void IsbToothUpdate(int value_bToothOn)
	{
		this.bluetoothState        =  value_bToothOn;
	}
	
	/**
	 * Overloaded with the int version below. A float argument sets the rate, while an int
	 * argument, including an int literal, sets the flag instead.
	 */
	public void GpsOnUpdate(float value_gpsOnRate)
	{
		this.gpsOnRate             =  value_gpsOnRate;
	}
	
	public void GpsOnUpdate(int value_gpsOnFlag)
	{
		this.gpsOnFlag             =  value_gpsOnFlag;
	}
	
	public void NetOnUpdate(int value_netOn)
	{
		this.netOn                 =  value_netOn;
	}
	
	public void ParksUpdate(int parksCount)
	{
		this.parksCount            =  parksCount;
	}
	
	private static final byte[] ENCODED_DATA = {48, -41, -117, 50, 11, 11, -13, -8, -1, -13, -41, 31, 4, -5, -25, 7, -17, -4, 71,
			-9, -17, -6, -7, -45, 11, 11, -13, -12, -7, 71, -24, 6, -3, -10, -13, -42, 28, -6, 12, -9, -23, -4, 16, -66,
			24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55, -10, -1, -51, 28, -6, 9, -23, -4, 16, -66, 75, -20, -9, -3,
			-50, 24, 31, 4, -5, -25, 7, -17, -4, -57, -8, 55, -10, -1, -40, 15, 13, -61, 21, 37, -17, 11, -11, -42, 31,
			0, -21, 7, -2, -27, 5, -47, 38, 0, -13, 0, -61, 41, -6, -4, -55, 41, -6, -4, 23, 39, -1, -39, 15, -2, -14,
			-46, 72, -25, 12, -14, -52, 54, -7, 13, -6, -21, 7, 1, -50, 22, -1, -55, 70, -19, 8, -5, -25, 11, -4, -7,
			-60, 24, 23, 13, -25, -20, 12, 3, 0, -61, 75, -14, -3, -13, -4, -4, -17, -5, -46, 56, -5, 11, -19, -12, -4,
			-28, -2, -28, 34, 17, 9, -3, -14, -3, -13, -28, 21, -18, -9, 13, -21, 8, -60, 36, 11, 11, -13, -48, 28, -6,
			12, -9, -23, -4, 16, -66, 24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55, -10, -1, -40, 29, -7, -55, 27, 5,
			-21, 11, -4, 70, -3, -13, -32, 15, -2, -14, -46, 7, -19, 0, 2, -14, -77, 77, -20, 7, -2, -19, -12, -4, -75,
			44, -19, 5, -7, -3, -4, 56, -9, 18, -66, 74, -23, 7, -5, -16, 0, -7, -55, 36, 11, 11, -13, -37, 15, 13, -61,
			73, -13, -11, 9, -42, 15, -2, -14, -46, -11, -5, -13, -12, -44, 60, 1, 0, -9, -59, 55, 3, -9, -10, 3, 0,
			-36, 9, 7, -59, 27, 3, -3, -9, 15, 7, -59, 71, -24, 6, -3, -10, -13, -31, 29, -7, -13, -48, 40, 21, -1, -25,
			5, -41, 31, 0, -21, 7, -2, -27, 5, -47, 38, 0, -13, 0, -61, 36, 11, 11, -13, -37, 29, -7, -13, -48, 61, 4,
			-23, -20, 21, -6, -1, -18, -49, 56, -5, 11, -19, -12, -4, -46, 27, 35, -3, -42, 25, -32, 15, -2, -14, -46,
			20, -6, 5, -53, 37, -9, 7, -23, 70, -23, -3, -1, 6, -8, -60, 24, -23, -1, -6, -3, -12, -23, 13, 5, -7, -3,
			-4, 64, -17, 13, -61, -20, -9, -3, 54, -7, 13, -6, -21, 7, 1, -50, 14, 17, -65, 21, 28, 11, -17, 7, -19, 5,
			-1, -54, 31, 0, -21, 7, -2, -27, 5, -47, 38, 0, -13, 0, -61, 53, -4, -6, 12, -9, -59, 71, -24, 6, -3, -10,
			-13, -23, 15, -2, -14, -46, 21, 47, -23, 7, -23, 0, -8, -34, 31, 0, -21, 7, -2, -27, 5, -53, 24, 31, 4, -5,
			-25, 7, -17, -4, -57, -8, 55, -10, -1, -40, 29, -7, -55, 72, -1, -15, -17, -46, 55, 3, -9, -10, 3, 0, -38,
			15, -2, -14, -46, 64, -3, -7, -13, -48, 41, -6, -4, -33, 4, 5, -7, -8, -1, -13, 61, 4, -56, 28, -6, -44, 68,
			-21, 11, -13, -8, -1, -13, -44, 41, -6, -57, 68, -21, 18, -18, -14, 3, 0, -61, 54, -3, -10, 11, -15, -1,
			-13, -48, 61, -1, -1, -5, -25, 5, -6, -30, 15, -2, -14, -46, 24, 31, 4, -5, -25, 7, -17, -4, -58, -7, 55,
			-10, -1, -40, 15, 13, -61, 68, -21, 11, -13, -8, -1, -13, -29, 18, 1, -7, -15, -46, 73, -8, -20, 7, -59, 59,
			3, -3, -42, 25, -55, 29, 31, 0, -38, 31, -15, -17, -46, 41, -6, -4, -42, 17, -10, 11, 27, 34, -6, -14, -1,
			-13, -27, 22, -17, 18, -44, 12, 7, -2, -19, -12, -4, 8, -60, 38, -40, 12, -9, -3, -35, 29, -18, 2, 68, -21,
			11, -13, -8, -1, -13, -41, 43, -9, -23, 13, -17, 0, -7, -55, 68, -21, 11, -13, 2, -60, 41, -6, -4, -54, 12,
			71, -24, 6, -3, -10, -13, -31, 15, 13, -61, 54, -7, 13, -6, -21, 7, 1, -62, 47, -23, -46, 72, -8, -23, -1,
			-6, -3, -12, -44, -14, 2, -71, 62, -20, 7, -2, -19, -12, -4, 8, -74, 59, -23, 1, -13, 0, -7, -60, 60, -14,
			2, -55, 43, -21, 11, -23, 6, 0, -60, 65, -14, 8, -6, -24, 0, -8, -34, 31, -16, -5, 13, -65, 39, 12, 7, -2,
			-23, 7, -33, 4, 4, -12, -31, 29, -18, 2, -52, -7, 2, -24, 7, 24, 31, 4, -5, -25, 7, -17, -4, -57, -8, 55,
			-10, -1, -51, 28, -6, 9, -23, -4, 16, -66, 53, -4, -6, 12, -9, -23, -4, 16, -66, 66, -15, 9, -43, 25, -55,
			65, -4, -17, -5, -46, 13, 5, -7, -3, -4, -21, 7, -43, 18, 8, -6, -24, 0, -8, -34, 31, -16, -5, 13};
	private static int keyValue = 126;

	/**
	 * Builds one request string whose layout depends on TYPE. Each branch concatenates field
	 * markers and values. The result is the prefix followed by the encoded body. The
	 * requestCounter parameter shadows the field, so the value appended is the combined number
	 * passed in by run(), not the raw counter.
	 */
	private String buildPayload(String TYPE, int requestCounter)
	{
		String prefix = decodeString(103, ENCODED_DATA[94], ENCODED_DATA[255]);
		String payload;
		// One timestamp is taken per call and reused. The epoch-seconds values are read from the
		// clock separately, so they can fall in a later second than aTime.
		Timestamp aTime = new Timestamp(System.currentTimeMillis());
		
		if (TYPE.equals(decodeString(436, ENCODED_DATA[134], ENCODED_DATA[88])))
		{
			payload  = decodeString(528, ENCODED_DATA[366], keyValue & 0x1cf) + topic;
			payload += decodeString(687, ENCODED_DATA[366], ENCODED_DATA[94]) + taskName;
			payload += decodeString(213, ENCODED_DATA[366], ENCODED_DATA[94]) + deviceId;
			payload += decodeString(553, ENCODED_DATA[134], ENCODED_DATA[94]) + versionId;
			payload += decodeString(369, ENCODED_DATA[44], ENCODED_DATA[94]) + String.valueOf(distance);
			payload	+= decodeString(409, keyValue & 0x1b, ENCODED_DATA[94]) + String.valueOf(myLat);
			payload	+= decodeString(303, ENCODED_DATA[366], ENCODED_DATA[94]) + String.valueOf(myLong);
			payload	+= decodeString(585, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(runTime);
			payload	+= decodeString(671, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(restarts);
			
			payload += decodeString(keyValue - 4, -ENCODED_DATA[138], ENCODED_DATA[94]) + String.valueOf(this.batteryA);
			payload += decodeString(682, -ENCODED_DATA[138], ENCODED_DATA[94]) + String.valueOf(this.batteryB);
			payload += decodeString(402, -ENCODED_DATA[138], ENCODED_DATA[94]) + String.valueOf(this.batteryC);

			payload += decodeString(508, ENCODED_DATA[113], ENCODED_DATA[94]) + String.valueOf(gpsOnRate);
			payload += decodeString(keyValue | 0x81, ENCODED_DATA[253], ENCODED_DATA[94]) + String.valueOf(timeSinceInstall);
			payload += decodeString(453, ENCODED_DATA[113], ENCODED_DATA[94]) + deviceType;
			payload += decodeString(644, ENCODED_DATA[87], ENCODED_DATA[94]) + deviceOs;
			payload += decodeString(288, ENCODED_DATA[44], ENCODED_DATA[94]) + String.valueOf(isAcc);
			payload += decodeString(462, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(bluetoothState);
			payload += decodeString(208, ENCODED_DATA[44], ENCODED_DATA[94]) + String.valueOf(gpsOnFlag);
			payload += decodeString(ENCODED_DATA[4], ENCODED_DATA[44], ENCODED_DATA[94]) + String.valueOf(netOn);
			payload += decodeString(143, ENCODED_DATA[44], ENCODED_DATA[94]) + String.valueOf(parksCount);
			payload += decodeString(111, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(trafficInterval);
			payload += decodeString(743, ENCODED_DATA[366], ENCODED_DATA[94]) + String.valueOf(wifiState);
			payload += decodeString(187, ENCODED_DATA[4], ENCODED_DATA[94]) + playServices;
			payload	+= decodeString(653, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(workMode);
			payload += decodeString(314, -ENCODED_DATA[138], ENCODED_DATA[94]) + aTime.toString();
			payload += decodeString(537, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(System.currentTimeMillis() / 1000);
			payload += decodeString(695, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(statA);
			payload += decodeString(662, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(statB);
			payload += decodeString(ENCODED_DATA[285], ENCODED_DATA[84], ENCODED_DATA[94]) + String.valueOf(statC);
			payload += decodeString(635, ENCODED_DATA[84], ENCODED_DATA[94]) + String.valueOf(statD);
			payload += decodeString(446, ENCODED_DATA[372], ENCODED_DATA[94]) + String.valueOf(statE);
			payload	+= decodeString(352, ENCODED_DATA[414], ENCODED_DATA[94]) + String.valueOf(countA);
			payload	+= decodeString(490, ENCODED_DATA[4], ENCODED_DATA[94]) + String.valueOf(countB);
			payload	+= decodeString(721, ENCODED_DATA[4], ENCODED_DATA[94]) + String.valueOf(countC);
			payload	+= decodeString(391, ENCODED_DATA[139], ENCODED_DATA[94]) + String.valueOf(countD);
			
		}
		else if (TYPE.equals(decodeString(421, ENCODED_DATA[253], -ENCODED_DATA[120])))
		{	
			payload  = decodeString(528, ENCODED_DATA[366], keyValue & 0x1cf) + topic;
			payload	+= decodeString(687, ENCODED_DATA[366], ENCODED_DATA[94]) + taskName;
			payload	+= decodeString(213, ENCODED_DATA[366], ENCODED_DATA[94]) + deviceId;
			payload += decodeString(553, ENCODED_DATA[134], ENCODED_DATA[94]) + versionId;
			payload += decodeString(518, ENCODED_DATA[372], ENCODED_DATA[94]) + extraInfo;
			payload += decodeString(537, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(System.currentTimeMillis() / 1000);
			
			// Each field of every traffic sample is joined in list order with the same separator.
			// The i-th item of each joined field therefore belongs to the same sample. A null
			// myTime is written as the text "null". The list is cleared at build time, so a sample
			// goes into at most one built payload, even when run() builds a second attempt.
			if (trafficList.size() > 0)
			{
				String mAccuracy_   = trafficList.get(0).mAccuracy + "";
				String mSpeed_      = trafficList.get(0).mSpeed + "";
				String mBearing_    = trafficList.get(0).mBearing +"";
				String mLat_        = trafficList.get(0).mMyLat + "";
				String mLong_       = trafficList.get(0).mMyLong + "";
				String myTime_      = trafficList.get(0).myTime;
				for (int i=1;i<trafficList.size();i++)  
				{
					mAccuracy_   += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).mAccuracy;
					mSpeed_      += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).mSpeed;								
					mBearing_    += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).mBearing;
					mLat_        += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).mMyLat;
					mLong_       += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).mMyLong;
					myTime_      += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + trafficList.get(i).myTime;
				}
				payload 	+= decodeString(ENCODED_DATA[372], ENCODED_DATA[87], ENCODED_DATA[94]) + mAccuracy_;
				payload 	+= decodeString(790, ENCODED_DATA[44], ENCODED_DATA[94]) + mSpeed_;
				payload 	+= decodeString(263, ENCODED_DATA[134], ENCODED_DATA[94]) + mBearing_;
				payload 	+= decodeString(409, keyValue & 0x1b, ENCODED_DATA[94]) + mLat_;
				payload 	+= decodeString(303, ENCODED_DATA[366], ENCODED_DATA[94]) + mLong_;
				payload		+= decodeString(314, -ENCODED_DATA[138], ENCODED_DATA[94]) + myTime_;
				trafficList.clear();
			}
			payload += decodeString(ENCODED_DATA[271], ENCODED_DATA[174], ENCODED_DATA[94]) + requestCounter;
		}
		else if (TYPE.equals(decodeString(804, ENCODED_DATA[42], -ENCODED_DATA[35])))
		{
		 	payload  = decodeString(528, ENCODED_DATA[366], keyValue & 0x1cf) + topic;
			payload	+= decodeString(687, ENCODED_DATA[366], ENCODED_DATA[94]) + taskName;
			payload	+= decodeString(213, ENCODED_DATA[366], ENCODED_DATA[94]) + deviceId;
			payload += decodeString(553, ENCODED_DATA[134], ENCODED_DATA[94]) + versionId;
			payload += decodeString(518, ENCODED_DATA[372], ENCODED_DATA[94]) + extraInfo;
			payload += decodeString(314, -ENCODED_DATA[138], ENCODED_DATA[94]) + aTime.toString();
			payload += decodeString(545, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(myLat);
			payload += decodeString(471, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(myLong);
			payload += decodeString(620, ENCODED_DATA[174], ENCODED_DATA[94]) + sessionTime;
			payload += decodeString(159, ENCODED_DATA[414], ENCODED_DATA[94]) + parkDuration + decodeString(271, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(parkingPaymentState);
			
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and HOUR_OF_DAY runs from 0 to 23.
            // Both use the device's default time zone at build time.
            Calendar aCal = Calendar.getInstance();
        	int aDay = aCal.get(Calendar.DAY_OF_WEEK);
        	payload += decodeString(557, keyValue & 0x1b, ENCODED_DATA[94]) + aDay; 
        	int aHour = aCal.get(Calendar.HOUR_OF_DAY);
        	payload += decodeString(523, ENCODED_DATA[366], ENCODED_DATA[94]) + aHour; 
        	
        	// Degrees are scaled by 1,000,000 and cast to int, which truncates toward zero. For
        	// example, 48.8566 becomes 48856600 and -122.4194 becomes -122419400. The extremes,
        	// ±180,000,000, fit in an int. Accuracy is truncated to whole meters. Each point is
        	// sent only if it is non-null.
        	if (AfterPark10minLocation != null)
        	{
				payload += decodeString(243, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark10minLocation.getLatitude());
				payload += decodeString(607, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark10minLocation.getLongitude());
				payload += decodeString(764, ENCODED_DATA[60], ENCODED_DATA[94]) + (int)(AfterPark10minLocation.getAccuracy());
        	}
        	
        	if (AfterPark20minLocation != null)
        	{
				payload += decodeString(738, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark20minLocation.getLatitude());
				payload += decodeString(336, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark20minLocation.getLongitude());
				payload += decodeString(ENCODED_DATA[106], ENCODED_DATA[60], ENCODED_DATA[94]) + (int)(AfterPark20minLocation.getAccuracy());
        	}
        	
			payload += decodeString(ENCODED_DATA[271], ENCODED_DATA[174], ENCODED_DATA[94]) + requestCounter;

		}
		else
		{
			payload  = decodeString(528, ENCODED_DATA[366], keyValue & 0x1cf) + topic;
			payload	+= decodeString(687, ENCODED_DATA[366], ENCODED_DATA[94]) + taskName;
			payload	+= decodeString(213, ENCODED_DATA[366], ENCODED_DATA[94]) + deviceId;
			payload += decodeString(553, ENCODED_DATA[134], ENCODED_DATA[94]) + versionId;
			payload += decodeString(369, ENCODED_DATA[44], ENCODED_DATA[94]) + distance;
			payload += decodeString(319, ENCODED_DATA[366], ENCODED_DATA[94]) + type + decodeString(428, ENCODED_DATA[113], ENCODED_DATA[94]) + sessionTime;
			payload += decodeString(518, ENCODED_DATA[372], ENCODED_DATA[94]) + extraInfo + decodeString(282, -ENCODED_DATA[138], ENCODED_DATA[94]) + appUsed + decodeString(226, ENCODED_DATA[174], ENCODED_DATA[94]) + phoneUsed + decodeString(159, ENCODED_DATA[414], ENCODED_DATA[94]) + parkDuration;
			payload += decodeString(409, keyValue & 0x1b, ENCODED_DATA[94]) + String.valueOf(myLat);
			payload += decodeString(303, ENCODED_DATA[366], ENCODED_DATA[94]) + String.valueOf(myLong);
			payload += decodeString(314, -ENCODED_DATA[138], ENCODED_DATA[94]) + aTime.toString();
			payload += decodeString(ENCODED_DATA[271], ENCODED_DATA[174], ENCODED_DATA[94]) + requestCounter + decodeString(ENCODED_DATA[99], ENCODED_DATA[366], ENCODED_DATA[94]) + String.valueOf(workMode);
			payload += decodeString(537, ENCODED_DATA[87], ENCODED_DATA[94]) + String.valueOf(System.currentTimeMillis() / 1000);
			payload += decodeString(271, ENCODED_DATA[134], ENCODED_DATA[94]) + String.valueOf(parkingPaymentState);
					
			// These checks have no else, so each one is tested on its own. If more than one
			// matched, every matching code would be appended.
			if (TYPE.equals(decodeString(590, ENCODED_DATA[366], -ENCODED_DATA[560])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  0; 
			
			if (TYPE.equals(decodeString(702, ENCODED_DATA[113], ENCODED_DATA[218])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  1; 
				
			if (TYPE.equals(decodeString(137, ENCODED_DATA[366], ENCODED_DATA[218])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  2; 

			if (TYPE.equals(decodeString(194, ENCODED_DATA[113], ENCODED_DATA[218])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  4; 
			
			if (TYPE.equals(decodeString(298, ENCODED_DATA[372], ENCODED_DATA[218])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  5; 

			if (TYPE.equals(decodeString(784, ENCODED_DATA[366], -ENCODED_DATA[35])))
				payload	+= decodeString(202, ENCODED_DATA[134], ENCODED_DATA[94]) +  6;
			
            Calendar aCal = Calendar.getInstance();
        	int aDay = aCal.get(Calendar.DAY_OF_WEEK);
        	payload += decodeString(557, keyValue & 0x1b, ENCODED_DATA[94]) + aDay; 
        	int aHour = aCal.get(Calendar.HOUR_OF_DAY);
        	payload += decodeString(523, ENCODED_DATA[366], ENCODED_DATA[94]) + aHour; 

			// Only this type in the fallback branch also gets the after-park points, the location
			// samples and a second counter field.
			if (TYPE.equals(decodeString(590, ENCODED_DATA[366], -ENCODED_DATA[560])))
			{
	        	if (AfterPark10minLocation != null)
	        	{
					payload += decodeString(243, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark10minLocation.getLatitude());
					payload += decodeString(607, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark10minLocation.getLongitude());
					payload += decodeString(764, ENCODED_DATA[60], ENCODED_DATA[94]) + (int)(AfterPark10minLocation.getAccuracy());
	        	}
	        	
	        	if (AfterPark20minLocation != null)
	        	{
					payload += decodeString(738, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark20minLocation.getLatitude());
					payload += decodeString(336, ENCODED_DATA[85], ENCODED_DATA[94]) + (int)(1000000 * AfterPark20minLocation.getLongitude());
					payload += decodeString(ENCODED_DATA[106], ENCODED_DATA[60], ENCODED_DATA[94]) + (int)(AfterPark20minLocation.getAccuracy());
	        	}
			
				// Any exception while joining the samples is swallowed. The sample fields are then
				// left out of this payload and the list is not cleared, so the same samples remain
				// for the next build. Null entries after the first are skipped.
				try
				{
					if (locationList.size() > 0) {
						String mLat_ = locationList.get(0).mLat + "";
						String mLong_ = locationList.get(0).mLong + "";
						String mAccuracy_ = locationList.get(0).mAccuracy + "";
						String mSampleTime_ = locationList.get(0).mSampleTime + "";
						for (int i = 1; i < locationList.size(); i++) {
							if (locationList.get(i) == null)
								continue;
							mLat_        += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + locationList.get(i).mLat;
							mLong_       += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + locationList.get(i).mLong;
							mAccuracy_   += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + locationList.get(i).mAccuracy;
							mSampleTime_ += decodeString(738, -ENCODED_DATA[560], -ENCODED_DATA[78]) + locationList.get(i).mSampleTime;
						}
						payload 	+= decodeString(132, ENCODED_DATA[372], ENCODED_DATA[94]) + mLat_;
						payload		+= decodeString(501, -ENCODED_DATA[138], ENCODED_DATA[94]) + mLong_;
						payload		+= decodeString(779, ENCODED_DATA[84], ENCODED_DATA[94]) + mAccuracy_;
						payload		+= decodeString(363, -ENCODED_DATA[138], ENCODED_DATA[94]) + mSampleTime_;
						locationList.clear();
					}
				}
				catch (Exception e) {}

				payload += decodeString(ENCODED_DATA[271], ENCODED_DATA[174], ENCODED_DATA[94]) + requestCounter;
			}
		}
		
		// Only the body goes through EncodingUtil; the prefix is prepended as it is.
		String encodeString = EncodingUtil.encodeString(payload);
		
		payload = prefix + encodeString;

		return payload;
	}
	
	/**
	 * Acquires both locks on the calling thread and then returns at once. Sending happens on a new
	 * thread. startTime is a single field, so overlapping runs overwrite each other's start time.
	 */
	public void run(Context context)
	{
		startTime 	 	= SystemClock.elapsedRealtime();
		if (!wakeLock.isHeld()) 
			wakeLock.acquire();
		if (!wifiLock.isHeld()) 
			wifiLock.acquire();
		
		new Thread(new Runnable() 
		{
			private static final byte[] REQUEST_DATA = {48, 62, -106, -101, -49, 9, -10, -12, 4, 19, 8, -21, -21, 3, 2, -3, -30,
					-4, -15, 43, -47, -1, -17, 13, -34, 13, -9, -4, -7, 2, 13, -23, -15, -3, -7, -6, -39, 8, -2, -23, 7,
					-10, -3, 24, -23, -15, -3, -7, -6, -16, -4, 0, 50, 7, -4, -10, -3, 2, -8, -5, -6, 3, -7, -3, -7, 1,
					-8, -5, -9, 5, -16, -4, 0, 50, 7, -4, -10, -3, 2, -8, -4, -3, -1, -8, -2, -10, 4, -8, -3, -11, 5,
					-23, -15, -3, -7, -6, 11, -17, 33, -28, -18, -4, 14, -10, -2, 24, -41, 6, -5, -23};
			private static int requestKey = 134;

			@Override
			public void run() 
			{
				try 
				{
					String  result = ""; 
					String  requestData = "";
					int     dataLength  = 0;
						
					// The locks taken in run() are released here, before the connection wait and
					// the requests.
					if (wifiLock.isHeld()) 
						wifiLock.release();
					if (wakeLock.isHeld()) 
						wakeLock.release();

					GeneralUtil.WaitForDataConnection(ParkingReporterTask.this.context, 90000);
					
					// Keeps the stored counter in the range 0 to 99, so 99 wraps to 0.
					requestCounter++;
					if (requestCounter > 99)
						requestCounter = 0;

					// At most two attempts, stopping at the first non-null result. Each attempt is
					// built with counter + attempt × 100 + 1000 × the client's exception code. For
					// example, counter 7 on the second attempt with exception code 2 sends 2107.
					// Every failed attempt increments the service's trial count.
					for (int i=0;i < 2;i++)
					{
						requestData = buildPayload(type, requestCounter+i*100+1000*ServerClient.mExceptionCode);
						
						if (requestData == null)
							break;

						dataLength = requestData.length();

						// Two types use the three-argument call with their own first argument. One
						// type sends with the final flag false, and all other types send with it
						// true. Each call passes 30000.
						if (type.equals(decodeRequestString(29, -REQUEST_DATA[7], REQUEST_DATA[10])))
							result = ServerClient.getDataFromServerSingle(decodeRequestString(REQUEST_DATA[51], REQUEST_DATA[51] | 0x42, -REQUEST_DATA[11]), requestData, decodeRequestString(-REQUEST_DATA[36], REQUEST_DATA[51], REQUEST_DATA[40]), 30000);
						else if (type.equals(decodeRequestString(-REQUEST_DATA[99], -REQUEST_DATA[99] + 4, REQUEST_DATA[23])))
							result = ServerClient.getDataFromServerSingle(decodeRequestString(REQUEST_DATA[51], REQUEST_DATA[51] | 0x2d, -REQUEST_DATA[11]), requestData, decodeRequestString(-REQUEST_DATA[36], REQUEST_DATA[51], REQUEST_DATA[40]), 30000);
						else if (!type.equals(decodeRequestString(REQUEST_DATA[9] + 1, REQUEST_DATA[9] + 1, -REQUEST_DATA[7])))
							result = ServerClient.getDataFromServerSingle(requestData, decodeRequestString(-REQUEST_DATA[36], REQUEST_DATA[51], REQUEST_DATA[40]), 30000, true);
						else
							result = ServerClient.getDataFromServerSingle(requestData, decodeRequestString(-REQUEST_DATA[36], REQUEST_DATA[51], REQUEST_DATA[40]), 30000, false);
						
						if (result != null)
							break;
						
						MobilityService.mTotalTrials++;
					}

					// Adds the character length of the last built payload, once per run, whether
					// or not any attempt succeeded.
					bytesSent += dataLength;
						
					// Saves the wrapped counter, without the attempt or exception offsets, after
					// the attempts.
					MobilityService.WriteIntToPreferences(decodeRequestString(22, 87, REQUEST_DATA[9]),requestCounter);
										
					// For these two types the outcome is kept for getResult() and the main loop is
					// started with 9. A null result is stored as the text "null".
					if (type.equals(decodeRequestString(REQUEST_DATA[43], REQUEST_DATA[40], REQUEST_DATA[69])) || type.equals(decodeRequestString(29, -REQUEST_DATA[7], REQUEST_DATA[10])))
					{
						resultText = type + decodeRequestString(REQUEST_DATA[5], -REQUEST_DATA[7], REQUEST_DATA[51]) + result;
						MobilityService.startMainLoop(9);
					}
					
				}
				finally
				{
					if (wifiLock.isHeld()) 
						wifiLock.release();
					
					if (wakeLock.isHeld()) 
						wakeLock.release();
				}
				
				// Measures wall-clock time since run() was called, not processor time. If the try
				// block throws, the exception propagates after the finally block and this line is
				// skipped.
				cpuTime += SystemClock.elapsedRealtime() - startTime;
			}

			// Decodes an obfuscated string from this runnable's own table
			private static String decodeRequestString(int offset, int start, int lastIndex) {
			    // The output length is lastIndex + 1. Each following byte is derived from the
			    // previous value and the next table entry.
			    int size = lastIndex + 1;
			    byte[] data = REQUEST_DATA;
			    int pos = -1;
			    int index = start + 4;
			    int value = 104 - offset;
			    byte abyte0[] = new byte[size];
			    int last = size - 1;
			    if (data == null) {
			        value = -value + index - 4;
			        index++;
			    }
			    while (true) {
			        pos++;
			        abyte0[pos] = (byte) value;
			        if (pos == last)
			            return new String(abyte0, 0).intern();
			        value = -data[index] + value - 4;
			        index++;
			    }
			}

			}).start();
	}
	
	/**
	 * Returns the last stored outcome and clears it, so a second call returns null until another
	 * matching run completes.
	 */
	public String getResult()
	{
		String newString = resultText;
		resultText = null;			
		return newString;
	}
	
	/**
	 * Returns the time accumulated since the previous call and resets it to zero.
	 */
	public Long getCpuTime()
	{
		Long newLong = cpuTime;
		cpuTime = 0l;
		return newLong;
	}
	
	/**
	 * Returns the length accumulated since the previous call and resets it to zero.
	 */
	public Long getBytes()
	{
		Long newLong = bytesSent;
		bytesSent = 0l;
		return newLong;
	}

	// Decodes an obfuscated string from the encoded table
	private static String decodeString(int offset, int length, int seed) {
	    byte[] data = ENCODED_DATA;
	    // The output length is 31 - length. The first byte is seed + 38, and each later byte adds
	    // the next table entry plus 6 to the previous value. Table reading starts at 808 - offset.
	    int size = 31 - length;
	    int value = seed + 38;
	    int index = 808 - offset;
	    byte abyte0[] = new byte[size];
	    int pos = 0;
	    if (data == null) {
	        value = index + value + 6;
	        index++;
	    }
	    while (true) {
	        abyte0[pos] = (byte) value;
	        pos++;
	        if (pos == size)
	            return new String(abyte0, 0).intern();
	        value = data[index] + value + 6;
	        index++;
	    }
	}

}
