package app.data2;

public class RequestConfig {
    private int errorCode;
    private String endpoint;
    private String token;
    private String suffix;
    private int minValue;
    private int maxValue;
    private int attempts;
    private boolean enabled;
    private int step;

    public RequestConfig() {
        this.errorCode = -1;
        this.token = null;
        this.suffix = null;
        this.endpoint = null;
        this.enabled = false;
        this.maxValue = -1;
        this.minValue = -1;

        this.attempts = -1;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getEndpoint() {
        return this.endpoint == null ? null : new String(this.endpoint);
    }

    public int getAttempts() {
        return this.attempts;
    }

    public String getToken() {
        return this.token == null ? null : new String(this.token);
    }

    public int getMinValue() {
        return this.minValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public String getSuffix() {
        return this.suffix == null ? null : new String(this.suffix);
    }

    public int getStep() {
        return this.step;
    }

    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint == null ? null : new String(endpoint);
    }

    public void setAttempts(int value) {
        this.attempts = value;
    }

    public void setToken(String token) {
        this.token = token == null ? null : new String(token);
    }

    public void setMinValue(int value) {
        this.minValue = value;
    }

    public void setMaxValue(int value) {
        this.maxValue = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix == null ? null : new String(suffix);
    }

    public void setStep(int value) {
        this.step = value;
    }
}
