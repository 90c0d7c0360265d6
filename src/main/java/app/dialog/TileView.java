/*
 * A Button that measures as a square. Its side is the smaller of the two spec sizes, so a 300×200
 * spec gives 200×200.
 */
package app.dialog;

import android.content.Context;
import android.widget.Button;

public class TileView extends Button {

	public TileView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int minSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

		setMeasuredDimension(minSize, minSize);
	}
}
