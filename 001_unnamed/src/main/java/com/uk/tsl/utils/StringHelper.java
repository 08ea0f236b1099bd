package com.uk.tsl.utils;

/**
 * Utility class of some useful methods
 *
 */
public class StringHelper {

    /**
     * isNullOrEmpty return true if the string value set is null or is an emty string
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.equals("");
    }

    /**
     * Return an integer value that can be used to compare version numbers.
     * -1 will be returned if the string is null
     * -1 will be returned if a component could not be parsed as an integer value
     * otherwise a value will be returned that increments according to the component numbers provided.
     * The version supplied must be a numeric value, separated by '.'
     */
    public static int comparableVersionValue(String version)
    {
        if(version == null)
            return -1;
        int value = -1;

        // Each part is weighted by a shifting multiplier: "1.2.3" gives 1*65536 + 2*256 + 3 =
        // 66051.
        String[] versionParts = version.split("\\.");

        // Only three parts count, because after the third the multiplier shifts to 0 and later
        // parts add nothing.
        int tmp = 1 << 16;
        int versionValue = 0;
        for(String versionSection: versionParts)
        {
            try
            {
                int v = Integer.parseInt(versionSection);
                versionValue = versionValue + (v * tmp);
                tmp = tmp >> 8;
            }
            catch(Exception ex)
            {
                // The string isn't parseable
                return value;
            }
        }

        value = versionValue;
        return value;
    }
}
