package app.automation;

public final class UserRecord {
    public String id;
    public String name;
    public long createdAt;
}
