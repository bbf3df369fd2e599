/*
 * Wires touch and page-change listeners onto the activity's views from a background thread,
 * storing each view it finds back into fields of the shared MainActivity. run calls the setup
 * methods in a fixed order and repeats each one until its view lookup returns non-null; it then
 * hides the waiting fragment and shows the settings fragment. The listeners mostly write shared
 * activity state (val_draw, val_mode, plane coordinates, scale, calibration angle) and switch
 * which fragments are visible. The plane button also keeps a bitmap and canvas here, created on
 * first touch, onto which single-finger drags are drawn.
 */
package pita.phone.thread;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;

import pita.phone.ColorAddOnTouchListener;
import pita.phone.MainActivity;
import pita.phone.R;
import pita.phone.view.MyAdapter;
import pita.phone.view.MyViewPager;

public class SetViewOnce extends Thread {
	
	MainActivity main;
	/**
	 * Canvas and baseBitmap are created together on the plane button's first ACTION_DOWN, sized to
	 * the button, and are kept afterwards.
	 */
	public Canvas canvas;
	public Bitmap baseBitmap;
	public Bitmap origBitmap;
	Paint paint;
	
	public SetViewOnce(MainActivity main) {
		this.main = main;
	}
	
	/**
	 * Also stores the set button. If the learn button is not found, no listener is attached and
	 * run calls this again.
	 */
	public void setLearnBtn() {
		main.bg_wifibtn = (ImageButton) main.findViewById(R.id.set);

		main.learn_button = (Button) main.findViewById(R.id.learn);
		if(main.learn_button!=null) {
			main.learn_button.setOnTouchListener(new View.OnTouchListener() {
				// t0 and t1 sum grav[0] and grav[1] over every event from press to release,
				// including the press itself.
				float t0, t1;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main.initialize();
						main.moveScaleX = 1;
						main.moveScaleY = 1;
						t0=0;
						t1=0;
						main.fixa = 0;
					} 
					t0 += main.grav[0];
					t1 += main.grav[1];
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Calibration angle from the summed readings, e.g. t0=1, t1=1 gives
						// -atan(1), about -0.785 rad; with t1=0 the float division gives infinity
						// (or NaN if t0 is also 0), and atan passes that on as ±π/2 or NaN.
						main.fixa = (float) -Math.atan(t0/t1);
						main.getSupportFragmentManager().beginTransaction()
						.hide(main.frag_learn).commit();
						main.getSupportFragmentManager().beginTransaction()
						.show(main.frag_draw).commit();
						main.getSupportFragmentManager().beginTransaction()
						.show(main.frag_hiden).commit();
						main.seted = 1;
						// Page 1 is the color page; frag_hiden is shown just above because it
						// belongs to that page.
						main.mViewPager.setCurrentItem(1);
						// Same mapping as the server reply: hitmode 0 gives tar 3, anything else
						// gives 4.
						if (main.hitmode==0) {
							main.cv.tar = 3;
							main.cv.hitbtnWait = true;
						} else {
							main.cv.tar = 4;
							main.cv.hitbtnWait = true;
						}
						main.val_mode = 20;
					}
					return true;
				}
			});
		}
	}

	/**
	 * With quickMode 0 the draw button holds val_draw at 1 while pressed. With quickMode 1 a drag
	 * on it shifts the drawing offset and shows the plane fragment meanwhile.
	 */
	public void setDrawBtn() {
		main.draw_button = (Button) main.findViewById(R.id.draw);
		if(main.draw_button!=null) {
			main.draw_button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(main.quickMode == 0) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							if(main.val_draw==0){
								main.val_draw = 1;
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if(main.val_draw!=0){
								main.val_draw = 0;
							}
						}
						return true;
					} else if (main.quickMode == 1){
						// Touch position in planeFix units relative to the screen center, e.g.
						// W=1080, planeFix=10, x=600 gives 60 - 54 = 6.
						main.planeX = (int) (event.getX()/main.planeFix)- (int) (main.W/2.0F/main.planeFix);
						main.planeY = (int) (event.getY()/main.planeFix) - (int) (main.H/2.0F/main.planeFix);
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							main.planeX_r = main.planeX;
							main.planeY_r = main.planeY;
							FragmentTransaction t = main.getSupportFragmentManager().beginTransaction();
							t.hide(main.frag_color);
							t.hide(main.frag_bg);
							t.hide(main.frag_stk);
							t.hide(main.frag_draw);
							t.hide(main.frag_set);
							t.hide(main.frag_hiden);
							t.show(main.frag_plane).commit();
							if(main.val_draw==0) main.val_draw = 1;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// On release, the drag since the press is added to touchFixX/Y and the
							// plane position is reset to the press point, so offsets build up over
							// several drags.
							main.touchFixX +=  main.planeX- main.planeX_r;
							main.touchFixY +=  main.planeY - main.planeY_r;
							main.planeY = main.planeY_r;
							main.planeX = main.planeX_r;
							FragmentTransaction t = main.getSupportFragmentManager().beginTransaction();
							t.show(main.frag_draw);
							if(main.mViewPager.getCurrentItem() == 1) t.show(main.frag_hiden);
							t.hide(main.frag_plane).commit();
							if(main.val_draw!=0) main.val_draw = 0;
						}
					}
					return true;
				}
			});
		}

		// These buttons get no listener here, and run does not wait for them.
		main.bbg = (Button)main.findViewById(R.id.bbg);

		main.recent_brush = (ImageButton)main.findViewById(R.id.brush);

		main.bompbtn = (ImageButton) main.findViewById(R.id.changehitmode);

	}

	/**
	 * One finger sets the plane position and draws the stroke onto the button image; a second
	 * finger switches to pinch scaling until it lifts.
	 */
	public void setPlane() {
		main.planeBtn = (ImageButton)main.findViewById(R.id.planeBtn);
		if(main.planeBtn!=null){
			paint = new Paint();
	        paint.setStrokeWidth(5);
	        paint.setColor(Color.BLACK);
			main.planeBtn.setOnTouchListener(new View.OnTouchListener() {
				boolean scaling = false;
				float startX, startY;
				float initDis;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Scale is the ratio of the current to the initial finger distance times the
					// scale at pinch start, e.g. initDis 100, curDis 150, scaleInit 2 gives 3.
					if (scaling) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float curDis = FloatMath.sqrt(x*x + y*y);
						main.val_scaleRate = (curDis / initDis)*main.scaleInit;
						main.val_mode = 21;
					} else {
						
						// planeType 0 maps x and y straight to planeX and planeY; otherwise the
						// axes are rotated, with negated x giving planeY. Both are multiplied by
						// the current scale.
						if(main.planeType == 0) {
							main.planeX = (int) ((event.getX()/main.planeFix - main.W/2.0F/main.planeFix)*main.val_scaleRate);
							main.planeY = (int) ((event.getY()/main.planeFix - main.H/2.0F/main.planeFix)*main.val_scaleRate);
						} else {
							main.planeY = (int) ((-event.getX()/main.planeFix + main.W/2.0F/main.planeFix)*main.val_scaleRate);
							main.planeX = (int) ((event.getY()/main.planeFix - main.H/2.0F/main.planeFix)*main.val_scaleRate);
						}
					}
					
					// Masking strips the pointer index, so a second finger going down or up is
					// matched for any pointer.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
						scaling = true;
						main.val_draw = 0;
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						initDis = FloatMath.sqrt(x*x + y*y);
						break;
					case MotionEvent.ACTION_POINTER_UP:
						scaling = false;
						main.val_draw = 1;
						// The finished pinch's rate becomes the base for the next pinch, so
						// successive pinches multiply.
						main.clearPlane();
						main.scaleInit = main.val_scaleRate;
						break;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {   
						if(main.val_draw==0) {
							main.val_draw = 1;
						}
						// Created once at the button's size at that moment; later size changes do
						// not resize it.
						if(baseBitmap==null){
							baseBitmap = Bitmap.createBitmap(main.planeBtn.getWidth(), main.planeBtn.getHeight(), Bitmap.Config.ARGB_8888);  		        
							canvas = new Canvas(baseBitmap);  
							canvas.drawColor(Color.TRANSPARENT);					
						}
						startX = event.getX();
						startY = event.getY();

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float stopX = event.getX();
						float stopY = event.getY();
						// No line is drawn while scaling, but the start point still advances, so
						// the stroke resumes from the finger's current position.
						if (!scaling) canvas.drawLine(startX, startY,stopX, stopY, paint);
						startX = event.getX();
						startY = event.getY();
						main.planeBtn.setImageBitmap(baseBitmap);

					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						if(main.val_draw!=0){
							main.val_draw = 0;
						}

					}
					return true;
				}
			});
		}
	}

	/**
	 * Inflates the stroke, color and background pages in that order and opens on the color page,
	 * index 1.
	 */
	public void setViewPager() {
		main.mViewPager = (MyViewPager) main.findViewById(R.id.fridgeItemType);
		// The pager is not in the layout yet; run will call again.
		if (main.mViewPager==null) return;

		LayoutInflater mInflater = LayoutInflater.from(main);  
		View v1 = mInflater.inflate(R.layout.stroke_layout, null);  
		View v2 = mInflater.inflate(R.layout.color_layout, null);  
		View v3 = mInflater.inflate(R.layout.bg_layout, null); 

		main.viewList = new ArrayList<View>(); 
		main.viewList.add(v1);
		main.viewList.add(v2);
		main.viewList.add(v3);

		main.mViewPager.setAdapter(new MyAdapter(main.viewList));
		main.mViewPager.setCurrentItem(1);

		main.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// frag_hiden is visible only while the color page is current.
				if(main.mViewPager.getCurrentItem() == 1) {
					main.getSupportFragmentManager().beginTransaction()
					.show(main.frag_hiden).commit();
				} else {
					main.getSupportFragmentManager().beginTransaction()
					.hide(main.frag_hiden).commit();
				}
			}
		});
	}

	/**
	 * All three color buttons share one listener. Each button found is wired even if others are
	 * missing; run repeats this, creating a new listener, until all three exist.
	 */
	public void setColor() {
		main.CATouchListener = new ColorAddOnTouchListener(main);
		main.Color1 = (Button) main.findViewById(R.id.add_red_h);
		if(main.Color1!=null){
			main.Color1.setOnTouchListener(main.CATouchListener);
		}
		main.Color2 = (Button) main.findViewById(R.id.add_yellow_h);
		if(main.Color2!=null){
			main.Color2.setOnTouchListener(main.CATouchListener);
		}
		main.Color3 = (Button) main.findViewById(R.id.add_blue_h);
		if(main.Color3!=null){
			main.Color3.setOnTouchListener(main.CATouchListener);
		}
	}
	
	@Override
	public void run() {
		// Each loop retries without pause, and each step starts only after the previous one has
		// found its view.
		while (true) {
			setLearnBtn();
			if (main.learn_button!=null) break;
		}
		while (true) {
			setDrawBtn();
			if (main.draw_button!=null) break;
		}
		while (true) {
			setViewPager();
			if (main.mViewPager!=null) break;
		}
		while (true) {
			setPlane();
			if (main.planeBtn!=null) break;
		}
		while (true) {
			setColor();
			if (main.Color1!=null && main.Color2!=null && main.Color3!=null) break;
		}
		// The settings fragment appears only after all five setup steps have succeeded.
		main.getSupportFragmentManager().beginTransaction()
		.hide(main.frag_wait).commit();
		main.getSupportFragmentManager().beginTransaction()
		.show(main.frag_set).commit();
	}
}
