/*
 * Builds a dialog whose only content is a fixed-size square view: an outer ring painted with a
 * sweep of the HUES colours around a disc filled with the current colour. A touch outside the disc
 * turns its angle into a colour through colorAt, stores it in the shared color field and repaints
 * the disc. A release inside the disc passes color to the listener and dismisses the dialog.
 */
package pita.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dialog with a ring of hues around a disc: touching the ring picks a colour and shows it on
 * the disc; touching the disc confirms it, hands it to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] HUES = { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN,
			Color.YELLOW, Color.RED };

	int color;
	String title;
	OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor, String title,
			OnColorChangedListener listener) {
		super(context);
		this.color = initialColor;
		this.title = title;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(new RingView(getContext()));
	}

	/** The colour of the ring at unit (0..1) of a turn clockwise from the right. */
	static int colorAt(float unit) {
		// colorAt splits a turn into HUES.length - 1 = 6 segments. For example, unit 0.25 gives p
		// 1.5, so i is 1 and f is 0.5: halfway from magenta to blue, which rounds to rgb(128, 0,
		// 255). The min keeps unit 1.0 in the last segment, so it returns red.
		float p = unit * (HUES.length - 1);
		int i = Math.min((int) p, HUES.length - 2);
		float f = p - i;
		int a = HUES[i], b = HUES[i + 1];
		return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
				Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
				Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
	}

	class RingView extends View {
		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
		int size;

		RingView(Context context) {
			super(context);
			size = (int) (240 * context.getResources().getDisplayMetrics().density);
			ring.setShader(new SweepGradient(0, 0, HUES, null));
			ring.setStyle(Paint.Style.STROKE);
			// The ring is drawn at radius size/2 - size/12, so with this width it covers radii
			// size/3 to size/2; the disc has radius size/6.
			ring.setStrokeWidth(size / 6f);
			disc.setColor(color);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(size / 2f, size / 2f);
			canvas.drawCircle(0, 0, size / 2f - ring.getStrokeWidth() / 2, ring);
			canvas.drawCircle(0, 0, size / 6f, disc);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - size / 2f;
			float y = event.getY() - size / 2f;
			if (Math.hypot(x, y) <= size / 6f) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.colorChanged(color);
					dismiss();
				}
			} else {
				// Screen y grows downward, so atan2 measures clockwise from the right, the
				// direction the SweepGradient runs. A touch in the gap between the disc and the
				// ring still picks a colour.
				float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
				color = colorAt(unit < 0 ? unit + 1 : unit);
				disc.setColor(color);
				invalidate();
			}
			return true;
		}
	}
}
