package com.raltavia.elves;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPaint extends Activity {
	static AQuery aq;
	private static MaskFilter mEmboss;
	private static MaskFilter mBlur;
	static ImageView eyeDrop;
	static ImageView navEraser;
	static ImageView navBrush;
	static ImageView navEmboss;
	static ImageView navBlur;
	static ImageView navFill;
	static ImageView navBlend;
	static ImageView navSave;
	static TextView navColor;
	static Paint mPaint;
	static Menu myMenu;
	static dView v;
	private Handler handler;
	public static boolean isOverlaySelected = false; // set up booleans for checking menu status
	public static boolean isEraserSelected = false;
	public boolean isBlurSelected = false;
	public boolean isEmbossSelected = false;
	public boolean isFillStrokeEnabled = false;
	public static boolean isEyeDrop = false;
	private static Color color;
	public static boolean colorPageLoaded = false;
	public static boolean alreadyShowedDropper = false;
	public static boolean alreadyShowedToolbox = false;
	public Bundle extras;
	private static String colorPageUrl = "";
	private static String colorPageTitle = "";
	public static boolean alreadySetDrawing = false;
	private static String user_email;

	// PAINT PORTION
	public static class dView extends View {
		protected final static int FIREZOOM = 0;
		Bitmap theMask; // coloring page mask bitmap
		private Paint mBitmapPaint;
		Bitmap mBitmap;
		Canvas mCanvas;
		private Path mPath;
		float cw;
		float ch;

		/**
		 * mPaint and the mask filters are static and shared with the activity, so each new dView
		 * replaces them. The blur radius comes from the width of 4 set here and does not follow
		 * later brush size changes.
		 */
		public dView(Context c, AttributeSet attrs) {
			super(c, attrs);
			mPaint = new Paint(); // define mPaint
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.rgb(88, 211, 247)); // set default pen color
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(4); // set default pen width
			// define our Emboss effect
			mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6,
					3.5f);
			// define our Blur effect
			mBlur = new BlurMaskFilter(mPaint.getStrokeWidth(),
					BlurMaskFilter.Blur.NORMAL);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mBitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		}
		
		public void loadColorBook() {
			if (colorPageLoaded) {
				ProgressDialog pD = new ProgressDialog(v.getContext());
				pD.setTitle(getResources().getString(R.string.str_loading));
				pD.setMessage(this.getResources().getString(R.string.str_loading_coloring_page));
				pD.setIcon(R.drawable.ic_launcher);
				pD.setCancelable(true);
				try {
					(aq.progress(pD)).id(R.id.hiddenBook).image(colorPageUrl, true, true, 0, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setAntiAlias(true);
							paint.setFilterBitmap(true);
							// The helper takes height before width, so ch goes first. On a
							// 720x1280 canvas the page is scaled to 720 wide and 1280 tall,
							// exactly the canvas, whatever its own aspect ratio.
							theMask = getResizedBitmap(bm, Math.round(ch), Math.round(cw)); // resize bitmap to width/height of our canvas
							// The page is drawn into mBitmap itself, so strokes and fills land on
							// top of it. The fill test reads the separate copy in theMask.
							mCanvas.drawBitmap(theMask, 0, 0, paint);
							try {
								dView.this.invalidate();
								// Set so that later ad callbacks in onCreate do not load the page
								// a second time.
								alreadySetDrawing = true;
								// drop the shared AQuery reference
								aq = null;
							} catch (Exception e) { }
						}
					});
				} catch (Exception e) { }
			} // endif
		} // end loadColorBook()
		
		/**
		 * Scales to exactly newWidth x newHeight, ignoring aspect ratio. For example, a 600x800
		 * page asked for height 1280 and width 720 is stretched 1.2x across and 1.6x down. The
		 * false flag turns off bitmap filtering when scaling.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		    return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
		}
	
		@Override // override onSizeChanged to create the bitmap based on new size
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Recreating the bitmap on every size change discards anything already drawn.
			// loadColorBook's callback draws into mCanvas and reads cw/ch, so it depends on this
			// having run first.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // create a bitmap based on the size of our canvas and set the configuration
			mCanvas = new Canvas(mBitmap);
			cw = mCanvas.getWidth();
			ch = mCanvas.getHeight();
		}
		
		public void asyncUpload() {
			ProgressDialog dialog = new ProgressDialog(this.getContext());
			dialog.setIndeterminate(false);
			dialog.setCancelable(false); // not cancelable, or we risk an incomplete save
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.str_saving_canvas_title);
			dialog.setMessage(this.getResources().getString(R.string.str_saving_wait));
			dialog.setIcon(R.drawable.ic_launcher);
			
			// Names have one-second resolution, so two saves in the same second get the same name.
			// Locale.US keeps the digits ASCII on any device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US); // get current date time for file name
			Calendar cal = Calendar.getInstance(); // get calendar instance
			String localFileStamp = dateFormat.format(cal.getTime());
			
			File folder = new File(Environment.getExternalStorageDirectory() + this.getResources().getString(R.string.str_local_path_pfolio)); // check if path on sdcard exists
			if(!folder.exists()) {
				folder.mkdirs(); // create paths if needed
			}

			// now write our local copy to save a version to their phone
			try {
				// The drawing cache captures the view as rendered, white background included, so
				// unpainted areas save as white rather than transparent.
				this.setDrawingCacheEnabled(true); // enable drawing cache
				FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + this.getResources().getString(R.string.str_local_path) + localFileStamp + this.getResources().getString(R.string.str_jpg))); // open up output stream to local filesystem
				Bitmap bitmap = this.getDrawingCache(); // gets frame
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos); // convert bitmap (frame) to file
				fos.flush();
				fos.close(); // drop out pipe and close it to free up resources
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return; // nothing complete to upload
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// Must rebuild exactly the path written above so the upload sends the same file.
			File file = new File(Environment.getExternalStorageDirectory() + this.getResources().getString(R.string.str_local_path) + localFileStamp + this.getResources().getString(R.string.str_jpg));
			String url = this.getResources().getString(R.string.str_upload_base_url);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uploadedfile", file);
			params.put("user", user_email);
			String appName = this.getResources().getString(R.string.str_app_for_query1);
			params.put("app", appName);
			params.put("title", colorPageTitle);
			AQuery aq = new AQuery(this);
			(aq.progress(dialog)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			    @Override
			    public void callback(String url, JSONObject json, AjaxStatus status) {
			    	try {
						// A null json means no usable response. A missing "success" key makes
						// getString throw, which is caught below. In either case there is no toast
						// and no navigation.
						if(json != null && json.getString("success") != null) {
							Toast.makeText(dView.this.getContext(), json.getString("success"), Toast.LENGTH_LONG).show();
							dashboardWilly(dView.this.getContext());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			});
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Pixels cleared by the eraser (CLEAR) are transparent in mBitmap and show this white.
			canvas.drawColor(Color.WHITE); // set background to white
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint); // draw bitmap
			// The stroke in progress is drawn live from mPath. It only becomes part of mBitmap in
			// touch_up.
			canvas.drawPath(mPath, mPaint); // draw the path
		}

		float mX, mY;
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y; // store our coordinates
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX); // get abs value for x coord
			float dy = Math.abs(y - mY); // get abs value for y coord
			// Moves under 4 px on both axes are dropped, and mX/mY stay put. Small moves therefore
			// build up until one axis reaches the tolerance.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The previous point is the control point and the midpoint is the end point, which
				// smooths the stroke. For example, from (10,10) to (20,14): dx=10 passes the
				// tolerance and the curve ends at (15,12).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2); // if touch exceeds x/y tolerance, set the quad coords for the path
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			boolean fillColor = true;
			// mX/mY hold the last point accepted by touch_move, not the ACTION_UP position. This
			// closes the gap from the last quad midpoint to that point.
			mPath.lineTo(mX, mY);
			if(isEyeDrop) {
				// A finger released past the view's edge samples the nearest pixel on the edge, as
				// getPixel throws outside mBitmap.
				int x = Math.min(Math.max(Math.round(this.mX), 0), mBitmap.getWidth() - 1); // roundup x coord
				int y = Math.min(Math.max(Math.round(this.mY), 0), mBitmap.getHeight() - 1); // roundup y coord
				int color_at_drop = this.mBitmap.getPixel(x, y);
				// Untouched pixels of the ARGB_8888 bitmap read as transparent; they give the
				// white that onDraw shows behind them.
				if(color_at_drop == Color.TRANSPARENT) {
					color_at_drop = Color.WHITE;
				}
				mPaint.setColor(color_at_drop);
				navColor.setBackgroundColor(color_at_drop);
				// isEyeDrop is true here, so this call switches the dropper off again. Each
				// activation samples one pixel.
				eyeDrop(this.getContext());
				fillColor = false;
			}
			// fillColor is false here only after the eyedropper has sampled: its touch leaves no
			// stroke on the picture.
			if(fillColor) {
				mCanvas.drawPath(mPath, mPaint); // set into bitmap circle of user input
			}
			mPath.reset();
			if(isEraserSelected) {
				fillColor = false;
			}
			// Flood fill runs only on a coloring page, and never in eyedropper or eraser mode.
			if(fillColor && colorPageLoaded) {
				Runnable r = new Runnable() {
				    public void run() {
				    	try {
							Point p = new Point();
							int x = Math.round(mX);
							int y = Math.round(mY);
							p.set(x, y); // set x and y coords
							// Samples theMask, the scaled page, rather than mBitmap, so the fill
							// test follows the page's own pixels whatever paint is already on top.
							// If the page has not arrived yet, theMask is null; the exception is
							// caught below and nothing is filled.
							int pageColor = dView.this.theMask.getPixel(x, y); // get pixel from int x/y
							// skip outline colors, only flood light areas
				    		if(pageColor != Color.BLACK && pageColor != Color.DKGRAY && pageColor != 0xff555555 && pageColor != 0xff1e1e1e && pageColor != 0xff282828 && pageColor != 0xff515151 && pageColor != 0xff5b5b5b && pageColor != 0xff848484 && pageColor != 0xff8e8e8e && pageColor != Color.RED && (Color.red(pageColor) >= 220) ) {
								QueueLinearFloodFiller filler = new QueueLinearFloodFiller(dView.this.mBitmap, dView.this.theMask, pageColor, mPaint.getColor());
								filler.setTolerance(30);
								filler.floodFill(p.x, p.y);
							}
				    	} catch(Exception e) {
				    		e.printStackTrace();
				    	}
				    }
				};
				// Calling run() directly executes the fill synchronously on the calling thread. No
				// new thread is started.
				r.run();
			} // end if(fillColor && colorPageLoaded)
		}


		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(); // get user touch event coords
			float y = event.getY(); // get user touch event coords

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate(); // redraw canvas
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate(); // redraw canvas
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate(); // redraw canvas
				break;
			}
			// Returning true for every event keeps MOVE and UP events coming after DOWN. Other
			// actions fall through the switch unchanged.
			return true;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle); // call our super
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep display on
		
		// Only the first Google account is used. With none, user_email keeps its earlier static
		// value, null on first run, and that value is sent with uploads.
		Account[] gmailAccounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		if (gmailAccounts.length > 0) {
			user_email = gmailAccounts[0].name;
		}

		handler = new Handler();

		aq = new AQuery(this);

		// Set the layout view
		setContentView(R.layout.newgame_canvas);
		try {
			AdView adView = (AdView) this.findViewById(R.id.ad);
			AdRequest request = new AdRequest();
			request.addTestDevice("F31A3E75DBBDA884C7EDCB5A9812569C");
			request.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.setAdListener(new AdListener() {

				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					// The coloring page starts loading only once the ad request resolves, whether
					// it succeeds or fails. alreadySetDrawing stops later ad refreshes from
					// reloading it.
					if (!alreadySetDrawing) {
						v.loadColorBook();
					}
				}

				@Override
				public void onLeaveApplication(Ad arg0) {

				}

				@Override
				public void onPresentScreen(Ad arg0) {

				}

				@Override
				public void onReceiveAd(Ad arg0) {
					if (!alreadySetDrawing) {
						v.loadColorBook();
					}
				}

			});
			adView.loadAd(request);
		} catch (Exception e) {
		}
		// v is assigned after the ad listener is registered, and the listener reads it only when
		// an ad callback fires later.
		v = (dView) findViewById(R.id.graph);
		eyeDrop = (ImageView) findViewById(R.id.eyeDrop);
		eyeDrop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eyeDrop(FingerPaint.this);
			}
		});
		navBrush = (ImageView) findViewById(R.id.navBrush);
		navBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navBrush.setImageResource(R.drawable.top_brushes_active);
				brushOpt();
			}
		});
		navEraser = (ImageView) findViewById(R.id.navEraser);
		navEraser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleEraser();
			}
		});
		navColor = (TextView) findViewById(R.id.navColor);
		navColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorDialog();
			}
		});
		navFill = (ImageView) findViewById(R.id.navFill);
		navFill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFill();
			}
		});
		navBlur = (ImageView) findViewById(R.id.navBlur);
		navBlur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBlur();
			}
		});
		navEmboss = (ImageView) findViewById(R.id.navEmboss);
		navEmboss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleEmboss();
			}
		});
		navBlend = (ImageView) findViewById(R.id.navBlend);
		navBlend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleOverlay();
			}
		});
		navSave = (ImageView) findViewById(R.id.navSave);
		navSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navSave.setImageResource(R.drawable.save_active);
				verifySave();
			}
		});
		// check for coloring page selection
		if (getIntent().hasExtra("url")) {
			extras = getIntent().getExtras();
			colorPageUrl = extras.getString("url");
			colorPageTitle = extras.getString("title");
			colorPageLoaded = true;
		} // end if()
		if (getIntent().getBooleanExtra("newGame", false)) {
			showHelper(); // new-canvas help, once per process
		}
	} // end onCreate()

	@Override
	protected void onResume() {
		super.onResume();
		// FLAG_FULLSCREEN is applied one second after each resume, not immediately.
		handler.postDelayed(new Runnable() {
			public void run() {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, 1000);
	}

	@Override
	public void onDestroy() {
		System.gc();
		// The AQuery cache is trimmed only when this activity is the task root. Once the cache
		// exceeds 2,000,000 bytes it is cut back toward 1,000,000.
		if(isTaskRoot()) {
			long triggerSize = 2000000;
			long targetSize = 1000000;
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
		// Reset here because these are static. Otherwise the next instance would reuse this page's
		// URL, title and load state, and tool modes that its new pen does not have.
		colorPageUrl = "";
		colorPageLoaded = false;
		colorPageTitle = "";
		alreadySetDrawing = false;
		isEraserSelected = false;
		isOverlaySelected = false;
		isEyeDrop = false;
		super.onDestroy();
	} 

	public void toggleFill() {
		if (isFillStrokeEnabled) {
			navFill.setImageResource(R.drawable.fill_stroke); // Toggle the icon to checked
			isFillStrokeEnabled = false; // toggle filter selected to false
			mPaint.setStyle(Paint.Style.STROKE);
		} else {
			navFill.setImageResource(R.drawable.fill); // Toggle the icon to checked
			isFillStrokeEnabled = true; // toggle filter selected
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		} // end else
	}

	/**
	 * Blur and emboss share the paint's single mask filter, so enabling one clears the other.
	 * checkEraser runs last so CLEAR stays in force while the eraser is selected.
	 */
	public void toggleBlur() {
		if (isBlurSelected) {
			killEmboss();
			navBlur.setImageResource(R.drawable.blur48); // Toggle the icon to checked
			isBlurSelected = false; // toggle filter selected to false
			mPaint.setMaskFilter(null); // kill blur filter on paint
			checkEraser(); // check and re-enable eraser mode if it's toggled
		} else {
			killEmboss(); // kill our emboss on paint so we don't blend them
			navBlur.setImageResource(R.drawable.blur_active); // Toggle the icon to checked
			isBlurSelected = true; // toggle filter selected
			mPaint.setMaskFilter(mBlur); // set it to paint
			checkEraser();
		}
	}

	public void killBlur() { // kill blur filter
		navBlur.setImageResource(R.drawable.blur48); // Toggle the icon to checked
		isBlurSelected = false; // toggle filter selected to false
		mPaint.setMaskFilter(null); // kill blur filter on paint
		checkEraser();
	}

	/**
	 * The help dialog appears once per process, since alreadyShowedDropper is static and onDestroy
	 * never resets it.
	 */
	public static void eyeDrop(Context c) {
		if (isEyeDrop) {
			isEyeDrop = false;
			eyeDrop.setImageResource(R.drawable.eyedrop); // Toggle the icon to checked
		} else {
			isEyeDrop = true;
			eyeDrop.setImageResource(R.drawable.eyedropgray); // Toggle the icon to checked
			if (!alreadyShowedDropper) {
				new AlertDialog.Builder(c)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.str_eye_dropper_title)
						.setMessage(R.string.str_eye_dropper_message)
						.setPositiveButton(R.string.str_positive_button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// User clicked OK, close the dialog
										dialog.dismiss();
									}
								}).show();
				alreadyShowedDropper = true;
			} // end if()
		}
	}

	public void toggleEmboss() {
		if (isEmbossSelected) {
			// killBlur runs first because blur and emboss share one mask filter slot. Switching
			// emboss on also reapplies the overlay if it was selected.
			killBlur();
			navEmboss.setImageResource(R.drawable.emboss48); // Toggle the icon to checked
			isEmbossSelected = false; // toggle filter selected to false
			mPaint.setMaskFilter(null); // kill paint filter
		} else {
			killBlur();
			navEmboss.setImageResource(R.drawable.emboss_active); // Toggle the icon to checked
			isEmbossSelected = true; // toggle filter selected
			mPaint.setMaskFilter(mEmboss); // set mask filter
			if (isOverlaySelected) {
				invokeOverlay();
			}
			checkEraser();
		} // end else
	} // end toggleEmboss

	public void killEmboss() {
		navEmboss.setImageResource(R.drawable.emboss48); // Toggle the icon to checked
		isEmbossSelected = false; // toggle filter selected to false
		mPaint.setMaskFilter(null); // kill paint filter
		checkEraser();
	}

	/**
	 * Overlay and eraser share the paint's Xfermode. Calling checkEraser last means the eraser's
	 * CLEAR wins over SRC_ATOP. setAlpha replaces the alpha of the pen color, so 0x80 (about 50%)
	 * overrides any alpha chosen in the picker.
	 */
	public void toggleOverlay() {
		if (isOverlaySelected) {
			isOverlaySelected = false;
			mPaint.setXfermode(null);
			navBlend.setImageResource(R.drawable.blend); // Toggle the icon to checked
			mPaint.setAlpha(0xff);
			checkEraser();
		} else {
			navBlend.setImageResource(R.drawable.blend_active); // Toggle the icon to checked
			isOverlaySelected = true;
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			mPaint.setAlpha(0x80);
			checkEraser();
		} // end else
	} // end toggleOverlay()

	public void invokeOverlay() {
		navBlend.setImageResource(R.drawable.blend_active); // Toggle the icon to checked
		isOverlaySelected = true;
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		mPaint.setAlpha(0x80);
		checkEraser();
	} // end invokeOverlay()

	public void checkOverlay() {
		if (isOverlaySelected) {
			invokeOverlay();
		} // end if
	} // end checkOverlay()

	/**
	 * Switching the eraser off reapplies SRC_ATOP if the overlay is still selected. Switching it
	 * on leaves isOverlaySelected unchanged.
	 */
	public void toggleEraser() {
		if (isEraserSelected) {
			navEraser.setImageResource(R.drawable.top_eraser);
			isEraserSelected = false;
			mPaint.setXfermode(null);
			checkOverlay();
		} else {
			navEraser.setImageResource(R.drawable.top_eraser_active);
			isEraserSelected = true;
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}

	public void invokeEraser() {
		navEraser.setImageResource(R.drawable.top_eraser_active);
		isEraserSelected = true;
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void killEraser() {
		navEraser.setImageResource(R.drawable.top_eraser);
		isEraserSelected = false;
		mPaint.setXfermode(null);
	}

	public void killOverlay() {
		isOverlaySelected = false;
		mPaint.setXfermode(null);
	}

	public void checkEraser() {
		if (isEraserSelected) {
			invokeEraser();
		} // end if
	} // end checkEraser()

	public static void showHelper() {
		if (!alreadyShowedToolbox) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(
					v.getContext());
			adb.setTitle(R.string.str_new_canvas);
			adb.setMessage(R.string.str_canvas_popup);
			adb.setIcon(R.drawable.ic_launcher);
			adb.setPositiveButton(R.string.str_positive_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			adb.show();
			alreadyShowedToolbox = true;
		} // end if()
	}

	/**
	 * With CLEAR_TOP, a dashboard already in the back stack is brought forward and the activities
	 * above it, this one included, are finished.
	 */
	public static void dashboardWilly(Context c) {
		Intent dashboard = new Intent(c, DashboardActivity.class);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(dashboard);
	}

	public void verifySave() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.str_confirm_save_title)
				.setMessage(R.string.str_confirm_save_message)
				.setPositiveButton(R.string.str_positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// User confirmed, save and upload
								v.asyncUpload();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_negative_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								navSave.setImageResource(R.drawable.save); // Toggle the icon to checked
							}
						}).show();
	} // end verifySave()

	public void showColorDialog() { // ye olde color picker
		ColorPickerDialog d = new ColorPickerDialog(this, mPaint.getColor());
		d.setAlphaSliderVisible(true);
		d.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.str_positive_button_ok),
				new DialogInterface.OnClickListener() { // submit color
					public void onClick(DialogInterface dialog, int which) {
						// colorChanged calls checkOverlay, so with the overlay on the picked alpha
						// is replaced by 0x80.
						colorChanged(null, d.getColor());
					}
				});
		d.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() { // cancel
					public void onClick(DialogInterface dialog, int which) {
						// nothing here.
					}
				});
		d.show();
	} // end showColorDialog()
	
	public void roundBrush() { // set round brush style
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public void squareBrush() { // set square brush style
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
	}

	private TextView xsmallBrush, smallBrush, mediumBrush, largeBrush,
	xlargeBrush, xsmallSquareBrush, smallSquareBrush, mediumSquareBrush, largeSquareBrush,
	xlargeSquareBrush;
	/**
	 * The dialog cannot be cancelled, so only a size choice closes it and restores the navBrush
	 * icon. Widths run 4, 8, 12, 16, 20, each offered with round or square caps.
	 */
	public void brushOpt() { // brush options screen
		final Dialog brush = new Dialog(this);
		brush.requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
		brush.setContentView(R.layout.brush_options); // set to layout
		brush.setCancelable(false); // set dialog to non-cancelable
		brush.show();
		// insert on click handlers for elements
		xsmallBrush = (TextView) brush.findViewById(R.id.xsmallBrush);
		xsmallBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(4);
				roundBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		smallBrush = (TextView) brush.findViewById(R.id.smallBrush);
		smallBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(8);
				roundBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		mediumBrush = (TextView) brush.findViewById(R.id.mediumBrush);
		mediumBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(12);
				roundBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		largeBrush = (TextView) brush.findViewById(R.id.largeBrush);
		largeBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(16);
				roundBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		xlargeBrush = (TextView) brush.findViewById(R.id.xlargeBrush);
		xlargeBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(20);
				roundBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		// square brushes
		xsmallSquareBrush = (TextView) brush.findViewById(R.id.xsmallSquareBrush);
		xsmallSquareBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(4);
				squareBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		smallSquareBrush = (TextView) brush.findViewById(R.id.smallSquareBrush);
		smallSquareBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(8);
				squareBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		mediumSquareBrush = (TextView) brush.findViewById(R.id.mediumSquareBrush);
		mediumSquareBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(12);
				squareBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		largeSquareBrush = (TextView) brush.findViewById(R.id.largeSquareBrush);
		largeSquareBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(16);
				squareBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
		xlargeSquareBrush = (TextView) brush.findViewById(R.id.xlargeSquareBrush);
		xlargeSquareBrush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(20);
				squareBrush();
				brush.dismiss(); // close dialog box
				navBrush.setImageResource(R.drawable.top_brushes);
			}
		});
	} // end brushOpt() 
	
	public void onLowMemory() {
		// Drops AQuery's in-memory bitmap cache. The coloring page reloads from cache or network
		// on its next request.
		BitmapAjaxCallback.clearCache();
		System.gc();
	} // end onLowMemory()

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // When the user presses back
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.str_canvas_discard_title)
					.setMessage(R.string.str_canvas_discard)
					.setPositiveButton(R.string.str_canvas_discard_stay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing and stick around
								}
							})
					.setNegativeButton(R.string.str_canvas_discard_leave,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent dashboard = new Intent(
											getApplicationContext(),
											DashboardActivity.class);
									dashboard
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(dashboard);
									finish(); // leave activity
									try {
										finalize();
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}).show();
			return true; // the dialog decides; the default would finish the canvas on release
		} // end if
		return super.onKeyDown(keyCode, event);
	} // end on keydown

	public static Color getColor() {
		return color;
	}

	public static void setColor(Color color) {
		FingerPaint.color = color;
	}

	public void colorChanged(String key, int color) { // pen color change event
		mPaint.setColor(color);
		navColor = (TextView) findViewById(R.id.navColor);
		navColor.setBackgroundColor(color);
		checkOverlay();
	}
}
