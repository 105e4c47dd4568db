package app.automation;

import android.content.Context;
import android.provider.Settings;

import com.almefen.suite.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 卡密激活：到期时间只来自授权服务器的应答。
public abstract class LicenseUtil {

    public static boolean isActiveNow(Context ctx) {
        return ctx.getSharedPreferences("license", 0).getLong("expiry", 0) > System.currentTimeMillis();
    }

    // 把卡密和设备号发给授权服务器，返回要给用户看的应答。
    public static String activate(Context ctx, String key) {
        HttpURLConnection c = null;
        try {
            String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] body = ("key=" + URLEncoder.encode(key, "UTF-8")
                    + "&device=" + URLEncoder.encode(device == null ? "" : device, "UTF-8")).getBytes("UTF-8");
            c = (HttpURLConnection) new URL(ctx.getString(R.string.license_url)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = c.getOutputStream();
            try { os.write(body); } finally { os.close(); }
            InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            JSONObject answer = new JSONObject(is == null ? "" : SuiteUtils.readText(is));
            long expiry = answer.optLong("expiry", 0);
            if (answer.optBoolean("ok") && expiry > System.currentTimeMillis()) {
                ctx.getSharedPreferences("license", 0).edit().putLong("expiry", expiry).apply();
                return "激活成功";
            }
            return "激活失败：" + answer.optString("msg", "服务器没有给出原因");
        } catch (Exception e) {
            return "激活失败：无法连接授权服务器";
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
