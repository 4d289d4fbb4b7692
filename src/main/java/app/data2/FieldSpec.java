package app.data2;

public class FieldSpec {
    public int version = 0;
    public String name = null;
    public int length;
    public int count;
    public int offset = 0;
    public int code;
    public boolean required;
    public boolean enabled;
    public boolean visible;

    public FieldSpec(String name, int length, int count, int code, boolean required, boolean enabled, boolean visible) {
        this.name = name == null ? null : new String(name);
        this.length = length;
        this.count = count;
        this.code = code;
        this.required = required;
        this.enabled = enabled;
        this.visible = visible;
    }
}
