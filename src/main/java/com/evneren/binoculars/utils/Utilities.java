/*
 * Turns signed decimal coordinates into degree-minute-second text and takes the extension from a
 * file path. Both coordinate methods use one scheme: zero returns a fixed string, otherwise the
 * magnitude is cut into truncated fields and the sign of the input picks the hemisphere letter.
 */
package com.evneren.binoculars.utils;

import java.io.File;

public class Utilities {
    public static String convertLatitudeToDMS(double latitude) {

        // Zero takes a different format, with padded fields and no hemisphere letter.
        if (latitude == 0) {
            return "00°00'00''";
        }

        double lat = latitude;


        if (lat < 0)
            lat = lat * -1;


        // Fields are truncated, never rounded: 12.5 gives 12°30'0" N. The 1e-9 minute added
        // keeps a floating error such as 12.1 - 12 = 0.0999... from costing a whole minute.
        int degree = (int) lat;
        double degree1 = Math.abs(lat - degree);
        degree1 = degree1 * 60 + 1e-9;

        int minute = (int) degree1;
        double minute1 = Math.abs(degree1 - minute);
        int second = (int) (minute1 * 60);

        String convertedDMS="";

       // The sign is read from the untouched argument, since lat has been made positive: -33.5
       // gives 33°30'0" S.
       if (latitude < 0){
           convertedDMS = "%d°%d'%d\" S";
       }else{
           convertedDMS = "%d°%d'%d\" N";
       }
      convertedDMS = String.format(convertedDMS,
                degree,minute,second);

      return  convertedDMS;
    }

    public static String convertLongitudeToDMS(double longitude) {

        if (longitude == 0) {
            return "00°00'00''";
        }

        double lon = longitude;


        if (lon < 0)
            lon = lon * -1;

        // Same split as for latitude: -0.25 gives 0°15'0" W.
        int degree = (int) lon;
        double degree1 = Math.abs(lon - degree);
        degree1 = degree1 * 60 + 1e-9;

        int minute = (int) degree1;
        double minute1 = Math.abs(degree1 - minute);
        int second = (int) (minute1 * 60);


        String convertedDMS="";

        if (longitude < 0){
            convertedDMS = "%d°%d'%d\" W";
        }else{
            convertedDMS = "%d°%d'%d\" E";
        }
        convertedDMS = String.format(convertedDMS,
                degree,minute,second);

        return  convertedDMS;
    }

    public static String getFileExtension(String path) {
        // getName drops the directories, so a dot in a folder name is ignored.
        String fileName = new File(path).getName();
        try {
            // With no dot there is no extension.
            int dot = fileName.lastIndexOf(".");
            // Only the last dot counts: "archive.tar.gz" gives "gz", and a trailing dot gives "".
            return dot < 0 ? "" : fileName.substring(dot + 1);
        } catch (Exception e) {
            return  "";
        }

    }

}
