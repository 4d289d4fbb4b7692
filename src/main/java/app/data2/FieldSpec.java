/*
 * Holds a piece of text with its RGB color components, its bold, italic and underline flags, and
 * page and line numbers.
 */
package app.data2;

public class FieldSpec {
    /**
     * page and line are not set by the constructor and stay 0 until assigned.
     */
    public int page = 0;
    public String text = null;
    public int red;
    public int green;
    public int line = 0;
    public int blue;
    public boolean bold;
    public boolean italic;
    public boolean underlined;

    public FieldSpec(String text, int red, int green, int blue, boolean bold, boolean italic, boolean underlined) {
        this.text = text == null ? null : new String(text);
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
    }
}
