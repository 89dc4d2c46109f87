/*
 * Shows the pictures of one paper space as a scrolling three-column grid of thumbnail cells, plus
 * a trailing cell for a new picture, and handles taps on those cells. The constructor reads the
 * space's records, builds the cells and flies them into place. A tap on the new-picture cell opens
 * the drawing board directly; a tap on any other cell shows a menu for continue, cover, delete,
 * share, save, play, move and copy. Opening zooms a copy of the cell to full width and starts the
 * board activity; afterwards refreshPicture or addPicture updates the grid and closeEditor tweens
 * the copy back. State shared across screens lives in BoardGlobals (space name, open record in
 * dbHelper, this scene); scene changes are queued on the surface view, while dialogs and
 * activities are posted to the UI handler.
 */
package com.renroro.paper.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.core.Texture;
import com.k3d.engine.image.BitmapUtil;
import com.k3d.engine.scene.anim.Animation.OnStart;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.support.Callbacks;
import com.k3d.engine.support.PrefsStore;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenProperty;
import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PicaureEntity;
import com.renroro.paper.LoadingFrameLayout;
import com.renroro.paper.ShareActivity;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.effects.BurstEffect;
import com.renroro.paper.effects.GridMesh;
import com.mimihy.nyeprs.R;
import com.umeng.analytics.MobclickAgent;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.DrawBoardActivity;
import ixtafen.drawboard.Html5Activity;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.ConfirmDialog;
import ixtafen.drawboard.util.BitmapLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryScene extends BitmapMesh {
	/**
	 * Set by the copy action to the new record's path JSON and id after the insert.
	 */
	String lastJson;
	Long lastPictureId;
	Listener listener;
	/**
	 * The cell that the open menu or editor acts on. Every menu callback except continue reads
	 * this field rather than the tapped item, and the delete task sets it back to null.
	 */
	public AsyncCoverSprite selectedItem;
	/**
	 * The cell-sized copy that zooms from a cell to full screen when a picture opens; closeEditor
	 * tweens it back.
	 */
	BitmapMesh currentSprite;
	/**
	 * Used by relayout and arrangeItems for slot positions; with 3 columns, cell index 4 lands in
	 * column 1 of row 1.
	 */
	int columns = 3;
	float cellScale=0.25f;
	/**
	 * Each cell is a quarter of the screen width, e.g. 270 px on a 1080 px wide screen; the height
	 * below is a quarter of the height left after the tool bar and status bar.
	 */
	float cellWidth = Renderer.width * cellScale;
	/**
	 * Pixel size of the tool bar dimension resource, truncated to int.
	 */
	int toolHeight=(int) Engine.getContext().getResources().getDimension(R.dimen.tool_h);
	float cellHeight = (Renderer.height - toolHeight -Renderer.statusBarHeight) * cellScale;
	ScrollLayer container;
	Texture shadowImage;
	Texture loadingImage;
	private List<PicaureEntity> pictures;
	float offsetY;
	float offsetX;

	float viewHeight;

	public GalleryScene(CoverSprite cover) {
		BoardGlobals.paperModel = this;
		Engine.getSceneManager().push(this);
		// Later menu actions and requeries find the current space through this global name.
		BoardGlobals.name = cover.spaceId;
		viewHeight = cover.pivotY;
		offsetX = ColorBuffers.computeOffsetX(cover);
		offsetY = ColorBuffers.computeOffsetY(cover);
		// One shadow texture is shared by every cell's shadow mesh and is released in
		// releaseResources.
		shadowImage = new Texture(R.drawable.shadow, true);
		float spacing = ColorBuffers.computeSpacing((int) Renderer.width,
				(int) cellWidth, 2);
		// Records of this space; the list is requeried after a delete and in addPicture, so
		// findPicture sees current ids.
		pictures = SpaceManager.getInstance().queryPictures(cover.spaceId);
		container = new ScrollLayer((int) Renderer.width, (int) Renderer.height);
		container.consumeMoves = true;
		addChild(container);
		container.scrollVertical = true;

		loadingImage = new Texture(R.drawable.imageload, true);
		Log.e("K3dEngine", "picObjs:" + pictures.size());
		// one extra cell at the end is the "new picture" button
		for (int i = 0; i < pictures.size() + 1; i++) {
			AsyncCoverSprite item;
			if (i == pictures.size()) {
				item = new AsyncCoverSprite(R.drawable.icon_new_pic);
				// Layer -1 marks the new-picture cell for the tap handler below.
				item.layer = -1;
			} else {
				// The thumbnail name comes from getSmallPath, so both JSON and plain-name records
				// get a thumbnail.
				item = new AsyncCoverSprite(getSmallPath(pictures.get(i)
						.getPath()), false);
				item.layer = i;
				// findPicture and delete rely on the record id.
				item.pictureId = pictures.get(i).getId();
				// title keeps the full stored path string (JSON or a plain name), which delete,
				// copy, share and set-cover read later.
				item.title = pictures.get(i).getPath();
				item.setPivot(cellWidth, cellHeight);
				item.setName(pictures.get(i).getName());
				BitmapMesh shadow = new BitmapMesh(shadowImage.getWidth(),
						shadowImage.getHeight(), 10, 10);
				shadow.setTextureId(shadowImage.getName());
				shadow.autoRelease = false;
				item.addChild(shadow);
				// Stretches the 10x10 shadow grid to the cell size plus half the shadow texture in
				// each direction.
				GridMesh.setVertexStretch(shadow, shadowImage.getHeight() / 2,
						(int) (cellWidth + shadowImage.getWidth() / 2),
						(int) cellHeight + shadowImage.getHeight() / 2, 10,
						10);
				// The placeholder shows the loading texture until the cell's own thumbnail
				// arrives.
				BitmapMesh thumb = new BitmapMesh(
						loadingImage.getWidth(), loadingImage.getHeight(), 1, 1);
				thumb.autoRelease = false;
				thumb.setTextureId(loadingImage.getName());
				item.placeholder = thumb;
				item.addChild(thumb);
			}
			container.content.addChild(item);
			item.setX(0);
			// Cells start at x 0 and half the cover's pivot height up; relayout moves them right
			// after the loop.
			item.setY(-cover.pivotY / 2.0f);
			item.touchEnabled = true;
			item.setDelegate(new TouchHandler.TouchDelegate() {
				@Override
				public void cancel() {
					if (item.layer == -1) {
						openPicture(item);
					} else {
						showMenu(item);
					}
				}
			});
		}
		// Counts integer rows of pictures only; relayout sets the bounds again right after from
		// the real child count, so this value does not last.
		container.setBounds((int) Renderer.width, (int) (pictures.size()
				/ columns * (cellHeight + spacing)));
		relayout();// 重新排列 所有图片排列好
		arrangeItems();// 第一次进入，小方块飞出的效果
		BitmapMesh last = new BitmapMesh();
		last.touchEnabled = true;
		this.addChild(last);
	}

	private void showMenu(AsyncCoverSprite item) {
		selectedItem = item;
		// The menu works on the record found in the current list, stored globally so the board and
		// renderPicture use the same entity.
		BoardGlobals.dbHelper = findPicture(item.pictureId);
		final PageMenu page = new PageMenu(this);
		page.setListener(new PageMenu.MenuListener() {

			@Override
			public void onContinue() {
				openPicture(item);
			}

			@Override
			public void onSetCover() {
				// Marks the current space as worked on and uses this picture's stored path string
				// as the space cover.
				PaperSpace paperSpace = SpaceManager.getInstance()
						.findSpaceBySpaceId(BoardGlobals.name);
				paperSpace.setIsWork(1);
				paperSpace.setCoverPath(selectedItem.title);
				DatabaseProvider.getInstance().getPaperSpaceDao()
						.update(paperSpace);
			}

			@Override
			public void onDelete() {
				// The confirm dialog is built on the UI thread, so it is posted to the main
				// handler; the file and database work is then queued back on the surface view.
				Callbacks.uiTask = new Runnable() {
					@Override
					public void run() {
						ConfirmDialog delete = new ConfirmDialog(Engine.getContext(), Engine
								.getContext().getString(R.string.delete), true);
						delete.setListener(new ConfirmDialog.ConfirmListener() {
							@Override
							public void onPositive() {
								Engine.getSurfaceView().queueTask(new Runnable() {
									@Override
									public void run() {
										// Stored paths are JSON with a "small" thumbnail name and
										// a "big" array of layer entries that each hold a "path",
										// all relative to the app's files directory.
										try {
											JSONObject json = new JSONObject(
													selectedItem.title);
											JSONArray array = json
													.getJSONArray("big");
											File file = new File(Engine
													.getContext().getFilesDir()
													+ "/"
													+ json.getString("small"));
											if (file.exists()) {
												file.delete();
											}
											for (int i = 0; i < array.length(); i++) {
												JSONObject ox = new JSONObject(
														array.get(i)
																.toString());
												File filex = new File(Engine
														.getContext()
														.getFilesDir()
														+ "/"
														+ ox.getString("path"));
												if (filex.exists()) {
													filex.delete();
												}
											}

										} catch (JSONException e1) {
											// A title that is not JSON is a single file name whose
											// thumbnail is "small_" plus that name, the same rule
											// getSmallPath uses.
											e1.printStackTrace();
											File file = new File(Engine
													.getContext().getFilesDir()
													+ "/"
													+ "small_"
													+ selectedItem.title);
											if (file.exists()) {
												file.delete();
											}
											File file2 = new File(Engine
													.getContext().getFilesDir()
													+ "/" + selectedItem.title);
											if (file2.exists()) {
												file2.delete();
											}
										}
										// pictureId holds the record id, so this deletes the
										// picture row.
										DatabaseProvider
												.getInstance()
												.getPictureDao()
												.deleteByKey(Long.valueOf(selectedItem.pictureId));
										// Plays the burst effect on the deleted cell before the
										// list is requeried and the grid is laid out again.
										new BurstEffect(selectedItem);
										selectedItem = null;
										// The requery keeps findPicture from returning the deleted
										// record.
										pictures = SpaceManager.getInstance()
												.queryPictures(BoardGlobals.name);
										relayout();
										Engine.getLoader().hide();
									}
								});
								Engine.getLoader().hide();
							}

							@Override
							public void onNegative() {
							}
						});

					}
				};
				Engine.getHandler().post(Callbacks.uiTask);

			}

			@Override
			public void onShare() {
				Callbacks.uiTask = new Runnable() {
					@Override
					public void run() {
						// Passes the stored path string to the share screen from the UI thread.
						ShareActivity.start(Engine.getContext(), 0L,
								selectedItem.title, null);
					}
				};
				Engine.getHandler().post(Callbacks.uiTask);
			}

			@Override
			public void onSaveToAlbum() {
				// Saving renders a flattened PNG on a background thread; see renderPicture.
				renderPicture();
			}

			@Override
			public void onPlay() {
				MobclickAgent.onEvent(Engine.getContext(), "playtutorial");
				// Only names of exactly eight characters play; their eighth character is passed to
				// Html5Activity as "extra".
				if (selectedItem.getName() != null && selectedItem.getName().length() == 8) {
					Logger.error(selectedItem.getName());
					final String s = selectedItem.getName().substring(7, 8);
					Callbacks.uiTask = new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(Engine.getContext(), Html5Activity.class);
							intent.putExtra("extra", s);
							((Activity) Engine.getContext()).startActivityForResult(intent, 1);
							((Activity) Engine.getContext()).overridePendingTransition(0, 0);
						}
					};
					Engine.getHandler().post(Callbacks.uiTask);
				}
			}

			@Override
			public void onMove() {
				// Tells the owner first, then closes itself into a snapshot sprite through onPop.
				listener.onFinish();
				onPop();
			}

			@Override
			public void onCopy() {
				Callbacks.uiTask = new Runnable() {
					@Override
					public void run() {
						// Copying reads and writes files, so it runs in an AsyncTask started from
						// the UI thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// The record set by showMenu; every field of the copy comes from
								// it.
								PicaureEntity dbHelper = BoardGlobals.dbHelper;
								JSONObject oldJson=null;
								JSONArray jsonArray=null;
								try {
									oldJson = new JSONObject(dbHelper.getPath());
									jsonArray=oldJson.getJSONArray("big");
								} catch (JSONException e1) {
									e1.printStackTrace();
									// A plain file name is one shown layer, with "small_" plus the
									// name as its thumbnail; the copy takes the JSON form.
									try {
										oldJson = new JSONObject().put("small", "small_"
												+ dbHelper.getPath());
										jsonArray = new JSONArray().put(new JSONObject()
												.put("path", dbHelper.getPath()).put("display", 0));
									} catch (JSONException e2) {
										e2.printStackTrace();
									}
								}
								JSONObject newJson = new JSONObject();
								JSONArray newJsonArray = new JSONArray();
								try {
									// The thumbnail and every layer get fresh UUID file names, so
									// the copy shares no files with the source.
									newJson.put("small", UUID.randomUUID()
											.toString());
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject npath = new JSONObject();
										String uuid = UUID.randomUUID()
												.toString();
										// Each layer file is copied under its new name and keeps
										// its display flag, e.g. {"path":"a","display":0} becomes
										// a new UUID path with display 0.
										copyFile(((JSONObject) jsonArray.get(i))
												.getString("path"), uuid);
										npath.put(
												"display",
												((JSONObject) jsonArray.get(i))
														.getInt("display"));
										npath.put("path", uuid);
										newJsonArray.put(npath);
									}
									newJson.put("big", newJsonArray);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
									// a file that could not be copied gets no record
									return null;
								}
								try {
									// The thumbnail is copied last, from the old "small" name to
									// the new one.
									copyFile(oldJson.getString("small"),newJson.getString("small"));
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
									return null;
								}
								// A null id lets the DAO assign a new key; the copy joins the
								// current space with the same background and text settings.
								PicaureEntity copy=new PicaureEntity(
												null,
												BoardGlobals.name,
												"picture",
												newJson.toString(), 
												dbHelper.getIshavebg(), 
												dbHelper.getText(), 
												dbHelper.getBgUrl(),
												dbHelper.getBgX(), 
												dbHelper.getBgY(), 
												dbHelper.getBgScale(), 
												dbHelper.getBgAlpha(), 
												dbHelper.getBgColor()
												);
								DatabaseProvider.getInstance()
										.getPictureDao().insert(copy);
								lastJson=newJson.toString();
								// Read after the insert, once the DAO has filled in the generated
								// key.
								lastPictureId=copy.getId();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// Closing the scene changes the scene graph, so it is queued on
								// the surface view rather than run on the UI thread.
								Engine.getSurfaceView().queueTask(new Runnable() {
									@Override
									public void run() {
										onPop();
										Engine.getLoader().hide();
									}
								});
								Engine.getLoader().hide();
							};
						}.execute();
					}
				};
				Engine.getHandler().post(Callbacks.uiTask);
			}
		});

	}

	/**
	 * Copies one file inside the app's files directory, with both names relative to it, in 5 KB
	 * chunks. An existing destination is overwritten, and a missing source throws
	 * FileNotFoundException to the caller.
	 */
	public static void copyFile(String sourceFilestr, String destFilestr)
			throws IOException {
		Logger.error("sourceFilestr:" + sourceFilestr);
		File sourceFile = new File(Engine.getContext().getFilesDir(),
				sourceFilestr);
		File destFile = new File(Engine.getContext().getFilesDir(), destFilestr);
		FileInputStream input = new FileInputStream(sourceFile);
		BufferedInputStream inBuff = new BufferedInputStream(input);
		FileOutputStream output = new FileOutputStream(destFile);
		BufferedOutputStream outBuff = new BufferedOutputStream(output);
		// 缓冲数组
		byte[] b = new byte[1024 * 5];
		int len;
		// read returns -1 at end of stream; each pass writes only the bytes it read.
		while ((len = inBuff.read(b)) != -1) {
			outBuff.write(b, 0, len);
		}
		// 刷新此缓冲的输出流
		outBuff.flush();
		// 关闭流
		inBuff.close();
		outBuff.close();
		output.close();
		input.close();
	}

	/**
	 * Built by renderPicture's background task, then written and recycled by saveToGallery.
	 */
	Bitmap screenshot = null;
	/**
	 * Set when the record has a background image that fails to load, so a toast warns the user
	 * after saving.
	 */
	Boolean photoLost=false;

	private void renderPicture() {
		// Messages 1011 and 1012 to the main handler bracket the whole render.
		Engine.getHandler().sendEmptyMessage(1011);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				photoLost=false;
				// The export uses the board's canvas size, not the screen size.
				screenshot = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
				Canvas mCanvas = new Canvas(screenshot);
				// A stored background color is an int kept as a string; with none, the off-white
				// 244,243,239 is used, the same color openPicture gives a new canvas.
				if (BoardGlobals.dbHelper.getBgColor() != null) {
					mCanvas.drawColor(Integer.valueOf(BoardGlobals.dbHelper.getBgColor()));
				} else {
					mCanvas.drawColor(Color.argb(255, 244, 243, 239));
				}
				if (BoardGlobals.dbHelper.getIshavebg() == 1) {
					Bitmap orgBackground = BitmapLoader
							.loadBitmap(BoardGlobals.dbHelper.getBgUrl());
					if (orgBackground != null) {
						// The background is scaled to fit inside the canvas, then drawn at the
						// stored bgX, bgY offset.
						float scale = fitScale(orgBackground.getWidth(),
								orgBackground.getHeight(), BoardGlobals.canvasWidth,
								BoardGlobals.canvasHeight);
						Bitmap oBitmap = BitmapUtil.scaleBitmap(orgBackground, scale);
						Matrix dMatrix = new Matrix();
						dMatrix.postTranslate(BoardGlobals.screenWidth / 2
								- oBitmap.getWidth() / 2, BoardGlobals.screenHeight / 2
								- oBitmap.getHeight() / 2);
						Matrix matrix = new Matrix();
						matrix.postTranslate(BoardGlobals.dbHelper.getBgX(),
								BoardGlobals.dbHelper.getBgY());
						Paint paint = new Paint();
						// bgAlpha is a percentage: 50 gives 255 * 0.5 = 127 after truncation.
						paint.setAlpha((int) (255 * (BoardGlobals.dbHelper.getBgAlpha() / 100f)));
						mCanvas.drawBitmap(oBitmap, matrix, paint);
					} else {
						photoLost=true;
					}

				}

				String pathstr=BoardGlobals.dbHelper.getPath();
				JSONArray jsonArray=null;
				try {
					JSONObject pathjson = new JSONObject(pathstr);
					jsonArray = pathjson.getJSONArray("big");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject objx = new JSONObject(jsonArray.get(i)
								.toString());
						// Only layers with display 0 are drawn, in array order and each at the
						// canvas origin, so later layers cover earlier ones.
						if(objx.getInt("display")==0){
							Bitmap bitmap = BitmapFactory.decodeFile(Engine
									.getContext().getFilesDir()
									+ "/"
									+ new JSONObject(jsonArray.get(i).toString())
											.getString("path"));
							// A missing or undecodable layer file is left out, as the board
							// leaves it out when it opens the picture.
							if (bitmap == null) continue;
							// A mutable ARGB_8888 copy is drawn and recycled right away to keep
							// memory down inside the loop.
							bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
								mCanvas.drawBitmap(bitmap, 0, 0, null);
								bitmap.recycle();
						}
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					// A path that is not JSON is one flat image file, drawn whole.
					Bitmap bitmap = BitmapFactory.decodeFile(Engine
							.getContext().getFilesDir()
							+ "/"
							+ pathstr);
					if (bitmap != null) {
						bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						mCanvas.drawBitmap(bitmap, 0, 0, null);
						bitmap.recycle();
					}
				}

				String str = BoardGlobals.dbHelper.getText();
				// 这里开始绘制文字
				if (str != null && !str.equals("")) {
					try {
						JSONArray jsonarraytext = new JSONArray(str);
						JSONObject jo = (JSONObject) jsonarraytext.get(0);
						float density = Engine.getContext().getResources()
								.getDisplayMetrics().density;
						TextPaint textpaint = new TextPaint(
								Paint.ANTI_ALIAS_FLAG);
						textpaint.setColor(jo.getInt("fontColor"));
						// fontSize is stored in sp and converted to pixels for this display.
						textpaint.setTextSize(TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_SP,
								jo.getInt("fontSize"),
								Engine.getContext().getResources()
										.getDisplayMetrics()));
						// A font file that cannot be loaded is ignored, and the paint keeps its
						// default typeface.
						try {
							textpaint
									.setTypeface(Typeface.createFromFile("/system/fonts/"
											+ jo.getString("fontType")));
						} catch (Exception e) {
						}

						String text = jo.getString("text");
						Layout.Alignment fA = null;
						// Gravity.LEFT, CENTER and RIGHT map to normal, centered and opposite
						// alignment within the stored width "w".
						if (jo.getInt("align") == Gravity.LEFT) {
							fA = Layout.Alignment.ALIGN_NORMAL;
						}
						if (jo.getInt("align") == Gravity.CENTER) {
							fA = Layout.Alignment.ALIGN_CENTER;
						}
						if (jo.getInt("align") == Gravity.RIGHT) {
							fA = Layout.Alignment.ALIGN_OPPOSITE;
						}
						StaticLayout myStaticLayout = new StaticLayout(text,
								textpaint, jo.getInt("w"), fA, 1.0f, 0.0f, false);
						// 这是至关重要的一步
						mCanvas.translate(jo.getInt("x"), jo.getInt("y")); // 是左上角
						// 绘制文字
						myStaticLayout.draw(mCanvas);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 结束绘制
				saveToGallery();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Engine.getHandler().sendEmptyMessage(1012);
				if(photoLost){
					Toast.makeText(Engine.getContext(), Engine.getContext().getResources().getText(R.string.tip_photo_lose), Toast.LENGTH_SHORT).show();
				}
			};
		}.execute();

	}

	private void saveToGallery() {
		// PNGs go to a folder under the external storage root, created if missing, and each file
		// is named by the current time in milliseconds.
		File dir = new File(Environment.getExternalStorageDirectory(),
				"PaperOne");
		 if (!dir.exists()) {
			 dir.mkdir();
		 }
		String fileName = System.currentTimeMillis() + ".png";
		final File target = new File(dir, fileName);
		boolean saved = false;
		try {
			FileOutputStream out = new FileOutputStream(target);
			// PNG is lossless, so the quality value is ignored; compress returns false if encoding
			// fails.
			saved = screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		// The bitmap is recycled whether or not the write worked, so renderPicture builds a fresh
		// one for each save.
		screenshot.recycle();
		// A PNG that could not be written is neither scanned nor reported as saved.
		if (!saved) {
			return;
		}
		Callbacks.uiTask = new Runnable() {
			@Override
			public void run() {
				// The media scanner broadcast makes the new file show up in the device gallery.
				Engine.getContext().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.parse("file://" + target.getPath())));
				new ConfirmDialog(Engine.getContext(), Engine.getContext().getResources().getString(R.string.successfully_save_to_gallery), false);
			}
		};
		Engine.getHandler().post(Callbacks.uiTask);
	}

	/**
	 * Returns the largest scale that fits the source inside width by height while keeping its
	 * aspect ratio. It fits the longer source side first and falls back to the other side if that
	 * overflows: 800x600 into 720x1280 gives 720/800 = 0.9 (height 540 fits), while 1000x400 into
	 * 300x100 first gives 0.3, whose height 120 overflows, so 100/400 = 0.25.
	 */
	public float fitScale(float sourceWidth, float sourceHeight, float width,
			float height) {
		float scale;

		if (sourceWidth >= sourceHeight) {
			scale = width / sourceWidth;
			float multi = scale * sourceHeight;
			if (multi > height) {
				scale = height / sourceHeight;
			}
		} else {
			scale = height / sourceHeight;
			float multi = scale * sourceWidth;
			if (multi > width) {
				scale = width / sourceWidth;
			}
		}
		return scale;
	}

	private void openPicture(final AsyncCoverSprite item) {
		// The grid hides while a cell-sized copy of the tapped cell zooms to fill the screen.
		selectedItem = item;
		container.setVisible(false);
		currentSprite = new BitmapMesh(cellWidth, cellHeight, 1, 1);
		currentSprite.autoRelease = false;
		// A pictureId of -1 is treated as the "new picture" cell, which uses its own texture
		// instead of a thumbnail child.
		if (item.pictureId == -1) {
			currentSprite.setTextureId(item.textureKey);
		} else {
			// The texture is read from child 2 of a picture cell; the constructor adds the shadow
			// and the placeholder as children 0 and 1.
			currentSprite.setTextureId(item.getChild(2).textureKey);
		}

		// The copy starts exactly over the cell's on-screen position.
		currentSprite.setX(ColorBuffers.computeOffsetX(item));
		currentSprite.setY(ColorBuffers.computeOffsetY(item));
		addChild(currentSprite);
		if (item.pictureId == -1) {
			BitmapMesh backgroundMesh = new BitmapMesh(cellWidth, cellHeight,
					1, 1);
			backgroundMesh.setColorRgb(244, 243, 239);
			currentSprite.addChild(backgroundMesh);
			// A null record tells the board to start an empty picture.
			BoardGlobals.dbHelper = null;
			// The new-canvas counter starts at 1, is sent with the analytics event, and is then
			// stored incremented.
			int canvasCount = PrefsStore.getInstance().getInt(
					"new_canvas", 1);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("canvasCount", String.valueOf(canvasCount));
			MobclickAgent.onEvent(Engine.getContext(), "new_canvas", map);
			PrefsStore.getInstance().putInt("new_canvas",
					++canvasCount);
		} else {
			BoardGlobals.dbHelper = findPicture(item.pictureId);
		}
		// Zoom factor from cell width to screen width, e.g. 1080 / 270 = 4; the y target centers
		// the scaled height on screen.
		float scale = Renderer.width / currentSprite.pivotX;
		NodePool.animate(
				currentSprite,
				0.5f,
				new TweenProperty("x", 0),
				new TweenProperty("y",
						-(Renderer.height - scale * currentSprite.pivotY) / 2),
				new TweenProperty("scaleX", Renderer.width
						/ currentSprite.pivotX), new TweenProperty("scaleY",
						Renderer.width / currentSprite.pivotX))
				.setOnStart(new OnStart() {
					@Override
					public void run() {
						// The board activity is launched on the UI thread as the zoom starts, with
						// a loading overlay added first and no transition animation; its result
						// returns with request code 1.
						Callbacks.uiTask = new Runnable() {
							@Override
							public void run() {
								(Engine.getContainer())
										.addView(new LoadingFrameLayout(Engine
												.getContext()));
								Intent intent = new Intent(
										Engine.getContext(),
										DrawBoardActivity.class);
								((Activity) Engine.getContext())
										.startActivityForResult(intent, 1);
								((Activity) Engine.getContext())
										.overridePendingTransition(0, 0);
							}
						};
						Engine.getHandler().post(Callbacks.uiTask);
					}
				});

		NodePool.animate(
				new BitmapMesh(),
				0.6f, new TweenProperty("x", 0)).setOnStart(new OnStart() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void releaseResources() {
		shadowImage.release();
	}

	/**
	 * Entry animation: each visible cell starts at screen center, rotated -30 degrees times its
	 * index (cell 2 at -60), and tweens to its grid slot over 0.5 s. Hidden cells are placed
	 * directly.
	 */
	private void arrangeItems() {
		float spacing = ColorBuffers.computeSpacing((int) Renderer.width,
				(int) cellWidth, columns);
		for (int i = 0; i < container.content.getSize(); i++) {
			BitmapMesh itemSprite = (BitmapMesh) container.content.getChild(i);
			if (container.content.getChild(i).isVisible2()) {
				itemSprite.setX(Renderer.width / 2);
				itemSprite.setY(Renderer.height / 2);
				itemSprite.setRotationZ(-i * 30);
				NodePool.animate(itemSprite, 0.5f,
						new TweenProperty("x", cellWidth / 2 + spacing
								+ (cellWidth + spacing) * (i % columns)),
						new TweenProperty("y", cellHeight / 2 + spacing + i
								/ columns * (cellHeight + spacing)),
						new TweenProperty("rotationZ", 0));
			} else {
				itemSprite.setX(cellWidth / 2 + spacing
						+ (cellWidth + spacing) * (i % columns));
				itemSprite.setY(cellHeight / 2 + spacing + i / columns
						* (cellHeight + spacing));
			}
		}
	}

	/**
	 * Places every child in row-major slots: cell i goes to column i % 3 and row i / 3, so cell 4
	 * sits in column 1, row 1. Scroll height is spacing plus one row per started row plus the
	 * status bar; with 7 children that is (7 - 1) / 3 + 1 = 3 rows.
	 */
	private void relayout() {
		float spacing = ColorBuffers.computeSpacing((int) Renderer.width,
				(int) cellWidth, columns);
		for (int i = 0; i < container.content.getSize(); i++) {
			BitmapMesh itemSprite = (BitmapMesh) container.content.getChild(i);
			itemSprite.setX(cellWidth / 2 + spacing + (cellWidth + spacing)
					* (i % columns));
			itemSprite.setY(cellHeight / 2 + spacing + i / columns
					* (cellHeight + spacing));
		}
		container.setBounds((int) Renderer.width,
				(int) (spacing
						+ Math.ceil((container.content.getSize() - 1) / columns
								+ 1) * (cellHeight + spacing) + Renderer.statusBarHeight));
	}

	// renders this scene into a texture and hands it to the listener as a sprite
	@Override
	public void onPop() {
		// Closing itself (move, copy), it leaves the navigation too.
		Engine.getSceneManager().remove(this);
		// A unique framebuffer id per snapshot keeps earlier snapshots from being replaced.
		String id = "SpaceView" + UUID.randomUUID();
		int w = (int) Renderer.width;
		int h = (int) Renderer.height;
		int textureId = Engine.getRenderManager().allocate(w, h);
		int[] pixels = Engine.getRenderManager()
				.createFramebuffer(w, h, textureId);
		Engine.getFramebufferManager()
				.addFramebuffer(id, w, h, textureId, pixels);
		// The scene is drawn at 512 / height, so a 1920-pixel-high screen renders at about 0.27.
		Engine.getRenderManager().drawToFramebuffer(this, id, 512f / h);
		BitmapMesh sprite = new BitmapMesh(w, h, 1, 1);
		sprite.setTexture(id);
		// The owner gets a full-screen sprite textured with the snapshot.
		listener.onSpriteReady(sprite);
		attachToParent();
	}

	/**
	 * Linear search of the current list by record id; returns null when the id is not there, such
	 * as after a requery without it.
	 */
	private PicaureEntity findPicture(long pictureId) {
		for (int i = 0; i < pictures.size(); i++) {
			if (pictureId == pictures.get(i).getId()) {
				return pictures.get(i);
			}
		}
		return null;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks to the owner: onSpriteReady gets the snapshot from onPop, and the move action
	 * calls onFinish before the scene closes.
	 */
	public interface Listener {
		public void onSpriteReady(BitmapMesh sprite);

		public void onFinish();
	}

	/**
	 * Reverses openPicture: shows the grid again and tweens the zoomed copy back onto the selected
	 * cell's position.
	 */
	public void closeEditor() {

		try {
			// The new-picture cell goes back to frame 0; any exception, such as no selected cell,
			// is ignored.
			if (selectedItem.pictureId == -1) {
				selectedItem.setFrame(0);
			}
		} catch (Exception e) {
		}
		
		float sX=1;
		// With no open record, the copy shrinks to scale 0 as it returns; with one, it returns at
		// scale 1 over the cell.
		if(BoardGlobals.dbHelper==null){
			sX=0;
		}else {
			sX=1;
		}
		// Cleared only after sX has read it.
		BoardGlobals.dbHelper = null;
		container.setVisible(true);
		final TweenProperty tx = new TweenProperty("x",
				ColorBuffers.computeOffsetX(selectedItem));
		final TweenProperty ty = new TweenProperty("y",
				ColorBuffers.computeOffsetY(selectedItem));
		final TweenProperty sx = new TweenProperty("scaleX", sX);
		final TweenProperty sy = new TweenProperty("scaleY", sX);
		final TweenProperty rz = new TweenProperty("rotationZ", 0);
		final TweenProperty tweenProperty = new TweenProperty("alpha", 1);
		final NodePool tween = NodePool.animate(currentSprite, 0.5f, sx, sy,
				tweenProperty, tx, ty, rz);
		tween.setOnStart(new OnStart() {
			@Override
			public void run() {
				tween.target.attachToParent();
			}
		});
	}

	/**
	 * Called after the board saves an existing picture. On the surface view queue it decodes the
	 * new thumbnail, swaps it into the selected cell and the zoomed copy, stores the new title and
	 * then runs closeEditor. A thumbnail that fails to decode is only logged.
	 */
	public void refreshPicture(final String title) {
		final String path = getSmallPath(title);
		Engine.getSurfaceView().queueTask(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {

					bitmap = BitmapFactory.decodeFile(Engine.getContext()
							.getFilesDir() + "/" + path).copy(Bitmap.Config.ARGB_8888, true);
				} catch (Exception e) {
					Logger.error("Exception refresh:" + e.toString());
				}
				Texture thumb = new Texture(bitmap, true);
				selectedItem.setImage(thumb.getName(), path);
				selectedItem.title = title;
				currentSprite.setTextureId(thumb.getName());
				closeEditor();
			}
		});

	}

	/**
	 * Thumbnail name for a stored path: the "small" value of a JSON path, or "small_" plus a plain
	 * name, e.g. "a.png" gives "small_a.png".
	 */
	private String getSmallPath(String title) {
		String path = "small_" + title;
		try {
			JSONObject jsonsmall = new JSONObject(title);
			path = jsonsmall.getString("small");
		} catch (JSONException e) {
			path = "small_" + title;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Called after the board saves a new picture: requeries the list on the calling thread, then
	 * on the surface view queue builds a cell like the constructor's, selects it and returns the
	 * zoomed copy to it.
	 */
	public void addPicture(final String title, final long pictureId) {
		final String newpath = getSmallPath(title);
		pictures = SpaceManager.getInstance().queryPictures(BoardGlobals.name);
		Engine.getSurfaceView().queueTask(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(Engine.getContext()
							.getFilesDir() + "/" + newpath).copy(Bitmap.Config.ARGB_8888, true);
				} catch (Exception e) {

				}
				AsyncCoverSprite item = new AsyncCoverSprite(newpath, false);
				item.layer = getSize() - 1;
				item.pictureId = pictureId;
				item.title = title;
				item.setPivot(cellWidth, cellHeight);
				BitmapMesh shadow = new BitmapMesh(shadowImage.getWidth(),
						shadowImage.getHeight(), 10, 10);
				shadow.setTextureId(shadowImage.getName());
				shadow.autoRelease = false;
				item.addChild(shadow);
				GridMesh.setVertexStretch(shadow, shadowImage.getHeight() / 2,
						(int) (cellWidth + shadowImage.getWidth() / 2),
						(int) cellHeight + shadowImage.getHeight() / 2, 10,
						10);
				BitmapMesh thumb = new BitmapMesh(
						loadingImage.getWidth(), loadingImage.getHeight(), 1, 1);
				thumb.autoRelease = false;
				thumb.setTextureId(loadingImage.getName());
				item.addChild(thumb);
				item.placeholder = thumb;
				item.setScaleXY(1, 1);

				// Inserting before the last child keeps the new-picture cell at the end of the
				// grid.
				container.content.insertChild(item,
						container.content.getSize() - 1);
				item.touchEnabled = true;
				item.setDelegate(new TouchHandler.TouchDelegate() {
					@Override
					public void cancel() {
						if (item.layer == -1) {
							BoardGlobals.dbHelper = null;
							openPicture(item);
						} else {
							showMenu(item);
						}
					}
				});
				selectedItem = item;
				try {
					currentSprite.setFrame(0);
				} catch (Exception e) {
				}
				// The cell loads its own thumbnail asynchronously, while the zoomed copy gets the
				// decoded bitmap right away.
				item.loadImageAsync();
				Texture texture = new Texture(bitmap, true);
				currentSprite.setTextureId(texture.getName());
				// relayout gives the inserted cell a slot and grows the scroll bounds.
				relayout(); // 保证有这个新添加的图片
				closeEditor();
			}
		});

	}

}
