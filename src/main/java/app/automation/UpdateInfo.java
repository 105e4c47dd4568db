package app.automation;

public final class UpdateInfo {
    public int versionCode;
    public String versionName = "";
    public String url = "";
    public String notes = "";
}
