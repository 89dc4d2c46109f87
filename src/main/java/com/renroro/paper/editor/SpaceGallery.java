/*
 * Builds a horizontally scrolling gallery of space covers: a create slot at content position 0,
 * then one cover per stored space at position k, at x = k*cellWidth + width/2. A tap on the slot,
 * a cover or its label leads to creating a space, opening a CoverCard or opening the detail page.
 * A held press on a cover is tracked frame by frame in onLoad. setMode brings the gallery back
 * after the card, and in edit mode taps on covers feed a CoverEditor instead. Adding and deleting
 * shift the covers, resize the scroll bounds and update the "nowSpace" preference, which the
 * constructor reads to pick the starting cover.
 */
package com.renroro.paper.editor;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PicaureEntity;
import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.core.Texture;
import com.k3d.engine.scene.anim.Animation;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.support.Haptics;
import com.k3d.engine.support.PrefsStore;
import com.k3d.engine.text.TextSprite;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenProperty;
import com.renroro.paper.PaperOneScene;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.effects2.FadeEffect;
import com.mimihy.nyeprs.R;
import com.umeng.analytics.MobclickAgent;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.util.BitmapUtils;
import ixtafen.drawboard.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpaceGallery extends BitmapMesh {
	PaperOneScene activity;

	private float labelOffset;
	private float imageHeight;
	SidePanel sidePanel;
	/**
	 * Mode values read by setMode; any other value makes setMode do nothing.
	 */
	public static int MODE_BROWSE=0;
    public static int MODE_EDIT=1;
	/**
	 * Distance between neighbouring cells: 680 units, scaled and widened by 1.2, e.g. 816 at scale
	 * 1.
	 */
	float cellWidth=680 * EngineConfig.scale * 1.2f;
	BitmapMesh settingsButton;
	private boolean loaded=false;
	ScrollLayer spaceList;
	public CoverSprite selectedSpace;
	CoverCard coverCard;
	/**
	 * True only between setMode(MODE_EDIT) and the editor's onDone or setMode(MODE_BROWSE). While
	 * true, the create slot and labels ignore taps and a tapped cover retargets coverEditor.
	 */
	Boolean editMode=false;
	CoverEditor coverEditor;
	/**
	 * Long-press state: set when a cover is pressed outside edit mode, counted in onLoad, and
	 * cleared on the gallery's onUp, on moving too far, or once the detail page opens.
	 */
	boolean longPressPending=false;
	float panelY;
	float touchDownX;
	float touchDownY;
	int pressFrames=0;
	private Texture coverTexture ;
	public SpaceGallery(PaperOneScene activity) {
		BitmapMesh pic = new BitmapMesh(R.drawable.bg);
		pic.setScaleXY(Renderer.width *1.05f/ pic.pivotX, Renderer.height*1.05f/ pic.pivotY);
		addChild(pic);

		this.activity = activity;
		coverTexture = new Texture(R.drawable.cover_projection,true);
		spaceList = new ScrollLayer((int) Renderer.width,(int)Renderer.height);
		spaceList.consumeMoves = false;
		this.addChild(spaceList);
		spaceList.scrollHorizontal = true;

		// Position 0 of the scroll content holds this create slot; covers start at position 1,
		// which indexOfSpace, addNewCover and deleteSpace rely on.
		CoverSprite buttonSlot = new CoverSprite();
        buttonSlot.setPivot(Renderer.width/2, Renderer.height/2);
		buttonSlot.setXY(Renderer.width/2, Renderer.height/2);
		spaceList.content.addChild(buttonSlot);
         
		final BitmapMesh addIcon = new BitmapMesh(R.drawable.icon_add);
		buttonSlot.addChild(addIcon);

		addIcon.touchEnabled = true;
		addIcon.setDelegate(new TouchDelegate() {
			@Override
			public boolean isFinished() {
				if (!editMode) {
					FadeEffect.pulseAlpha(addIcon);
				}
				return false;
			}
			@Override
			public void cancel() {
				// Opens the name dialog prefilled with "Untitled"; the entered name goes to
				// addNewCover.
				if (!editMode) {
					new InputDialog(activity, Engine.getContext().getString(R.string.input_space_name), "Untitled").setListener(new InputDialog.InputListener() {
						@Override
						public void onInput(String name) {
							addNewCover(name);
						}
					});
				}
			}

		});
		TextSprite spaceName = new TextSprite(TextSprite.renderText(
				ColorBuffers.fontSize(80),
				"sans", Engine.getContext().getString(R.string.create_space),
				Color.rgb(255, 255, 255)));

        spaceName.setY(addIcon.pivotY/2+spaceName.pivotY * 1.5f);
		buttonSlot.addChild(spaceName);
		// Kept because createSpaceItem puts every label at this offset, so it must be set before
		// the loop below builds the covers.
		labelOffset = addIcon.pivotY/2+spaceName.pivotY * 1.5f;
		spaceList.setY(-spaceName.pivotY/2/2*EngineConfig.scale-Renderer.topOffset);

		ArrayList<PaperSpace> spaces = SpaceManager.getInstance().spaces;
		for (int i = 0; i < spaces.size(); i++) {
			createSpaceItem(spaces.get(i), i);
		}
		// The last opened space id picks the starting cover; null or an unknown id gives position
		// 0, the create slot.
		BoardGlobals.name =PrefsStore.getInstance().getString("nowSpace",null);
		int spaceIndex = indexOfSpace(BoardGlobals.name);
		// One cell per space plus a screen width, e.g. 3 spaces at scale 1 give 3*816 + width.
		spaceList.setBounds((int) (spaces.size()*(680 * EngineConfig.scale)*1.2f + Renderer.width), (int) Renderer.height);
		// The cover at position k sits at k*cellWidth + width/2, so this offset moves it to x 0 in
		// the list; e.g. k = 2 at scale 1 gives -1632 - width/2.
		spaceList.content.setX(-spaceIndex*cellWidth-Renderer.width/2);
		settingsButton = new BitmapMesh(R.drawable.icon_setting);
		settingsButton.setX(- Renderer.width/2+settingsButton.pivotX/1.5f);
		settingsButton.setY(- Renderer.height/2+settingsButton.pivotY/1.5f);
		this.addChild(settingsButton);
		settingsButton.touchEnabled = true;
		settingsButton.setDelegate(new TouchDelegate() {
			@Override
			public boolean isFinished() {
				FadeEffect.pulseAlpha(settingsButton);
                return false;
			}

			@Override
			public void cancel() {
				BoardGlobals.paper.addDrawLayer();
			}

		});

		// Half the height left after the icon, two label heights and the top offset; e.g. height
		// 1920, icon pivotY 100, label pivotY 40, offset 0 give 870, and the next line gives 960 -
		// 435 = 525.
		panelY = (Renderer.height - addIcon.pivotY - spaceName.pivotY * 2-Renderer.topOffset) / 2;
		panelY = Renderer.height / 2 - panelY / 2-Renderer.topOffset;
		// Must follow the panelY computation, since the panel takes its Y from it.
		initPanel();

		this.touchEnabled = true;
		setDelegate(new TouchDelegate() {

			@Override
			public void onUp(float x, float y) {
				// An up event anywhere on the gallery disarms the long press that onLoad is
				// counting.
				longPressPending = false;
			}

		});
	}

	private void initPanel() {
		sidePanel = new SidePanel(panelY);



		sidePanel.setListener(new SidePanel.SidePanelListener() {

		});
		addChild(sidePanel);
	}
	/**
	 * Matches content children by spaceId; a null or unmatched name returns 0, the create slot's
	 * position.
	 */
	private int indexOfSpace(String name) {
		if (name != null) {
			for (int i = 0; i < spaceList.content.getSize(); i++) {
				CoverSprite sprite = (CoverSprite) spaceList.content.getChild(i);
				if (name.equals(sprite.spaceId)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Builds a cover for one space and inserts it at content position index+1, after the slot;
	 * callers adjust the other covers and the bounds.
	 */
	private CoverSprite createSpaceItem(final PaperSpace space, int index) {
		final CoverSprite item = new CoverSprite("images/"+
				space.getCover(),
				space.getCoverPath(), true);


		item.spaceId = space.getSpaceid();
		BitmapMesh loading = new BitmapMesh(R.drawable.imageload);

		// Position index+1 under the slot formula, e.g. index 0 lands at cellWidth + width/2.
		item.setX(cellWidth * (index + 1) + Renderer.width/2);
		item.setY(Renderer.height / 2);
		item.placeholder = loading;
		spaceList.content.insertChild(item, index + 1);
		final BitmapMesh emptyThumbnail = new BitmapMesh();
		item.addChild(emptyThumbnail);
		final TextSprite spaceName = new TextSprite(TextSprite.renderText(
				ColorBuffers.fontSize(55),
				"sans", space.getName(),
				Color.rgb(244,243,239)));
		item.addChild(spaceName);
		item.setLabel(spaceName);
		spaceName.touchEnabled = true;
		// Outside edit mode, a tap on the label selects this cover and opens its detail page.
		spaceName.setDelegate(new TouchDelegate() {
			@Override
			public boolean isFinished() {
				return false;
			}
			@Override
			public void cancel() {
				if (!editMode) {
					selectedSpace = item;
					new DetailPage(activity, item);
				}
			}
		});
     

		BitmapMesh triangle = new BitmapMesh(R.drawable.icon_triangle);
		triangle.setX(spaceName.pivotX/2+triangle.pivotX);

		spaceName.addChild(triangle);
		spaceName.setPivot(cellWidth, spaceName.pivotY * 3);

		item.setPivot(680 * EngineConfig.scale, 920 * EngineConfig.scale);
		imageHeight = loading.pivotY;
		// Each cover gets its own mesh, bound by id to the single coverTexture created in the
		// constructor.
		BitmapMesh r = new BitmapMesh(coverTexture.getWidth(), coverTexture.getHeight(), 1, 1);
		r.setTextureId(coverTexture.getName());
		r.autoRelease = false;
		r.setY(920 * EngineConfig.scale / 2);
		item.addChild(r);
		item.addChild(loading);
		spaceName.setY(labelOffset);
		item.touchEnabled = true;
		item.setDelegate(new TouchDelegate() {

			@Override
			public boolean isFinished() {
				// Records the press point and zeroes the frame count that onLoad compares and
				// counts against.
				if (!editMode) {
					touchDownX = ColorBuffers.touchX;
					touchDownY = ColorBuffers.touchY;
					longPressPending = true;
					pressFrames = 0;
					selectedSpace = item;
				}

				return false;
			}

			@Override
			public void cancel() {
				// Taps do nothing while the cover sprite is null.
				if (item.coverSprite != null) {
					if (editMode) {
						selectedSpace = item;
						// coverEditor exists here because setMode(MODE_EDIT) creates it in the
						// same call that turns editMode on.
						coverEditor.setTarget(selectedSpace);
						// Moves the picture held in BoardGlobals.dbHelper into this space and
						// saves it through the picture DAO.
						BoardGlobals.dbHelper.setSpaceid(selectedSpace.spaceId);

						DatabaseProvider.getInstance().getPictureDao().update(BoardGlobals.dbHelper);
					} else {

						spaceList.setVisible(false);
						spaceList.stopScroll();
						selectedSpace = item;
						// setMode later shows the selected cover's first child again.
						emptyThumbnail.setVisible(false);
						showSpaceEditor();
					}
				}

			}

		});

		return item;
	}

	/**
	 * Hides the gallery controls, which setMode shows again. Saving the id makes the next
	 * constructor start on this cover.
	 */
	final void showSpaceEditor() {
		settingsButton.setVisible(false);
		sidePanel.setVisible(false);
		coverCard = new CoverCard(this, selectedSpace,spaceList.getY());

		PrefsStore.getInstance().putString("nowSpace", selectedSpace.spaceId);

		addChild(coverCard);
	}

	public void addNewCover(final String name) {
		// size counts the create slot, so before the insert it equals the new number of spaces.
		int size = spaceList.content.getSize();
		for (int i = 0; i < size; i++) {
			BitmapMesh child = (BitmapMesh) spaceList.content.getChild(i);
			child. setScaleXY(1, 1);
			// Covers above position 1 jump one cell right at once, from k*cellWidth to
			// (k+1)*cellWidth plus width/2. Their running tweens are killed first.
			if (i > 1) {
				NodePool.killTweensOf(child);
				child.setX(cellWidth * (i + 1)+ Renderer.width/2);
			}
			// Only the cover next to the slot slides, over 0.75 s, clearing position 1 for the new
			// cover. Position 0 is not moved.
			if (i == 1) {
				NodePool.animate(child, 0.75f, new TweenProperty("x", cellWidth * (i + 1)+ Renderer.width/2));
			}
		}
		// Index 0 places the new cover at position 1, x = cellWidth + width/2, where it grows from
		// scale 0.
		CoverSprite newItem = createSpaceItem(SpaceManager.getInstance().createSpace(name), 0);
		newItem. setScaleXY(0, 0);
		NodePool.animate(newItem, 0.75f, new TweenProperty("scaleX", 1), new TweenProperty("scaleY", 1));
		spaceList.scrollTo(-newItem.getX());
		// With 3 existing covers, size is 4 and the bounds become 4*cellWidth + width, the
		// constructor's formula for 4 spaces.
		spaceList.setBounds((int) (size*(680 * EngineConfig.scale)*1.2f + Renderer.width), (int) Renderer.height);

        // The stored count starts at 1, is sent as coverCount with the new_cover event, then saved
        // incremented, so the first event reports 1.
        int countcoverInt=PrefsStore.getInstance().getInt("new_cover",1);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("coverCount", String.valueOf(countcoverInt));
		MobclickAgent.onEvent(Engine.getContext(), "new_cover", map);
        countcoverInt++;
		PrefsStore.getInstance().putInt("new_cover",countcoverInt);

	}

	public void deleteSpace(final String id) {

		// The confirmation dialog is built in a runnable kept in the shared Callbacks.uiTask field
		// and posted through the engine handler.
		com.k3d.engine.support.Callbacks.uiTask=new Runnable() {
    		@Override
    		public void run() {

new ConfirmDialog(Engine.getContext(),Engine.getContext().getString(R.string.delete_folder),true).setListener(new ConfirmDialog.ConfirmListener() {
@Override
public void onPositive() {
	// After confirmation, file cleanup, row deletion and the removal animation are queued together
	// as one surface view event.
	Engine.getSurfaceView().queueEvent(new Runnable() {
		@Override
		public void run() {
			// remove the stored image files of every picture in this space
			List<PicaureEntity>  list=SpaceManager.getInstance().queryPictures(id);
			File smallPath=null;
			for (int i = 0; i < list.size(); i++) {
				try {
					// A picture path in JSON form names a "small" file and a "big" array of
					// objects with a "path"; each is a file under the app's files directory.
					JSONObject jso=new JSONObject(list.get(i).getPath());
					JSONArray array=jso.getJSONArray("big");
					smallPath=new File(Engine.getContext().getFilesDir()+"/"+jso.getString("small"));
					if (smallPath.exists()) {
						smallPath.delete();
					}
					for (int j = 0; j < array.length(); j++) {
						JSONObject json=new JSONObject(array.get(j).toString());
						smallPath=new File(Engine.getContext().getFilesDir()+"/"+json.getString("path"));
						if (smallPath.exists()) {
							smallPath.delete();
						}
					}
				} catch (JSONException e) {
					// A path that is not JSON is taken as a plain file name, and both it and its
					// "small_" copy are deleted.
					e.printStackTrace();
					smallPath=new File(Engine.getContext().getFilesDir()+"/small_"+list.get(i).getPath());
					if (smallPath.exists()) {
						smallPath.delete();
					}
					smallPath=new File(Engine.getContext().getFilesDir()+"/"+list.get(i).getPath());
					if (smallPath.exists()) {
						smallPath.delete();
					}
				}

			}
			
			
			
			// The 0.3 s tween on the gallery is used for its start hook, which deletes the space's
			// row and starts the removal animation.
			NodePool tween = NodePool.animate(SpaceGallery.this, 0.3f);
			tween.setOnStart(new Animation.OnStart() {
				@Override
				public void run() {
					int size = spaceList.content.getSize();
					CoverSprite sprite = null;
					// Starts at 1 to skip the create slot; the delete runs once for each cover
					// carrying this id.
					for (int i = 1; i < size; i++) {
						CoverSprite item = (CoverSprite) spaceList.content.getChild(i);
						if (item.spaceId.equals(id)) {
							sprite = item;
							DatabaseProvider.getInstance().getDatabase().delete
							(DatabaseProvider.getInstance().getPaperSpaceDao().getTablename(), "SPACEID=?", new String[]{id});
						}
					}
					animateRemoval(sprite);
				}
			});
			Engine.getSurfaceView().requestRender();
		}
	});
	
	Engine.getSurfaceView().requestRender();
	}

	@Override
	public void onNegative() {

	}

});
    			
}
    	};
Engine.getHandler().post(com.k3d.engine.support.Callbacks.uiTask);
}

	/**
	 * Draws the cover into a new framebuffer and shrinks that image to nothing. Meanwhile the
	 * other covers move to their slots, and the neighbour becomes the saved current space.
	 */
	private void animateRemoval(final BitmapMesh item) {
		// render the removed cover into a texture and shrink that snapshot away
		final String name = "SMS" + UUID.randomUUID();
		// The framebuffer is 2*pivotX by 2.5*pivotY, drawn at scale 512/height; e.g. a height of
		// 1024 gives 0.5.
		final int width = (int) (item.pivotX * 2);
		final int height = (int) (item.pivotY * 2.5);
		int format = Engine.getRenderManager().allocate(width, height);
		int[] pixels = Engine.getRenderManager().createFramebuffer(width, height, format);
		Engine.getFramebufferManager().addFramebuffer(name, width, height, format, pixels);
		Engine.getRenderManager().drawToFramebuffer(item, name, 512f / height);

		final BitmapMesh thumb = new BitmapMesh(width, height,2,1);
		thumb.setTexture(name);
		thumb.setSelected(true);
		// Position 1 is just above the background image, the first child the constructor adds.
		insertChild(thumb, 1);
		thumb.setColor(ColorBuffers.colorOf(item));
		final NodePool tween = NodePool.animate(thumb, 0.3f,
				new TweenProperty("Ease", 27), new TweenProperty("scaleX", 0), new TweenProperty("scaleY", 0));
		tween.setOnStart(new Animation.OnStart() {

			@Override
			public void run() {
				tween.target.attachToParent();
			}
		});

		// One more than the removed cover's content position, e.g. position 2 gives 3.
		float index = spaceList.content.indexOf(item) + 1;
		item.attachToParent();

		int size = spaceList.content.getSize();
		CoverSprite newSelectedItem = null;
		float newSelectedX = 0;
		for (int i = 0; i < size; i++) {
			CoverSprite child = (CoverSprite) spaceList.content.getChild(i);
			child.setScaleXY(1, 1);
			// Every other cover except the slot snaps to cellWidth*i + width/2; e.g. position 4
			// goes to 4*cellWidth + width/2.
			if (i > 0 && i != index - 1 && i != index) {
				NodePool.killTweensOf(child); 
				child.setX(cellWidth * (i - 1 + 1) + Renderer.width/2);
			}
			// The cover at position index-1, where the removed cover sat, slides over 1 s and
			// becomes the saved current space.
			if (i == index - 1) {
				newSelectedItem = child;
				newSelectedX = cellWidth * (i - 1 + 1)+ Renderer.width/2;
				NodePool.animate(child, 1f, new TweenProperty("x", cellWidth * (i - 1 + 1)+ Renderer.width/2), new TweenProperty("Ease", 27));
				PrefsStore.getInstance().putString("nowSpace", child.spaceId);
			}

			if (i == index) {
				NodePool.animate(child, 0.75f, new TweenProperty("x", cellWidth * (i - 1 + 1)+ Renderer.width/2),
						new TweenProperty("Ease", 27));

			}
		}
		// With no cover at that position, the list scrolls to the last child's x and nowSpace is
		// cleared, so the next constructor starts at the slot.
		if (newSelectedItem == null) {
			newSelectedX =spaceList.content.getChild(size - 1).getX();
			PrefsStore.getInstance().putString("nowSpace", null);
		}
		spaceList.scrollTo(-newSelectedX);
		// One cell per cover after the slot, e.g. size 4 gives 3*cellWidth + width.
		spaceList.setBounds((int) ((size - 1)*cellWidth + Renderer.width), (int) Renderer.height);
	}

	public void stopDrag() {
		spaceList.stopDrag();
	}

	/**
	 * Called when the drawing board returns without saving: the open cover's gallery shrinks its
	 * enlarged picture back into the grid, on the engine queue.
	 */
	public void refresh() {
		// Requires the coverCard made by showSpaceEditor.
		Engine.getTaskQueue().post(new Runnable() {
			@Override
			public void run() {
				coverCard.closeEditor();
			}
		});
		Engine.getSurfaceView().requestRedraw();
	}

	/**
	 * Both modes show the list again, move selectedSpace to x 0 and fade the other visible
	 * children in over 0.31 s. selectedSpace must be set and still be in the content.
	 */
	public void setMode(int mode){
          if(mode==MODE_BROWSE){
        	  editMode=false;
              spaceList.setVisible(true);
              spaceList.content.setX(-cellWidth * selectedSpace.getParent().indexOf(selectedSpace)-Renderer.width/2);
              for (int i = 0; i < spaceList.content.getSize(); i++) {
            	  BitmapMesh child = (BitmapMesh) spaceList.content.getChild(i);
            	  if (child.isVisible2() && !child.isSameAs(selectedSpace)) {
            		  child.opacity = 0;
            		  NodePool.animate(child, 0.31f, new TweenProperty("alpha", 1));
            	  }
              }

              // The throwaway mesh is tweened only for its callback, which shows the selected
              // cover's first child.
              NodePool.animate(new BitmapMesh(), 0.51f, new TweenProperty("progress", 1)).setOnStart(new Animation.OnStart() {
            	  public void run() {
            		  selectedSpace.getChild(0).setVisible(true);
            	  }
              });

              settingsButton.setVisible(true);
              sidePanel.setVisible(true);
          }
          // Edit mode dims the slot's first two children to 0.1; onDone restores them.
          if(mode==MODE_EDIT){
        	  editMode=true;
              ((BitmapMesh) spaceList.content.getChild(0)).getChild(0).opacity = 0.1f;
              ((BitmapMesh) spaceList.content.getChild(0)).getChild(1).opacity = 0.1f;
              spaceList.setVisible(true);
              spaceList.content.setX(-cellWidth * selectedSpace.getParent().indexOf(selectedSpace)-Renderer.width/2);
              for (int i = 0; i < spaceList.content.getSize(); i++) {
            	  BitmapMesh child = (BitmapMesh) spaceList.content.getChild(i);
            	  if (child.isVisible2() && !child.isSameAs(selectedSpace)) {
            		  child.opacity = 0;
            		  NodePool.animate(child, 0.31f, new TweenProperty("alpha", 1));
            	  }
              }

              NodePool.animate(new BitmapMesh(), 0.51f, new TweenProperty("progress", 1)).setOnStart(new Animation.OnStart() {
            	  public void run() {
            		  selectedSpace.getChild(0).setVisible(true);
            	  }
              });


              // A new editor is created and inserted at position 1 on each entry into edit mode;
              // cover taps set its target.
              coverEditor = new CoverEditor();
              insertChild(coverEditor, 1);
              coverEditor.setListener(new CoverEditor.CoverEditorListener() {

            	  @Override
            	  public void onDone() {
            		  editMode = false;
            		  settingsButton.setVisible(true);
            		  sidePanel.setVisible(true);
            		  ((BitmapMesh) spaceList.content.getChild(0)).getChild(0).opacity = 1;
            		  ((BitmapMesh) spaceList.content.getChild(0)).getChild(1).opacity = 1;
              }
              });
          }
	}

	/**
	 * The space looked up for selectedSpace must exist. The old file is resolved under the app's
	 * files directory, and the new path is saved through the space DAO before the sprite reloads
	 * it.
	 */
	public void changeCover(String coverPath) {
		PaperSpace space = SpaceManager.getInstance().findSpaceBySpaceId(selectedSpace.spaceId);

		if (space.getCoverPath() != null) {
			File file = new File(Engine.getContext().getFilesDir()+"/"+space.getCoverPath());
			if (file.exists()) {
				file.delete();
			}

		}
		// The old cover file is deleted first, so the space never points at two files.
		space.setCoverPath(coverPath);
     DatabaseProvider.getInstance().getPaperSpaceDao().update(space);

		selectedSpace.reloadCustomCover(coverPath);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// a press held still for more than 30 frames opens the detail page
		if (longPressPending) {
			// Moving more than 20 scaled units from the press point cancels the long press.
			float distance = BitmapUtils.distance(touchDownX, touchDownY, ColorBuffers.touchX, ColorBuffers.touchY);
			if (distance > 20 * EngineConfig.scale) {
				longPressPending = false;
			}else {
				pressFrames++;

				// Each call while still adds one, so the page opens on the 31st.
				if (pressFrames > 30) {
					// Queues the detail page and posts the vibration to the main thread. The press
					// is then disarmed so it fires only once.
					Engine.getSurfaceView().queueEvent(new Runnable() {

						@Override
						public void run() {
							new DetailPage(activity, selectedSpace);
						}
					});

					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							Haptics.vibrate();

						}
					});
					longPressPending = false;
				}
			}
		}

	}
}
