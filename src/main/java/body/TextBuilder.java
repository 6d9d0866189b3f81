package body;

public class TextBuilder {
    public String text;

    /** defaults: the mask of fields left at their defaults (all of them). */
    public TextBuilder(int defaults) {
    }
}
