/*
 * A Dialog with a fixed layout whose optional parts are revealed by setters: title text, title
 * icon, image, message, three buttons and two progress bars. Each setter looks up its view, makes
 * it visible and fills it. Anything never set keeps the visibility the layout gives it. Builder
 * creates the dialog at once and forwards each call to it. Every button click runs the caller's
 * listener first and then dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytetor.snapcheats.common.R;

public class MessageDialog extends Dialog {
	
	/**
	 * Setters act on the live dialog right away, and create returns that same instance, so a call
	 * made after create still changes the dialog.
	 */
	public static class Builder {
		private MessageDialog dialog;
		
		public Builder(Context context) {
			this.dialog = new MessageDialog(context);
		}
		
		public MessageDialog create() {
			return this.dialog;
		}
		
		public Builder setIconRes(int resId) {
			this.dialog.setIcon(this.dialog.getContext().getResources().getDrawable(resId));
			return this;
		}
		
		public Builder setMessageRes(int resId) {
			this.dialog.setMessage(this.dialog.getContext().getString(resId));
			return this;
		}
		
		public Builder setMessage(String txt) {
			this.dialog.setMessage(txt);
			return this;
		}
		
		public Builder setNegativeButton(String label, DialogInterface.OnClickListener listener) {
			this.dialog.setNegativeButton(label, listener);
			return this;
		}
		
		public Builder setNeutralButton(String label, DialogInterface.OnClickListener listener) {
			this.dialog.setNeutralButton(label, listener);
			return this;
		}
		
		public Builder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
			this.dialog.setPositiveButton(label, listener);
			return this;
		}
		
		public Builder setProgressBar(boolean visible, boolean indeterminate) {
			this.dialog.setProgressBar(visible, indeterminate);
			return this;
		}
		
		public Builder setTitleRes(int resId) {
			this.dialog.setTitleText(this.dialog.getContext().getString(resId));
			return this;
		}
		
		public Builder setTitle(String txt) {
			this.dialog.setTitleText(txt);
			return this;
		}
		
		public Builder setTitleIconRes(int resId) {
			this.dialog.setTitleIcon(this.dialog.getContext().getResources().getDrawable(resId));
			return this;
		}
	}
	
	public MessageDialog(Context context) {
		super(context, R.style.a);
		// The content view is set here so the setters' findViewById lookups work as soon as the
		// dialog is constructed.
		setContentView(R.layout.b);
	}
	
	public void setIcon(Drawable drawable) {
		ImageView icon = (ImageView)findViewById(R.id.g);
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(drawable);
	}
	
	public void setMessage(String txt) {
		((TextView)findViewById(R.id.m)).setText(txt);
		
		// with very large font scaling, fall back to a fixed pixel size
		float scale = getContext().getResources().getConfiguration().fontScale;
		// With fontScale 2.0 or more, the message uses the fixed pixel size from the dimension
		// resource. At a scale of 1.3 the layout's own text size is kept.
		if (scale >= 2f) {
			((TextView)findViewById(R.id.m)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.a));
		}
	}
	
	/**
	 * The listener may be null. The dialog is dismissed after any listener runs, so callers never
	 * need to dismiss it themselves.
	 */
	public void setNegativeButton(String label, final DialogInterface.OnClickListener listener) {
		Button button = (Button)findViewById(R.id.a);
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
				MessageDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Same click handling as the negative button, but the listener receives BUTTON_NEUTRAL.
	 */
	public void setNeutralButton(String label, final DialogInterface.OnClickListener listener) {
		Button button = (Button)findViewById(R.id.b);
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEUTRAL);
				}
				MessageDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Same click handling as the negative button, but the listener receives BUTTON_POSITIVE.
	 */
	public void setPositiveButton(String label, final DialogInterface.OnClickListener listener) {
		Button button = (Button)findViewById(R.id.c);
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
				MessageDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * The indeterminate flag picks one of two separate bars, and only that bar's visibility
	 * changes; the other keeps its layout default. Choosing the determinate bar also resets its
	 * progress to 0.
	 */
	public void setProgressBar(boolean visible, boolean indeterminate) {
		ProgressBar progressBar = null;
		
		if (indeterminate) {
			progressBar = (ProgressBar)findViewById(R.id.j);
		} else {
			progressBar = (ProgressBar)findViewById(R.id.e);
			progressBar.setProgress(0);
		}
		
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setTitleText(String txt) {
		TextView title = (TextView)findViewById(R.id.n);
		title.setVisibility(View.VISIBLE);
		title.setText(txt);
	}
	
	public void setTitleIcon(Drawable drawable) {
		ImageView icon = (ImageView)findViewById(R.id.i);
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(drawable);
	}
}
