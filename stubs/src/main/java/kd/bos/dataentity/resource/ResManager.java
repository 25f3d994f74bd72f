/*
 * Stand-in for the host platform's SDK: the user's language texts. The stand-in host has one
 * language, so a text is returned as it is given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app) {
        return text;
    }
}
