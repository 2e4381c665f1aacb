/*
 * Holds one recorded vehicle with its approach, movement and type, plus two times derived once in
 * the constructor.
 */
package com.torberio.datalogger;

import java.util.Date;

	public class Z_Vehicle {
		public String movement;
		public String approach;
		public Date timestamp;
		public Date realdate;
		public String type;
		public long mssm = 0;
		public long dateDelta = 0;
		
		public Z_Vehicle(String _approach, String _movement, Date _timestamp, long _dateDelta ) {
			approach = _approach;
			movement = _movement;
			timestamp = _timestamp;
			type = "NV";
			
			@SuppressWarnings("deprecation")
			long computedmssm = timestamp.getHours()*60*60*1000+timestamp.getMinutes()*60*1000+timestamp.getSeconds()*1*1000;
			mssm = computedmssm;
			
			dateDelta = _dateDelta;
			
			// realdate is timestamp moved back by dateDelta milliseconds; a zero delta makes the
			// two equal.
			realdate = new Date(timestamp.getTime()-dateDelta);
		}
		
		public Z_Vehicle(String _approach, String _movement, String _type, Date _timestamp, long _dateDelta ) {
			approach = _approach;
			movement = _movement;
			timestamp = _timestamp;
			type = _type;

			@SuppressWarnings("deprecation")
			long computedmssm = timestamp.getHours()*60*60*1000+timestamp.getMinutes()*60*1000+timestamp.getSeconds()*1*1000;
			mssm = computedmssm;
			
			dateDelta = _dateDelta;
			
			realdate = new Date(timestamp.getTime()-dateDelta);
		}
	}
