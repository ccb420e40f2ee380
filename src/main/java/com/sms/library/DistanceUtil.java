package com.sms.library;

public class DistanceUtil {

  public static double distance( double lat1, double lon1, double lat2, double lon2) {
	 if(lat1==lat2 && lon1==lon2)
		 return 0;
	 else
		 return distance( lat1,  lon1,  lat2,  lon2, 'K');
  }
	  
  public static double distance( double lat1, double lon1, double lat2, double lon2, char unit) {
	  double distance;
      double theta = lon1 - lon2;
      distance = Math.sin(deg2rad(lat1))
                    * Math.sin(deg2rad(lat2))
                    + Math.cos(deg2rad(lat1))
                    * Math.cos(deg2rad(lat2))
                    * Math.cos(deg2rad(theta));
      // rounding can leave the cosine of two very close points just above 1
      distance = Math.acos(Math.min(distance, 1));
      distance = rad2deg(distance);
      
      distance = distance * 60 * 1.1515;
      if (unit == 'K') {
        distance = distance * 1.609344;
      } else if (unit == 'N') {
              distance = distance * 0.8684;
            }
      return (distance);
    }

  //This function converts decimal degrees to radians
  private static double deg2rad(double deg) {
    return (deg * Math.PI / 180.0);
  }

  //This function converts radians to decimal degrees
  private static double rad2deg(double rad) {
    return (rad * 180.0 / Math.PI);
  }

}
