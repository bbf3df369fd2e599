/*
 * Applies UI changes requested through its public flag fields. Each changeImg call checks the
 * flags in a fixed order, updates MainActivity's views and fields using file and tar as arguments,
 * then clears the flag it handled. Callers set file and tar before raising a flag, because
 * changeImg reads them only after seeing it. showSomething shows a one-button message dialog; when
 * the message is the disconnect notice, closing it also returns the activity to the setup
 * fragment.
 */
package pita.phone;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class ChangeView {
	// wait for call change
	public String file; 
	public boolean imagbtnWait = false;
	public boolean strokebtnWait = false;
	public boolean probtnWait = false;
	public boolean hitbtnWait = false;
	public boolean soundbtnWait = false;
	public boolean serverClose = false; 

	// target of the file
	public int tar = 0;
	MainActivity main;
	
	public ChangeView(MainActivity m) {
		main = m;
	}

	public void changeImg() {
		if (imagbtnWait) {
			Bitmap bmp = BitmapFactory.decodeFile(file);
			ImageButton imgb = (ImageButton) main.findViewById(R.id.img0);

			// tar 0 to 6 picks img0 to img6; any other value leaves img0, the button looked up
			// above, as the target.
			switch (tar) {
			case 0:
				imgb = (ImageButton) main.findViewById(R.id.img0);
				break;
			case 1:
				imgb = (ImageButton) main.findViewById(R.id.img1);
				break;
			case 2:
				imgb = (ImageButton) main.findViewById(R.id.img2);
				break;
			case 3:
				imgb = (ImageButton) main.findViewById(R.id.img3);
				break;
			case 4:
				imgb = (ImageButton) main.findViewById(R.id.img4);
				break;
			case 5:
				imgb = (ImageButton) main.findViewById(R.id.img5);
				break;
			case 6:
				imgb = (ImageButton) main.findViewById(R.id.img6);
				break;
			}
			imgb.setImageBitmap(bmp);
			
			imagbtnWait = false;
		}

		if (probtnWait) {
			// An empty path clears the flag and returns at once, so the stroke, hit and
			// serverClose flags wait for the next call.
			if (file.getBytes().length == 0) {
				// no file to show
				probtnWait = false;
				return;
			}
			Bitmap bmp = BitmapFactory.decodeFile(file);
			ImageButton imgb = (ImageButton) main.findViewById(R.id.img0);
			
			// Same index mapping onto mp0 to mp6; outside 0 to 6 the img0 button found above
			// receives the bitmap.
			switch (tar) {
			case 0:
				imgb = (ImageButton) main.findViewById(R.id.mp0);
				break;
			case 1:
				imgb = (ImageButton) main.findViewById(R.id.mp1);
				break;
			case 2:
				imgb = (ImageButton) main.findViewById(R.id.mp2);
				break;
			case 3:
				imgb = (ImageButton) main.findViewById(R.id.mp3);
				break;
			case 4:
				imgb = (ImageButton) main.findViewById(R.id.mp4);
				break;
			case 5:
				imgb = (ImageButton) main.findViewById(R.id.mp5);
				break;
			case 6:
				imgb = (ImageButton) main.findViewById(R.id.mp6);
				break;
			}
			imgb.setImageBitmap(bmp);
			
			probtnWait = false;
		}

		if (strokebtnWait) {
			// val_stroke 10 marks hand mode, so tar 1 switches only from brush and tar 2 only from
			// hand; asking for the current mode just clears the flag with no dialog.
			if (tar == 1 && main.val_stroke != 10) {
				main.recent_brush.setImageResource(R.drawable.stroke_hand2);
				main.val_stroke = 10;
				showSomething("你現在切換 hand模式");
			}

			else if (tar == 2 && main.val_stroke == 10) {
				main.recent_brush.setImageResource(R.drawable.stroke_small2);
				main.val_stroke = 2;
				main.val_mode = 3;
				showSomething("你現在切換 brush模式");
			}
			strokebtnWait = false;

		}

		if (hitbtnWait) {
			// tar 3 turns hit mode off (hitmode 0) and tar 4 turns it on (hitmode 1); other values
			// only clear the flag.
			main.bompbtn = (ImageButton) main.findViewById(R.id.changehitmode);

			if (tar == 3) {
				main.hitmode = 0;
				main.bompbtn.setImageResource(R.drawable.bompno);
			} 
			else if (tar == 4) {
				main.hitmode = 1;
				main.bompbtn.setImageResource(R.drawable.bomp);

			}
			hitbtnWait = false;
		}
		
		if (serverClose) {
			showSomething("連接已中斷");
			serverClose = false;
		}
	}
	
	/**
	 * Builds a titleless dialog from dialog_hand, puts msg in its text view and shows it before
	 * wiring the cancel button.
	 */
	public void showSomething(final String msg) {
		
	// Set up the message dialog.
		final Dialog dialog_hand = new Dialog(main);
		dialog_hand.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_hand.setContentView(R.layout.dialog_hand);
		TextView handmodemsg = (TextView) dialog_hand.findViewById(R.id.handmodemsg);
		handmodemsg.setText(msg);
		
		Window dialogWindow = dialog_hand.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		dialog_hand.onWindowAttributesChanged(lp);
		dialog_hand.show();
	
		class MyOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				
				case R.id.handcancel:
					// Cancel.
					dialog_hand.dismiss();
					
					// Matches the text changeImg shows for serverClose: closing that notice sets
					// transfer.allowed to false, hides the other fragments, shows frag_set and
					// restores the connect prompt.
					if(msg.equals("連接已中斷")) {
						main.transfer.allowed=false;

						FragmentTransaction transaction = main.getSupportFragmentManager()
								.beginTransaction();

						transaction.hide(main.frag_draw);
						transaction.hide(main.frag_color);
						transaction.hide(main.frag_bg);
						transaction.hide(main.frag_stk);
						transaction.hide(main.frag_plane);
						transaction.hide(main.frag_hiden);
						transaction.hide(main.frag_learn);
						transaction.hide(main.frag_wait);
						transaction.show(main.frag_set);
						// commitAllowingStateLoss lets the commit go through even after the
						// activity has saved its state, where commit would throw.
						transaction.commitAllowingStateLoss();
						((TextView)main.findViewById(R.id.textview3)).setText("Press the phone to Connect\n輕觸手機 自動搜尋區網內PC"); 
					}
					break;
				default:
					break;
				}
			}
		};
		
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		ImageButton handcancel = (ImageButton) dialog_hand.findViewById(R.id.handcancel);
		handcancel.setOnClickListener(myOnClickListener);
	}
}
