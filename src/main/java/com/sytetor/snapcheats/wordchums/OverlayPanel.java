/*
 * Floating control panel that a Service adds to the window manager: a full bar with a snap-to-game
 * button and a hint popout, and a minimized bar. getView inflates the layout once and wires every
 * button. The caller must attach the returned view to the WindowManager with
 * WindowManager.LayoutParams, because the toggle code reads its window type from those params.
 * Both minimize buttons play the shared slide-out animation, and its listener swaps the two bars,
 * resizes the window and flips expanded. The hint popout steps through hintStage, which is reset
 * to 0 each time the popout opens.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import m0.PowerButtonMode;

public class OverlayPanel {
	protected Service service;

	protected View rootView = null;
	/**
	 * True while the full bar is shown. It starts true and is flipped only at the end of
	 * toggleListener, after the window has been re-laid out.
	 */
	private Boolean expanded = true;

	/**
	 * Counts Next presses since the hint popout was last opened; only the step from 0 to 1 changes
	 * anything on screen.
	 */
	private int hintStage = 0;
	
	public OverlayPanel(Service service) {
		this.service = service;
		
		slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.slide_in);
		
		slideOutAnimation = AnimationUtils.loadAnimation(this.service, R.anim.slide_out);
		// Attaching the toggle here means every play of slideOutAnimation, from either minimize
		// button, ends by switching bars. slideInAnimation has no listener, so sliding in never
		// toggles back.
		slideOutAnimation.setAnimationListener(toggleListener);
	}

	public View getView() {
		// Built lazily and cached, so the listeners are wired once and later calls return the same
		// view.
		if (rootView == null) {
			FrameLayout container = new FrameLayout(service);
			LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.panel_overlay, container);

			rootView = container;

			final Button snapToGameButton = (Button) rootView.findViewById(R.id.snapToGameButton);
			final Button nextButton = (Button) rootView.findViewById(R.id.panelNextButton);
			snapToGameButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FrameLayout hintPanel = (FrameLayout) rootView.findViewById(R.id.panelHintPopout);
					
					// A second tap while the popout is up is ignored, so hintStage is not reset
					// partway through the hints; the close button sets the popout GONE, which
					// allows it to open again.
					if (hintPanel.getVisibility() == View.VISIBLE) {
						return;
					}

					hintStage = 0;

					final ImageView powerImage = (ImageView) rootView.findViewById(R.id.panelHintPower);

					// The first hint image follows the current mode. Any other mode leaves
					// whatever image the layout or an earlier run of the hints left there.
					final PowerButtonMode mode = PowerButtonMode.current();
					if (mode == PowerButtonMode.POWER_VOLUME_DOWN) {
						powerImage.setImageResource(R.drawable.hint_power_volume);
					}
					else if (mode == PowerButtonMode.POWER_HOME) {
						powerImage.setImageResource(R.drawable.hint_power_home);
					}

					Animation animation = AnimationUtils.loadAnimation(service, R.anim.quick_fade_in);
					
					hintPanel.setVisibility(View.VISIBLE);
					hintPanel.startAnimation(animation);
					nextButton.setVisibility(View.VISIBLE);
				}
			});

			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hintStage++;

					// At stage 1 the image fades out, is swapped to the opposite of the starting
					// mode (the volume hint becomes the home hint and vice versa), then fades back
					// in. Later presses only increment the counter.
					if (hintStage == 1) {
						final ImageView powerImage = (ImageView) rootView.findViewById(R.id.panelHintPower);

						// Read before the animation starts, so the swap uses the mode at click
						// time rather than at animation end.
						final PowerButtonMode mode = PowerButtonMode.current();

						Animation animation = AnimationUtils.loadAnimation(service, R.anim.quick_fade_out);
						animation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								if (mode == PowerButtonMode.POWER_VOLUME_DOWN) {
									powerImage.setImageResource(R.drawable.hint_power_home);
								}
								else if (mode == PowerButtonMode.POWER_HOME) {
									powerImage.setImageResource(R.drawable.hint_power_volume);
								}

								Animation animationIn = AnimationUtils.loadAnimation(service, R.anim.quick_fade_in);

								powerImage.startAnimation(animationIn);
							}
							public void onAnimationRepeat(Animation animation) {}
						});

						powerImage.startAnimation(animation);

						nextButton.setVisibility(View.INVISIBLE);
					}
				}
			});

			Button closeButton = (Button) rootView.findViewById(R.id.panelCloseButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final FrameLayout hintPanel = (FrameLayout) rootView.findViewById(R.id.panelHintPopout);

					Animation animation = AnimationUtils.loadAnimation(service, R.anim.quick_fade_out);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							// GONE is the state the snap button checks for, so setting it here
							// lets the popout be reopened.
							hintPanel.setVisibility(View.GONE);
						}
						public void onAnimationRepeat(Animation animation) {}
					});

					hintPanel.startAnimation(animation);
				}
			});

			ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.btnStopOverlay);
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					service.stopSelf();
				}
			});

			ImageButton minimizeButton = (ImageButton) rootView.findViewById(R.id.btnMinimizeOverlay);
			minimizeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hideFirstPanel();
				}
			});

			ImageButton minimizeButton2 = (ImageButton) rootView.findViewById(R.id.btnMinimizeOverlay2);
			minimizeButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hideSecondPanel();
				}
			});

			
		}

		return rootView;
	}


	public void onPanelHidden() {
	}

	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	/**
	 * Both hide methods need getView to have run first, since they look up views in rootView.
	 */
	protected void hideFirstPanel() {
		ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.mainSnapToGamePanel);
		layout.startAnimation(slideOutAnimation);
	}

	protected void hideSecondPanel() {
		ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.mainSnapToGamePanel2);
		layout.startAnimation(slideOutAnimation);
	}

	private final Animation.AnimationListener toggleListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			ViewGroup fullLayout = (ViewGroup) rootView.findViewById(R.id.mainSnapToGamePanel);
			ViewGroup minimizedLayout = (ViewGroup) rootView.findViewById(R.id.mainSnapToGamePanel2);
			FrameLayout hintLayout = (FrameLayout) rootView.findViewById(R.id.panelHintPopout);

			WindowManager wm = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);

			WindowManager.LayoutParams params;

			// Collapsing: the window shrinks to the minimized bar's current width and anchors
			// bottom-left. The hint popout is hidden too, so it does not reappear on expand.
			if (expanded) {
				fullLayout.setVisibility(View.GONE);
				minimizedLayout.setVisibility(View.VISIBLE);
				hintLayout.setVisibility(View.GONE);

				int width = minimizedLayout.getWidth();

				// The window type is copied from the params the view was added with.
				// FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the app beneath, and
				// FLAG_NOT_FOCUSABLE keeps key input with that app.
				params = new WindowManager.LayoutParams(width,
						WindowManager.LayoutParams.WRAP_CONTENT,
						((WindowManager.LayoutParams) rootView.getLayoutParams()).type,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.BOTTOM | Gravity.LEFT;

				minimizedLayout.startAnimation(slideInAnimation);
			}
			else {
				// Expanding: the window returns to full screen width, the minimized bar stays laid
				// out but INVISIBLE, and the full bar slides in.
				params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						((WindowManager.LayoutParams) rootView.getLayoutParams()).type,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);

				minimizedLayout.setVisibility(View.INVISIBLE);
				fullLayout.setVisibility(View.VISIBLE);
				params.gravity = Gravity.BOTTOM | Gravity.HORIZONTAL_GRAVITY_MASK;

				fullLayout.startAnimation(slideInAnimation);
			}

			// The new params are applied to the already-added root view. The flag flips only
			// afterwards, so each branch reflects the state before this toggle.
			wm.updateViewLayout(rootView, params);

			expanded = !expanded;
		}

		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}

	};
}
