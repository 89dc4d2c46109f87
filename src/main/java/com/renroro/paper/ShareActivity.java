/*
 * Renders a drawing into one bitmap and offers it for sharing. onCreate starts an AsyncTask that
 * paints, in order, a background colour, an optional background photo, the layers named by the
 * extra_text extra, and one text block from stored settings. It then writes the result to
 * images/image.png in the cache directory. On completion the bitmap is shown in im, the loading
 * view is hidden and ready is set; onClick refuses every button until then. Sharing builds an
 * ACTION_SEND intent with a FileProvider URI for that file, either through a general chooser or
 * aimed at one social app's package once it is found installed.
 */
package com.renroro.paper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.k3d.engine.Engine;
import com.k3d.engine.image.BitmapUtil;
import com.mimihy.nyeprs.R;
import com.umeng.analytics.MobclickAgent;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.LoadingView;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.util.BitmapLoader;
import ixtafen.drawboard.util.SocialMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends FragmentActivity
{
    @Bind(R.id.im)ImageView im;
    LoadingView loadingView;
    /**
     * Set by the background task, so the share branches in onClick can use it only after ready is
     * true.
     */
    File imageFile = null;
    Uri shareUri;

    Bitmap bitmap;

    /**
     * Set on the UI thread in showResult; it gates onClick and the recycle in onDestroy.
     */
    Boolean ready = false;

    /**
     * Set when a background photo is expected but fails to load; showResult then shows a toast.
     */
    Boolean photoLost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);

        setContentView(R.layout.activity_share);
        // Must follow setContentView so the view with id im exists when the binder looks it up.
        ButterKnife.bind(this);

        loadingView = (LoadingView) findViewById(R.id.progress);

        loadShareImage();
        MobclickAgent.onEvent(this, "share");
    }

    private void loadShareImage() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            protected Void doInBackground(Void... unused) {
                bitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // The colour is stored as a decimal string parsed by Integer.valueOf; for example,
                // "-1" is 0xFFFFFFFF, opaque white.
                if (BoardGlobals.dbHelper.getBgColor() != null) {
                    canvas.drawColor(Integer.valueOf(BoardGlobals.dbHelper.getBgColor()));
                } else {
                    canvas.drawColor(Color.argb(255, 244, 243, 239));
                }

                // A flag value of 1 means a background photo is stored at getBgUrl.
                if (BoardGlobals.dbHelper.getIshavebg() == 1) {
                    Bitmap photo = BitmapLoader.loadBitmap(BoardGlobals.dbHelper.getBgUrl());

                    if (photo != null) ////Sometimes really fail
                    {
                        // The photo is first fitted inside the canvas with computeScale, then
                        // scaled by it.
                        float scaleRatio = computeScale(photo.getWidth(), photo.getHeight(), BoardGlobals.canvasWidth, BoardGlobals.canvasHeight);

                        photo = BitmapUtil.scaleBitmap(photo, scaleRatio);

                        Matrix photoM = new Matrix();
                        float pX = (BoardGlobals.screenWidth / 2) - photo.getWidth() / 2;
                        float pY = (BoardGlobals.screenHeight / 2) - photo.getHeight() / 2;
                        photoM.postTranslate(pX, pY);
                        photoM = new Matrix();
                        // The photo is drawn using the stored background scale and then the stored
                        // x/y offset, in that order.
                        photoM.postScale(BoardGlobals.dbHelper.getBgScale(), BoardGlobals.dbHelper.getBgScale());
                        photoM.postTranslate(BoardGlobals.dbHelper.getBgX(), BoardGlobals.dbHelper.getBgY());
                        Paint p = new Paint();
                        // Alpha is stored as a percentage: 50 gives (int)(0.5 × 255) = 127.
                        p.setAlpha((int) (BoardGlobals.dbHelper.getBgAlpha() / 100.0f * 255.0f));
                        canvas.drawBitmap(photo, photoM, p);
                    } else {
                        photoLost = true;
                    }
                }

                //绘制图层，解析失败时按单个文件处理
                String intenetPath = getIntent().getStringExtra("extra_text");
                // extra_text is either a JSON object whose "big" array lists layers, or a plain
                // file name; a JSONException falls through to the single-file case.
                try
                {
                    JSONObject jsonObject = new JSONObject(intenetPath);
                    JSONArray jsonArray = jsonObject.getJSONArray("big");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject j = new JSONObject(jsonArray.get(i).toString());
                        int display = j.getInt("display");
                        // Only entries with display 0 are drawn, each at 0,0 with no scaling, in
                        // array order, so later entries paint over earlier ones.
                        if (display == 0)
                        {
                            // Layer paths are relative to the app files directory; a missing or
                            // undecodable file is skipped.
                            Bitmap bitmap1 = BitmapFactory.decodeFile(Engine.getContext().getFilesDir()+"/"+new JSONObject(jsonArray.get(i).toString()).getString("path"));
                            if (bitmap1 == null) continue;
                            bitmap1 = bitmap1.copy(Bitmap.Config.ARGB_8888,true);
                            canvas.drawBitmap(bitmap1,0,0,null);
                            bitmap1.recycle();
                            bitmap1 = null;
                        }
                    }

                }catch (JSONException e)
                {
                    e.printStackTrace();
                    // The fallback treats the whole extra as a path relative to the files
                    // directory; if the file is missing, no layer is drawn.
                    Bitmap bitmap1 = BitmapFactory.decodeFile(Engine.getContext().getFilesDir()+"/"+intenetPath);
                    if (bitmap1 != null) {
                        bitmap1 = bitmap1.copy(Bitmap.Config.ARGB_8888,true);
                        canvas.drawBitmap(bitmap1,0,0,null);
                        bitmap1.recycle();
                        bitmap1 = null;
                    }
                }




                // Only the first element of the stored text array is drawn.
                String textJson = BoardGlobals.dbHelper.getText();
                if (textJson != null && !textJson.equals("")) {
                    try {
                        JSONArray array = new JSONArray(textJson);
                        JSONObject json = (JSONObject) array.get(0);
                        // The stored size is multiplied by screen density; a density of 2 with
                        // fontSize 16 gives 32 px.
                        float fontSize = getResources().getDisplayMetrics().density;
                        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

                        textPaint.setColor(json.getInt("fontColor"));
                        textPaint.setTextSize(fontSize * json.getInt("fontSize"));

                        try {
                            // The font is looked up by file name in /system/fonts; any failure
                            // keeps the default typeface.
                            Typeface typeface = Typeface.createFromFile("/system/fonts/" + json.getString("fontType"));
                            textPaint.setTypeface(typeface);
                        } catch (Exception e) {
                        }

                        String text = json.getString("text");
                        Layout.Alignment textAlign = null;
                        // Align values are the Gravity constants LEFT, CENTER and RIGHT; any
                        // other value leaves textAlign null.
                        if (json.getInt("align") == Gravity.LEFT) {
                            textAlign = Layout.Alignment.ALIGN_NORMAL;
                        }

                        if (json.getInt("align") == Gravity.CENTER) {
                            textAlign = Layout.Alignment.ALIGN_CENTER;
                        }

                        if (json.getInt("align") == Gravity.RIGHT) {
                            textAlign = Layout.Alignment.ALIGN_OPPOSITE;
                        }

                        // Wraps the text to width w with a line-spacing multiplier of 1 and no
                        // extra spacing; textAlign may be null, as noted above.
                        StaticLayout staticLayout = new StaticLayout(text, textPaint, json.getInt("w"), textAlign, 1.0f, 0.0f, false);
                        // The translate comes after every other drawing, so moving the origin to
                        // x,y affects only the text.
                        canvas.translate(json.getInt("x"), json.getInt("y"));
                        staticLayout.draw(canvas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }



                // The same file name is used each time, so each render replaces the previous
                // image.
                File cacheDir = new File(getCacheDir(), "images");
                cacheDir.mkdirs();
                imageFile = new File(cacheDir, "image.png");
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(imageFile);
                    // write the compressed bitmap at the destination specified by filename.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            protected void onPostExecute(Void unused) {
                showResult(unused);
            }

            protected void showResult(Void unused) {
                // Runs on the UI thread after doInBackground, so im and loadingView are touched
                // here rather than in the task.
                im.setImageBitmap(bitmap);
                loadingView.setVisibility(View.GONE);
                ready = true;

                if(photoLost)
                {
                    Toast.makeText(Engine.getContext(),Engine.getContext().getResources().getText(R.string.tip_photo_lose),Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * 获取src到dst的最大比例
     */
    public float computeScale(float origW,float origH,float maxW,float maxH)
    {
        // Fits orig into max while keeping the aspect ratio, starting from the longer side. For
        // example, 1200×1000 into 1000×600 first gives 1000/1200 ≈ 0.83; the height would be 833 >
        // 600, so it becomes 600/1000 = 0.6.
        float scale = 1.0f;

        if(origW>=origH)
        {
            scale = maxW/origW;

            if(scale*origH>maxH)
            {
                scale = maxH/origH;
            }

        }
        else {
            scale = maxH/origH;

            if(scale*origW>maxW)
            {
                scale = maxW/origW;
            }
        }

        return scale;
    }

    /**
     * Starts this activity with its extras; extra_text is what the render task reads.
     */
    public static void start(Context context, long path, String text,String key) {
        context.startActivity(new Intent(context, ShareActivity.class)
                .putExtra("extra_path", path)
                .putExtra("extra_text",text)
                .putExtra("extra_key",key)
        );
    }

    public void onClick(View v) {
        // Any click before the render finishes only shows a wait toast.
        if (!ready) {
            Toast.makeText(this, R.string.waitforloading, Toast.LENGTH_SHORT).show();
        } else {
            SocialMedia media = null;
            switch (v.getId()) {
                case R.id.home:
                    finish();
                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.share:
                    // General share: the chooser starts only if queryIntentActivities on it finds
                    // at least one activity.
                    shareUri = FileProvider.getUriForFile(this, "ixtafen.drawboard", imageFile);
                    Intent intent  =new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png;text/plain");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT,"#PaperOne" + "\n" + "https://play.google.com/store/apps/details?id=com.example.drawapp");
                    intent.putExtra(Intent.EXTRA_STREAM,shareUri);
                    Intent i = Intent.createChooser(intent, getString(R.string.share));
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, 0);
                    int NumberofAppsFound = resInfoList.size();
                    if(NumberofAppsFound>0)
                    {
                        startActivity(i);
                    }

                    break;
                case R.id.facebook:
                    media = SocialMedia.FACEBOOK;
                    MobclickAgent.onEvent(this, "facebook");
                    break;
                case R.id.twitter:
                    media = SocialMedia.TWITTER;
                    MobclickAgent.onEvent(this, "twitter");
                    break;
                case R.id.instagram:
                    media = SocialMedia.INSTAGRAM;
                    MobclickAgent.onEvent(this, "instagram");
                    break;
                case R.id.google_plus:
                    media = SocialMedia.GOOGLE_PLUS;
                    MobclickAgent.onEvent(this, "google_plus");
                    break;
            }

            // media is set only by the four social buttons; for the other buttons it stays null
            // and nothing more happens.
            if (media != null) {
                if (!isAppInstalled(media.packageName)) {
                    Toast.makeText(this, this.getString(R.string.format_no_app, new Object[]{media.displayName}), Toast.LENGTH_SHORT).show();
                } else {
                    String shareText = "#PaperOne" + "\n" + "https://play.google.com/store/apps/details?id=com.example.drawapp";

                    shareUri = FileProvider.getUriForFile(this, "ixtafen.drawboard", imageFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // setPackage limits the intent to the chosen app's package.
                    shareIntent.setPackage(media.packageName);
                    shareIntent.setType("image/*");

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#PaperOne");
                    shareIntent.putExtra(Intent.EXTRA_TITLE, shareText);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(Intent.createChooser(shareIntent, "send"));

                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);
                    int NumberofAppsFound = resInfoList.size();


                    if(NumberofAppsFound>0)
                    {
                    }

                }
            }
        }
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only a finished render is recycled; one still drawing, or not begun, is left to it.
        if (ready) bitmap.recycle();
        Logger.error("ShareActivity onDestroy ");
    }

    @Override
    public void onDetachedFromWindow()
    {

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
