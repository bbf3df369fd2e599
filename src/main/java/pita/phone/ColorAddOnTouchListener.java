/*
 * Mixes a colour while one of three primary buttons is held. ACTION_DOWN records the time and
 * which primary was pressed. Every event within 1750 ms of that press blends the primary into the
 * running RYB mix, shows the RGB result on main.bbg and stores it in main.val_color. ACTION_UP
 * makes the blend the new running mix and sets val_mode to 2; returning false leaves the event to
 * other handlers.
 */
package pita.phone;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

public class ColorAddOnTouchListener implements View.OnTouchListener{
	MediaPlayer mp;
	MainActivity main;
	
	public ColorAddOnTouchListener(MainActivity main){
		this.main = main;
	}
	
	long lastDown;
	long lastDuration;
		
	/**
	 * 1, 2 or 3 for the last primary pressed; 0 before any press, in which case no blend is made.
	 */
	int btnFlag = 0;
	//				    r		  y		   b
	public int intRED = 16711680, intYELLOW = 65280, intBLUE = 255, intROri = 986895, intRYB, intRYB_t;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastDown = System.currentTimeMillis();
		
			switch (v.getId()) {
			case R.id.add_red_h:
				main.sp.play(main.music1, 1, 1, 0, 0, 1);
				btnFlag = 1;
				break;
			case R.id.add_yellow_h:
				main.sp.play(main.music2, 1, 1, 0, 0, 1);
				btnFlag = 2;
				break;
			case R.id.add_blue_h:
				main.sp.play(main.music3, 1, 1, 0, 0, 1);
				btnFlag = 3;
				break;
			}
		}

		// With the 250 ms offset a fresh press already mixes: lastDuration 250 gives percent
		// 250/20 = 12. The 2000 cap keeps percent at 99 or below, so the ratio stays under 1.
		lastDuration = (System.currentTimeMillis() - lastDown) + 250;
		if(lastDuration < 2000) {
			intROri = main.val_color;	// 從目前顏色開始
			if(btnFlag == 1){
		        intROri = mixColors(intRED,intRYB,(int)lastDuration/20);
		        main.bbg.setBackgroundColor(intROri);
			}
			if(btnFlag == 2) {
			   intROri = mixColors(intYELLOW,intRYB,(int)lastDuration/20);
		       main.bbg.setBackgroundColor(intROri);
			}
			if(btnFlag == 3) {
				intROri = mixColors(intBLUE,intRYB,(int)lastDuration/20);
		        main.bbg.setBackgroundColor(intROri);
			}
			main.val_color = intROri;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {	
			// intRYB_t holds the RYB value from the last mixColors call, so each release makes
			// that blend the base for the next press.
			intRYB = intRYB_t;
			
			main.val_color = intROri;	

			main.val_mode = 2;
		}

		return false;
	}
	
	
	/* 依按壓時間比例混合兩個 RYB 顏色，再轉成 RGB */
	public int mixColors(int col1, int col2, int percent) {
		// The red, green and blue channels carry R, Y and B. Blending pure red into an empty mix
		// at percent 12 gives RYB (0.12, 0, 0), kept as rgb(30, 0, 0), and ryb2rgb turns it into
		// (1, 0.88, 0.88), a pale red.
		double ratio = percent/100.;

		if(percent == 5566)
			ratio = 0.03;
		
		double returnarray_t[] = new double[3];
		int R1,Y1,B1,R2,Y2,B2;
		R1 = Color.red(col1);
		Y1 = Color.green(col1);
		B1 = Color.blue(col1);
		R2 = Color.red(col2);
		Y2 = Color.green(col2);
		B2 = Color.blue(col2);
		double r = (R2*(1-ratio)+R1*ratio)/255;
		double y = (Y2*(1-ratio)+Y1*ratio)/255;
		double b = (B2*(1-ratio)+B1*ratio)/255;
		
		intRYB_t = Color.rgb((int)(r*255),(int)(y*255),(int)(b*255));
		
		ryb2rgb(r, y, b, returnarray_t);
		return Color.rgb((int)(returnarray_t[0]*255),(int)(returnarray_t[1]*255),(int)(returnarray_t[2]*255));
	}
	
	
	/* RYB 轉 RGB：在 RYB 立方體八個頂點顏色間作三線性插值 */
	public void ryb2rgb(double r, double y, double b, double returnarray[]) {
		double white[] = { 1, 1, 1 };
		double red[] = { 1, 0, 0 };
		double yellow[] = { 1, 1, 0 };
		double blue[] = { 0.163, 0.373, 0.6 };
		double violet[] = { 0.5, 0, 0.5 };
		double green[] = { 0, .66, 0.2 };
		double orange[] = { 1, 0.5, 0 };
		double black[] = { 0.2, 0.094, 0 };

		// The eight corner weights sum to 1, so r = y = b = 0 returns white and all 1 returns the
		// black corner.
		for (int i = 0; i < 3; i++) {
			returnarray[i] =

			white[i] * (1 - r) * (1 - b) * (1 - y) + red[i] * r * (1 - b) * (1 - y) +
					blue[i] * (1 - r) * b * (1 - y) + violet[i] * r * b * (1 - y) +
					yellow[i] * (1 - r) * (1 - b) * y + orange[i] * r * (1 - b) * y +
					green[i] * (1 - r) * b * y + black[i] * r * b * y;
		}
	}
}
