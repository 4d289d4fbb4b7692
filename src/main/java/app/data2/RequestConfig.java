/*
 * Holds a request entry with an id, a title, a detail, a token, a type, a subscription flag and
 * three integer links named previous, next and firstChild. Strings are copied on every get and
 * set. Ints and the flag are stored exactly as passed, since no setter checks or clamps its value.
 */
package app.data2;

public class RequestConfig {
    private int id;
    private String detail;
    private String token;
    private String title;
    private int previous;
    private int next;
    private int firstChild;
    private boolean subscribed;
    private int type;

    public RequestConfig() {
        // id, next, previous and firstChild start at -1, subscribed starts false, and type is not
        // set, so it stays 0.
        this.id = -1;
        this.token = null;
        this.title = null;
        this.detail = null;
        this.subscribed = false;
        this.next = -1;
        this.previous = -1;

        this.firstChild = -1;
    }

    public int getId() {
        return this.id;
    }

    public String getDetail() {
        return this.detail == null ? null : new String(this.detail);
    }

    public int getFirstChild() {
        return this.firstChild;
    }

    public String getToken() {
        return this.token == null ? null : new String(this.token);
    }

    public int getPrevious() {
        return this.previous;
    }

    public int getNext() {
        return this.next;
    }

    public boolean getSubscribed() {
        return this.subscribed;
    }

    public String getTitle() {
        return this.title == null ? null : new String(this.title);
    }

    public int getType() {
        return this.type;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setDetail(String detail) {
        this.detail = detail == null ? null : new String(detail);
    }

    public void setFirstChild(int value) {
        this.firstChild = value;
    }

    public void setToken(String token) {
        this.token = token == null ? null : new String(token);
    }

    public void setPrevious(int value) {
        this.previous = value;
    }

    public void setNext(int value) {
        this.next = value;
    }

    public void setSubscribed(boolean value) {
        this.subscribed = value;
    }

    public void setTitle(String title) {
        this.title = title == null ? null : new String(title);
    }

    public void setType(int value) {
        this.type = value;
    }
}
