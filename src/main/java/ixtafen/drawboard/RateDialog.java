/*
 * Shows a rating prompt built from a JSON object. The constructor reads the target package from
 * "pkg", picks a localized title and message from the "language" object, and shows the dialog at
 * once. Confirming logs an analytics event and opens the store page for that package through
 * getMarketIntent; cancelling only notifies the listener. pickUninstalledApp chooses a random
 * not-installed entry from a JSON array of such objects, and isInstalled checks a single package.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评分对话框 + 安装应用
 */
public class RateDialog {
    /**
     * Each button clears this after use, so it fires at most once; set it right after
     * construction, since the dialog is already showing then.
     */
    private RateDialogListener listener;
    String packageName;

    public RateDialog(final Context context, String cancelString, JSONObject json) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        JSONObject rate = null;

        //pkg
        try {
            // A missing "pkg" throws here and skips the localized text as well, leaving rate null
            // for the English fallback below.
            packageName = json.getString("pkg");
            Logger.error("pkg:" + json.getString("pkg"));

            //language
            Locale locale = context.getResources().getConfiguration().locale;
            Logger.error("locale:" + locale.getLanguage() + " " + locale.getCountry());
            // Mapping: zh with country HK or TW becomes zh_HK, any other zh becomes zh_CN, and
            // every other language becomes en_US; for example, zh-TW gives zh_HK and fr-FR gives
            // en_US.
            String language = locale.getLanguage();
            if (language.equals("zh")) {  //中文
                String country = locale.getCountry();
                if (country.equals("HK") || country.equals("TW")) {     //繁体
                    language = "zh_HK";
                } else {
                    language = "zh_CN";
                }
            } else {    //其他
                language = "en_US";
            }

            // A missing "language" object or locale key throws here and leaves rate null.
            rate = json.getJSONObject("language").getJSONObject(language);
            Logger.error("en_US:" + rate);
            builder.setTitle(rate.getString("title"));
            builder.setMessage(rate.getString("info"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This retries with en_US only when the first attempt left rate unset; if this lookup also
        // fails, the dialog shows with no title or message.
        if (rate == null) {
            //en
            try {
                rate = json.getJSONObject("language").getJSONObject("en_US");
                Logger.error("en_US:" + rate);

                builder.setTitle(rate.getString("title"));
                builder.setMessage(rate.getString("info"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        builder.setPositiveButton(context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The store page opens only when a listener is set; without one the button just
                // dismisses.
                if (listener != null) {
                    listener.onGotIt(packageName);
                    listener = null;
                    MobclickAgent.onEvent(context, "got_it");
                    context.startActivity(getMarketIntent(context, packageName));
                }
            }
        });
        builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                    listener = null;
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();


    }

    /**
     * 调用市场app
     *
     * @param packageName
     */
    public static Intent getMarketIntent(Context context, String packageName) {
        // The referrer names this app as the source and is already URL-encoded (%3D is '='); it is
        // appended to both the market and web URLs.
        String referrer = "&referrer=utm_source%3D" + context.getPackageName();
        String url = "market://details?id=" + packageName + referrer;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        boolean marketAvailable = false;
        // The intent is pinned to the first handler whose package starts with com.android; other
        // handlers are skipped.
        List<ResolveInfo> altList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (altList != null) {
            for (ResolveInfo rInfo : altList) {
                if (rInfo.activityInfo == null || rInfo.activityInfo.packageName == null)
                    continue;
                if (rInfo.activityInfo.packageName.startsWith("com.android")) {
                    intent.setPackage(rInfo.activityInfo.packageName);
                    marketAvailable = true;
                    break;
                }
            }
        }

        // With no such handler, the result is a plain web URL for the Play Store page.
        if (!marketAvailable) {
            String path = "https://play.google.com/store/apps/details?" + "id=" + packageName + referrer;

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        }
        return intent;
    }

    /**
     * 从对比表格中选生成一条广告数据
     *
     * @param json 广告表格
     * @return 一条广告数据
     */
    public static JSONObject pickUninstalledApp(Context context, String json) {
        JSONArray newArray = new JSONArray();

        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();

            //筛选掉已经安装过的
            for (int i = count - 1; i >= 0; i--) {
                // Each element is rebuilt from its string form as a separate JSONObject.
                JSONObject app = new JSONObject(String.valueOf(jsonArray.get(i)));
                // A missing "pkg" throws, which ends the whole scan and returns null.
                String pkg = app.getString("pkg");
                // An entry with an empty "pkg" counts as not installed, so it stays eligible.
                if (!isInstalled(context, pkg)) //没安装
                {
                    newArray.put(app);
                }
            }

            //没有则直接退出
            if (newArray.length() > 0) {
                //从表格中随机选一条
                Random random = new Random();
                // With three candidates, nextInt(3) gives each one a one-in-three chance.
                int index = random.nextInt(newArray.length());
                return new JSONObject(String.valueOf(newArray.get(index)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when the input is not a JSON array, when an entry fails to parse, or when every
        // listed app is installed.
        return null;
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        boolean installed;
        try {
            // Unknown packages throw NameNotFoundException; GET_UNINSTALLED_PACKAGES also matches
            // apps removed with their data kept.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    public void setListener(RateDialogListener listener) {
        this.listener = listener;
    }

    public interface RateDialogListener {
        public void onCancel();

        public void onGotIt(String pkg);
    }
}
