/*
 * Builds the top bar of the settings screen: a background image stretched across the renderer
 * width, a back button at the left edge and a "Setting" title. The node's pivot is set to the full
 * width and the background's pivotY, which SettingsScene reads to place the bar and the rows under
 * it. The back button pulses its alpha in isFinished and pops the current scene in cancel.
 */
package ixtafen.drawboard.setting;

import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.text.TextLabel;
import com.renroro.paper.effects2.FadeEffect;

import ixtafen.drawboard.R;

public class NavBar extends BitmapMesh {
    public interface Callback {
    }
    TextLabel settingLabel;
    Callback listener;
    BitmapMesh backButton;

    public NavBar() {
        super();

        //background
        BitmapMesh bg = new BitmapMesh(R.drawable.nav_share_bg);
        // The horizontal scale that stretches the background to the full width; for example, a
        // width of 1080 and a pivotX of 540 give 2.
        float density = Renderer.WIDTH / bg.pivotX ;
        bg.setScaleX(density);
        addChild(bg);
        setPivot(Renderer.WIDTH, bg.pivotY);
        //backButton
        backButton = new BitmapMesh(R.drawable.nav_icon_back);
        // Puts the back button at the left edge, offset inward by half its pivotX.
        backButton.setX(-Renderer.WIDTH / 2f + backButton.pivotX / 2f);
        backButton.setSelected(true);
        addChild(backButton);
        backButton.touchEnabled = true;
        backButton.setDelegate(new TouchHandler.TouchDelegate() {
            @Override
            public boolean isFinished() {
                FadeEffect.pulseAlpha(backButton);
                return false;
            }
            @Override
            public void cancel() {
                Engine.getSceneManager().pop();
            }
        });
        //add setting label
        settingLabel = new TextLabel(TextLabel.renderText((int) (48 * EngineConfig.density), "", "Setting", 0xffffffff));
        addChild(settingLabel);
    }

    public void setListener(Callback listener) {
        this.listener = listener;

    }
}
