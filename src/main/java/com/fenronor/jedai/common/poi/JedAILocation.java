/*
 * Holds a Point with an integer accuracy and a double altitude as a serializable value. All three
 * fields are set only in the constructor and read through getters.
 */
package com.fenronor.jedai.common.poi;

import java.io.Serializable;

public class JedAILocation implements Serializable {

    private static final long serialVersionUID = 3L;
    private  Point mPoint  ;
    private  int mAccuracy ;
    private  double mAltitude ;


    public  JedAILocation(Point point , int accuracy , double altitude) {
        mPoint = point ;
        mAccuracy = accuracy ;
        mAltitude = altitude ;
    }

    public int getAccuracy() { return  mAccuracy; }

    public double getAltitude() {
        return  mAltitude ;
    }

    public Point getPoint() {
        return  mPoint ;
    }

    @Override
    public String toString(){
        // Joins the point's own text, the accuracy and the altitude with single spaces, e.g.
        // accuracy 5 and altitude 12.5 end in " 5 12.5".
        return mPoint.toString() +" " +String.valueOf(getAccuracy()) + " " + String.valueOf(getAltitude()) ;
    }
}
