/*
 * Converts a coordinate pair between float degrees and a long count of thousandths of an arc
 * minute, stored as startMillis (latitude) and endMillis (longitude). The degrees, minutes,
 * thousandths and negative fields are scratch state. Every setter and getter refills them through
 * fromFloat or fromMillis and then reads them back, so they hold only the last value converted.
 */
package app.navigation;

public class DmsConverter {
	private int degrees=0;
	private int minutes=0;
	private int thousandths=0;
	private long endMillis=0;
	private long startMillis=0;
	// The sign is kept apart: between -1° and 0° degrees is 0 and cannot hold it.
	private boolean negative=false;
	private long toMillis(){
		// One degree is 60000 units and one minute is 1000, so 12.5° gives 12*60000 + 30*1000 =
		// 750000.
		long result=thousandths+minutes*1000+degrees*1000*60;
		if(negative) result=result*-1;
		return result;
	}
	private void fromMillis(long millis){
		// The sign goes to negative; degrees, minutes and the remainder come from the absolute value.
		negative=millis<0;
		degrees=(int)(Math.abs(millis)/60000);
		minutes=(int)((Math.abs(millis)%60000)/1000);
		thousandths=(int)((Math.abs(millis)%60000)%1000);
	}
	private float toFloat(){
		float res=degrees+(float)minutes/60+(float)thousandths/60000;
		if (negative) res=res*-1.0f;
		return res;
	}
	private void fromFloat(float globalDegrees){
        negative=globalDegrees<0;
		if (negative) globalDegrees=globalDegrees*-1;
		degrees=(int)globalDegrees;
		float temp=(globalDegrees-degrees)*60;
		minutes=(int)temp;
        temp=(temp-minutes)*1000;
		thousandths=(int)temp;
        // Float rounding can leave thousandths at 1000; that is carried into minutes and, at 60
        // minutes, into degrees.
        if (thousandths==1000){
            thousandths=0;
            minutes=minutes+1;
            if (minutes==60){
                degrees=degrees+1;
                minutes=0;
            }
        }
	}
	public float getStartDegrees(){
		fromMillis(startMillis);
		return toFloat();
	}
	public float getEndDegrees(){
		fromMillis(endMillis);
		return toFloat();
	}
	public long getStartMillis(){
		return startMillis;
	}
	public long getEndMillis(){
		return endMillis;
	}
	public void setMillis(long latitude,long longitude){
		startMillis=latitude;
		endMillis=longitude;
	}
	public void setDegrees(float latitude,float longitude){
		fromFloat(latitude);
		startMillis=toMillis();
		fromFloat(longitude);
		endMillis=toMillis();
	}
}
