/*
 * Builds the settings screen as a scene node: a dark backdrop, a NavBar at the top, and two
 * section headings, each followed by one tappable row. Rows are stacked downward through the
 * shared field lastY, which each heading and addItem update after placing themselves, so they must
 * be added in order. Each row carries an action string that its delegate's cancel handler matches
 * to start a feedback email chooser or open the Facebook page, logging an analytics event for
 * each. The scene slides in from the left when created and back out in onPop.
 */
package ixtafen.drawboard.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.ItemBackground;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.renroro.paper.effects.GridMesh;
import com.renroro.paper.effects2.FadeEffect;
import com.umeng.analytics.MobclickAgent;

import ixtafen.drawboard.R;

public class SettingsScene extends BitmapMesh {

    /**
     * Shared row background; its width, height and texture size every row, and releaseResources
     * frees it.
     */
    private ItemBackground item;
    /**
     * Y of the last placed heading or row; the next one is placed relative to it.
     */
    private float lastY;
    /**
     * The nav bar's pivotY, used to start the first heading below the bar.
     */
    private float navY;

    public SettingsScene() {
        super();
        // 注册场景节点到场景管理器
        Engine.getSceneManager().register(this);
        this.touchEnabled = true;
        this.blocksTouch = true;
        //add background
        BitmapMesh background = new BitmapMesh(Renderer.WIDTH, Renderer.HEIGHT, 1, 1);
        background.setColorRgb(44, 49, 66);
        addChild(background);

        NavBar nav = new NavBar();
        // Read before addSettingItems runs, since the first heading is placed from it.
        navY = nav.pivotY;
        nav.setListener(new NavBar.Callback() {
        });
        nav.setY(-Renderer.HEIGHT / 2f + nav.pivotY / 2f);
        addChild(nav);
        //draw items
        addSettingItems();
        // Starts one screen width to the left; the tween brings x to 0 over 0.55 s.
        setX(-Renderer.WIDTH);
        NodePool.animate(this, 0.55f, new PropertyValue[]{
                new PropertyValue("x", 0f),
                new PropertyValue("Ease", 27)
        });
    }

    private void addSettingItems() {
        // Must exist before any addItem call, which reads its size and texture key.
        item = new ItemBackground(R.drawable.setting_item_bg, true);

        TextLabel labelInfor = new TextLabel(TextLabel.renderText((int) (44 * EngineConfig.density), "",
                Engine.getContext().getString(R.string.information), Color.argb(255, 222, 222, 222)));
        addChild(labelInfor);
        labelInfor.setX(-Renderer.WIDTH / 2f + labelInfor.pivotX / 2f + 50 * EngineConfig.density);
        // The first heading sits navY plus 91 density units (182 / 2) below the top edge.
        labelInfor.setY(-Renderer.HEIGHT / 2f + navY + 182 * EngineConfig.density / 2);
        lastY = labelInfor.getY();
        addItem(Engine.getContext().getString(R.string.feedback), "feedback");
        TextLabel SNS = new TextLabel(TextLabel.renderText((int) (44 * EngineConfig.density), "", "SNS", Color.argb(255, 222, 222, 222)));
        addChild(SNS);
        SNS.setX(-Renderer.WIDTH / 2f + SNS.pivotX / 2f + 50 * EngineConfig.density);
        // Places this heading one item height below the feedback row, plus the label's current Y.
        SNS.setY(lastY + SNS.getY() + item.getHeight());
        lastY = SNS.getY();
        addItem("Facebook / Tutorial", "Facebook");
    }

    private void addItem(String name, final String action) {
        final BitmapMesh bg = new BitmapMesh(item.getWidth(), item.getHeight(), 3, 3);
        // Every row shows the shared ItemBackground texture.
        bg.setTextureId(item.getTextureKey());
        GridMesh.setVertexOffsets(bg, (int) Renderer.WIDTH, item.getHeight(), 1f);
        bg.setPivot((int) Renderer.WIDTH, item.getHeight());

        addChild(bg);
        // Each row sits its own pivotY below lastY; for example, lastY 100 and pivotY 60 give 160,
        // which becomes the new lastY at the end.
        bg.setY(lastY + bg.pivotY);

        TextLabel label = new TextLabel(TextLabel.renderText((int) (42 * EngineConfig.density), "", name, Color.argb(255, 222, 222, 222)));

        bg.addChild(label);
        label.setX(-Renderer.WIDTH / 2f + label.pivotX / 2f + 50 * EngineConfig.density);

        BitmapMesh icon = new BitmapMesh(R.drawable.setting_icon_arrow);
        icon.setX(Renderer.WIDTH / 2f - icon.pivotX / 2f - 50 * EngineConfig.density);

        bg.addChild(icon);

        bg.touchEnabled = true;
        bg.setDelegate(new TouchHandler.TouchDelegate() {
            @Override
            public boolean isFinished() {
                FadeEffect.pulseAlpha(bg);
                return false;
            }

            @Override
            public void cancel() {
                // Actions are matched exactly and case-sensitively. "star" opens the store
                // listing, trying the market link first and the web page if no activity handles
                // it, and "about" pushes an AboutScene.
                if (action.equals("star")) {
                    String appPackageName = Engine.getContext().getPackageName();
                    try {
                        Engine.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Engine.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.Google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
                if (action.equals("about")) {
                    Engine.getNavigator().push(new AboutScene());
                }
                if (action.equals("feedback")) {
                    sendFeedback();
                    // The analytics event is logged after the chooser has been started.
                    MobclickAgent.onEvent(Engine.getContext(),"sendemail");
                }
                if (action.equals("Facebook")) {
                    openFacebook();
                    MobclickAgent.onEvent(Engine.getContext(),"openfacebook");
                }
            }
        });
        lastY = bg.getY();
    }

    /**
     * Looks up the installed Facebook app; if it is missing, NameNotFoundException leads to the
     * web page instead. It returns 1 once an activity has been started.
     */
    public int openFacebook() {
        try {
            PackageInfo pi = Engine.getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (pi.versionCode >= 3002850) {
                // from this app version on, the page opens through a facewebmodal link
                final String facebookUrl = "https://www.facebook.com/SampleSketchApp/";
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                Engine.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                Uri uri = Uri.parse("fb://page/SampleSketchApp.Studio");
                Engine.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }

        } catch (PackageManager.NameNotFoundException e) {
            // no Facebook app installed: open the web page
            Engine.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleSketchApp/")));
        }
        return 1;
    }

    /**
     * Builds an ACTION_SEND intent with a recipient, a subject and a single-space body, and wraps
     * it in a chooser so the user picks the mail app. It returns 1 once the chooser is started.
     */
    public int sendFeedback() {
        String[] TO = {"feedback@sketchapp.example"};
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, "cc");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SketchApp Feedback");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
        Engine.getContext().startActivity(Intent.createChooser(emailIntent, "Send Email"));
        return 1;
    }

    @Override
    public void onPop() {
        // Slides the scene back out to the left; the engine runs OnStart callbacks when the tween
        // completes, so it is detached once it is out.
        NodePool.animate(this, 0.55f, new PropertyValue[]{
                new PropertyValue("x", -Renderer.WIDTH),
                new PropertyValue("Ease", 27)})
                .setOnStart(new Callbacks.OnStart() {
                    @Override
                    public void run() {
                        SettingsScene.this.attachToParent();
                    }
                });
    }

    /**
     * Frees the shared row background created in addSettingItems.
     */
    @Override
    public void releaseResources() {
        item.release();
    }


}
