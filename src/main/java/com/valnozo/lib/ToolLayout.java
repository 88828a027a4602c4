package com.valnozo.lib;

import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;

/**
 * Container for tool views that receives location, orientation and magnetic data, and controls
 * help display and pausing.
 */
public abstract class ToolLayout extends ViewGroup
{
    protected static String TAG = "ToolLayout";
	
	protected Context mContext;
	
	/**
	 * Constructs the ToolLayout and stores the context.
	 * @param context - context
	 */
	public ToolLayout(Context context)
	{						
        super(context);
        
        mContext = context;

	} // end constructor
	
	/**
	 * Sets the declination from true to magnetic north.
	 * @param declination - The declination from true to magnetic north.
	 */
	public abstract void setDeclination(float declination);
	
	public abstract void setLocation(Location location);
	public abstract void setLocationAddress(String address);
	/**
	 * Declination, followed by the observed maximum and minimum on each magnetic axis.
	 */
	public abstract void setMagneticFieldParams(float declination, float maxX, float minX, float maxY, float minY, float maxZ, float minZ);

	public abstract void setTrueBearing(float trueBearing);
	public abstract void setRoll(float roll_degress);
	public abstract void setPitch (float pitch_degrees);
	
	public abstract void showHelp();
	public abstract void hideHelp();

	public abstract boolean isHelpActive();
	
	public abstract void setPause(boolean pause);
	
	/**
	 * Left empty, so subclasses must position their own children.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, 
			int bottom)
	{
        // Nothing to lay out here.
	} // end onLayout()

	public abstract void beginStartAnimations();
	
	public abstract void onUpdatePreferences();
	
}
