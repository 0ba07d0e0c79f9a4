/*
 * A TextView that draws a rectangular outline over its content once setBorder gives a width above
 * zero.
 */
package Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

// TextView mit einem Rahmen in Breite und Farbe nach setBorder
public class TextViewWithBorder extends TextView {

	private final Paint rahmen = new Paint();

	public TextViewWithBorder(Context context) {
		super(context);
		rahmen.setStyle(Paint.Style.STROKE);
		rahmen.setStrokeWidth(0);
	}

	public void setBorder(int breite, int farbe) {
		rahmen.setStrokeWidth(breite);
		rahmen.setColor(farbe);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// On Android a stroke width of 0 still draws a one-pixel hairline, so here 0 means no
		// border at all.
		if (rahmen.getStrokeWidth() > 0) {
			// The stroke is centred on the rectangle's edge, so an inset of half the width keeps
			// it inside the view: width 6 gives an inset of 3 px.
			float halb = rahmen.getStrokeWidth() / 2;
			canvas.drawRect(halb, halb, getWidth() - halb, getHeight() - halb, rahmen);
		}
	}
}
