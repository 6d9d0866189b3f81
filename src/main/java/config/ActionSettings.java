/*
 * Plain data holder for one named action's switch, value and extra text.
 */
package config;

public class ActionSettings {
    public String name;
    public boolean enabled;
    public String value;
    public String extra;
}
