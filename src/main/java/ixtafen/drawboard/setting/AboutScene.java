/*
 * Shows an about screen on the scene graph: a full-screen dark backdrop, the app icon, a version
 * label read from the package manager and a contact image near the bottom. The constructor
 * registers the node with the scene manager and makes it take and block touches. It then starts a
 * 0.55 s tween from scale 1.2 and zero opacity to full size and full opacity. The delegate's
 * cancel callback calls onPop, which unregisters the scene and detaches it.
 */
package ixtafen.drawboard.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;

import ixtafen.drawboard.R;

public class AboutScene extends BitmapMesh {

    public AboutScene() {
        super();
        // 注册场景节点到场景管理器
        Engine.getSceneManager().register(this);
        this.touchEnabled = true;
        this.blocksTouch = true;
        //add background
        BitmapMesh background = new BitmapMesh(Renderer.WIDTH, Renderer.HEIGHT, 1, 1);
        background.setColorRgb(44, 48, 50);
        addChild(background);
        //add icon
        BitmapMesh icon = new BitmapMesh(R.drawable.about_icon);
        // Raises the icon by half its pivotY; the version label is placed below it from this
        // offset.
        icon.setY(-icon.pivotY / 2f);
        addChild(icon);
        //add version label
        String version = "";
        // If the package lookup fails, version stays empty and the label shows only the "V "
        // prefix.
        try {
            PackageInfo info = Engine.getContext().getPackageManager().getPackageInfo
                    (Engine.getContext().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextLabel labelVersion = new TextLabel(TextLabel.renderText((int) (40 * EngineConfig.density), "", "V " + version, Color.argb(255, 222, 222, 222)));
        labelVersion.setY(icon.getY() + icon.pivotY / 2f + labelVersion.pivotY * 2f);
        addChild(labelVersion);
        //add contact
        BitmapMesh contact = new BitmapMesh(R.drawable.about_contact);
        // Anchors the contact image at the bottom: half the renderer height, minus its pivotY and
        // the renderer margin.
        contact.setY(Renderer.HEIGHT / 2f - contact.pivotY - Renderer.margin);
        addChild(contact);
        //set pivot
        setPivot(Renderer.WIDTH, Renderer.HEIGHT);


        setDelegate(new TouchHandler.TouchDelegate() {
            @Override
            public void cancel() {
                onPop();
            }
        });
        // Starts invisible and enlarged so the tween below fades and shrinks it into place.
        opacity = 0;
        setScaleXY(1.2f, 1.2f);
        NodePool.animate(this, 0.55f, new PropertyValue[]{
                new PropertyValue("scaleX", 1f),
                new PropertyValue("scaleY", 1f),
                new PropertyValue("alpha", 1f)
        });

    }

    @Override
    public void onPop() {
        // A tap closes it too, so it leaves the navigation here.
        Engine.getSceneManager().remove(this);
        this.attachToParent();
    }
}
