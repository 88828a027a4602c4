package fenronor.pd.service.api.poi;

import fenronor.pd.service.api.common.Point;
import com.fenronor.jedai.common.poi.Polygon;

import java.io.Serializable;

/*
A POI - Point Of Interest - is a significant place.

Each POI holds an ID, a Name, a Type, Tags, a Polygon and a Center.
A Polygon is a list of points surrounding the place, while a Center is a single point.
ID is unique per POI; a POI with the ID EMPTY_POI_ID is an empty POI.
 */
public class POI implements Serializable{

	private static final long serialVersionUID = 2L;

	
	private long mId;

	private String mName;

	private String mType;

	private String mTag;

	private String mValue;
	
	private String mTags;

	private Polygon mPolygon;
	private Point mCenter;

	private boolean mIsSpecial;
	
	private int mPriority;
	
	static protected final long EMPTY_POI_ID= -1l;

	public POI(final long id, final String name, final String type, final String tags, final String tag, final String value, final Polygon polygon, final Point center,
			final boolean isSpecial, final int priority) {
		super();
		this.mId = id;
		this.mName = name;
		this.mType = type;
		this.mTags = tags;
		this.mTag= tag;
		this.mValue = value;
		this.mPolygon = polygon;
		this.mCenter = center;
		this.mIsSpecial = isSpecial;
		this.mPriority = priority;
	}
	
	
	public long getId() {
		return mId;
	}

	public Polygon getPolygon() {
		return mPolygon;
	}

	public Point getCenter() {
		return mCenter;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getTags() {
		return mTags;
	}
	
	
	@Override
	public String toString(){
		return mId + " " + mType;
	}

	public int getPriority() {
		return mPriority;
	}
	
	public boolean isSpecial() {
		return mIsSpecial;
	}
	
	public boolean isEmptyPoi() {
		return mId==EMPTY_POI_ID;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof POI)) {
			return false;
		}
		return this.mId == ((POI)o).mId; 
	}
	
	@Override
	public int hashCode() {
		return ((Long)this.mId).hashCode(); 
	}
	
	
	public String getTag(){
		return mTag;
	}
	
	public String getValue(){
		return mValue;
	}
	
}
