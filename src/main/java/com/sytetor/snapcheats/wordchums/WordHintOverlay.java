/*
 * Overlay for one suggested word, built from a service. It has a control panel titled with the
 * word and its priority, and a separate preview view that places a half-transparent BoardView over
 * a given screen rectangle. getView and getPreviewView each build their view once; the panel must
 * be added with WindowManager.LayoutParams, because minimizing reads its window type. Minimizing
 * plays the shared slide-out animation, whose listener swaps the full and minimized bars, hides or
 * shows the preview, resizes the window and flips expanded. Closing hides both views and asks the
 * service to hide its overlay.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.ui.BoardView;

import billing.PermissionChecker;

public class WordHintOverlay {
	/**
	 * True while the full panel and the preview are shown; flipped only at the end of
	 * toggleListener.
	 */
	private Boolean expanded = true;
	private OverlayService service;
	private Word word;
	/**
	 * Position and size of the preview board, which getPreviewView uses as margins and size inside
	 * a RelativeLayout.
	 */
	private int xPosition;
	private int yPosition;
	private int width;
	private int height;
  /**
   * Passed unchanged to the BoardView constructor.
   */
  private boolean fastPlay;

	public WordHintOverlay(OverlayService service, Word word, int xPosition, int yPosition, int width, int height, boolean fastPlay) {
		this.service = service;
		this.word = word;
		this.xPosition = xPosition;
		this.yPosition = yPosition;
		this.width = width;
		this.height = height;
    this.fastPlay = fastPlay;

		slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.slide_in);

		slideOutAnimation = AnimationUtils.loadAnimation(this.service, R.anim.slide_out);
		// Only the shared slide-out carries the toggle. The close button loads its own copy, so
		// closing never triggers a minimize.
		slideOutAnimation.setAnimationListener(toggleListener);
	}

	private View mainLayout;
	private View previewRoot;

	public View getView() {
		if (mainLayout == null) {
			FrameLayout container = new FrameLayout(service);
			LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.panel_word_overlay, container);

			mainLayout = container;

			TextView titleView = (TextView) mainLayout.findViewById(R.id.wordOverlayTitle);
			// For example, a word with text QUIZ and priority 42 gives the title "QUIZ - 42".
			titleView.setText(String.format("%s - %d", word.text, word.priority));

			ImageButton closeButton = (ImageButton) mainLayout.findViewById(R.id.btnCloseWordOverlay);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final ViewGroup fullLayout = (ViewGroup) mainLayout.findViewById(R.id.mainSnapToGamePanel);

					// When this animation ends, both views are hidden and the service is told to
					// hide its overlay. previewRoot must already have been created by
					// getPreviewView before then.
					Animation animation = AnimationUtils.loadAnimation(service, R.anim.slide_out);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							mainLayout.setVisibility(View.GONE);
							previewRoot.setVisibility(View.GONE);
							service.showOverlay(false, null);
						}
						public void onAnimationRepeat(Animation animation) {}
					});

					fullLayout.startAnimation(animation);
				}
			});

			LinearLayout upgradeButton = (LinearLayout) mainLayout.findViewById(R.id.upgradeButton);
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// NEW_TASK is needed because the activity is started from a service context,
					// not an activity. The upgrade_intent extra is set to true for TitleActivity
					// to read.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(service, TitleActivity.class);

					Bundle bundle = new Bundle();
					bundle.putBoolean("upgrade_intent", true);
					intent.putExtras(bundle);

					service.startActivity(intent);
				}
			});
			TextView freeChumsCount = (TextView) mainLayout.findViewById(R.id.freeChumsCount);

			// VIP users get no upgrade button; other users see the remaining pro counter value.
			if (PermissionChecker.isVip(service)) {
				upgradeButton.setVisibility(View.GONE);
			}
			else {
				freeChumsCount.setText(String.valueOf(AppPreferences.getProCounter(service)));
			}

			ImageButton stopButton = (ImageButton) mainLayout.findViewById(R.id.btnStopOverlay);
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					service.stopSelf();
				}
			});

			ImageButton minimizeButton = (ImageButton) mainLayout.findViewById(R.id.btnMinimizeOverlay);
			minimizeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					slideOutMain();
				}
			});

			ImageButton minimizeButton2 = (ImageButton) mainLayout.findViewById(R.id.btnMinimizeOverlay2);
			minimizeButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					slideOutSecond();
				}
			});
		}

		return mainLayout;
	}

	BoardView boardView;

	public View getPreviewView() {
		// Built once. The RelativeLayout params place the board by margins: for example, 100, 300,
		// 600, 600 puts a 600x600 board 100 px from the left and 300 px from the top of the
		// container.
		if (previewRoot == null) {
			ViewGroup previewContainer = new RelativeLayout(service);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.leftMargin = xPosition;
			params.topMargin = yPosition;

			// Without VIP status or a positive pro counter, the container stays empty and
			// boardView stays null.
			boolean pro = (PermissionChecker.isVip(service) || (AppPreferences.getProCounter(service) > 0));

			if (pro) {
				boardView = new BoardView(service, fastPlay);
        boardView.setOverlayMode(true);
				boardView.setPreviewWord(word);

				boardView.setBackgroundColor(Color.TRANSPARENT);
				// Half opacity over a transparent background lets the game board show through the
				// suggested tiles.
				boardView.setAlpha(0.5f);
				previewContainer.addView(boardView, params);

        if (AppPreferences.isFadeOutOverlay(service)) {
          // Because the interval equals the total, onFinish fires once after 5 seconds; it fades
          // the board out and then sets it GONE, leaving the empty container in place.
          new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
              Animation animation = AnimationUtils.loadAnimation(service, R.anim.quick_fade_out);
              animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                  boardView.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
              });

              boardView.startAnimation(animation);
            }
          }.start();
        }
			}

			previewRoot = previewContainer;
		}

		return previewRoot;
	}

	/**
	 * Both slide methods need getView to have run first; they differ only in which bar slides out
	 * before the toggle.
	 */
	protected void slideOutMain() {
		ViewGroup layout = (ViewGroup) mainLayout.findViewById(R.id.mainSnapToGamePanel);
		layout.startAnimation(slideOutAnimation);
	}

	protected void slideOutSecond() {
		ViewGroup layout = (ViewGroup) mainLayout.findViewById(R.id.mainSnapToGamePanel2);
		layout.startAnimation(slideOutAnimation);
	}

	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	private final Animation.AnimationListener toggleListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			ViewGroup fullLayout = (ViewGroup) mainLayout.findViewById(R.id.mainSnapToGamePanel);
			ViewGroup minimizedLayout = (ViewGroup) mainLayout.findViewById(R.id.mainSnapToGamePanel2);

			WindowManager wm = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);

			WindowManager.LayoutParams params;

			// Collapsing also hides the preview. The local width is the minimized bar's width and
			// shadows the preview width field.
			if (expanded) {
				fullLayout.setVisibility(View.GONE);
				minimizedLayout.setVisibility(View.VISIBLE);
        previewRoot.setVisibility(View.GONE);

				int width = minimizedLayout.getWidth();

				params = new WindowManager.LayoutParams(width,
								WindowManager.LayoutParams.WRAP_CONTENT,
								((WindowManager.LayoutParams) mainLayout.getLayoutParams()).type,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.BOTTOM | Gravity.LEFT;

				minimizedLayout.startAnimation(slideInAnimation);
			}
			else {
				// Expanding restores full width and slides both the panel and the preview back in;
				// a board that has already faded to GONE stays hidden.
				params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.WRAP_CONTENT,
								((WindowManager.LayoutParams) mainLayout.getLayoutParams()).type,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);

				minimizedLayout.setVisibility(View.INVISIBLE);
				fullLayout.setVisibility(View.VISIBLE);
        previewRoot.setVisibility(View.VISIBLE);
				params.gravity = Gravity.BOTTOM | Gravity.HORIZONTAL_GRAVITY_MASK;

				fullLayout.startAnimation(slideInAnimation);
        previewRoot.startAnimation(slideInAnimation);
			}

			// The flag flips after the window update, so each branch reflects the state before
			// this toggle.
			wm.updateViewLayout(mainLayout, params);

			expanded = !expanded;
		}

		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}

	};

	public void refreshPreview() {
    // Does nothing when no board exists, as for non-pro users or before getPreviewView has run.
    if (boardView != null) {
      boardView.refreshTiles();
    }
  }

}
