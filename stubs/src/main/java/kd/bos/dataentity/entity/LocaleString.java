/*
 * Stand-in for the host platform's SDK: a text in the user's language. The stand-in host has one
 * language.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
