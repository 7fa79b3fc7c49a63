package by.fenrobex.rubies;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.Level;
import by.fenrobex.rubies.model.LevelStatus;
import by.fenrobex.rubies.generator.GridSolver;
import by.fenrobex.rubies.generator.ImageButtonHelper;
import by.fenrobex.rubies.generator.ScreenAssets;
import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.e.analytics.AnalyticsManager;
import by.fenrobex.rubies.e.gameservices.ConnectCallback;
import by.fenrobex.rubies.e.gameservices.GameServiceManager;
import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.view.Beaker;
import by.fenrobex.rubies.view.BackgroundFitView;
import by.fenrobex.rubies.view.LyfoView;
import by.fenrobex.rubies.view.LyfoesBeakersBoardView;
import by.fenrobex.rubies.view.ProgressImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.acra.ACRA;

public class GameplayActivity extends BaseGameActivity implements OnClickListener, OnGlobalLayoutListener,
		ConnectCallback, LyfoesBeakersBoardView.ViewLayoutListener {

	private boolean pickupToggled = false;
	private boolean nextRequested = false;
	private boolean adsEnabled = true;
	private long adMinutesThreshold = 0;

	private Level levelState;
	private LyfoesBeakersBoardView board;

	private boolean inputLocked = false;

	private int dragMoveCount;
	private int keyboardMoveCount;

	private GridSolver hintFinder = new GridSolver();
	private boolean hintMode;

	private InterstitialAd interstitialAd;

	private void openStoreListing() {
		final String marketPrefix = decodeString("");

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefix));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : list) {
			if (info.activityInfo.applicationInfo.packageName.equals(decodeString(""))) {
				ActivityInfo activityInfo = info.activityInfo;
				ComponentName componentName = new ComponentName(
						activityInfo.applicationInfo.packageName,
						activityInfo.name);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.setComponent(componentName);
				startActivity(intent);
				break;
			}
		}
	}


	private static long activeSince;
	private static long activeElapsedMillis;

	private static void startTimer() {
		activeSince = System.currentTimeMillis();
	}

	private static void pauseTimer() {
		updateElapsedTime();
		activeSince = 0;
	}

	private static void resetTimers() {
		activeElapsedMillis = 0;
		activeSince = 0;
	}

	private boolean gpsPending = false;

	private ScreenAssets resourceManager;

	private Boolean dragVertical;
	private boolean dragging;

	private Point dragOrigin;

	private boolean achievementRequested;

	private void loadLevel(Level levelState) {
		this.levelState = levelState;
		SettingsStore.loadLevelProgress(levelState, this);
		board.setBoard(this.levelState.getBoard(), true);

		SettingsStore.saveLevelState(this.levelState.getKey(), LevelStatus.NOT_SOLVED, this);
		updateStars();
	}


	private Intent buildResultIntent() {
		Intent result = new Intent();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			result.putExtras(extras);
		}
		return result;
	}

	private void applyHint(final GridSolver.Move move) {
		if (move != null) {
			levelState.setBonus(true);
			final Beaker fromBeaker = board.beakerAt(move.getRow(), move.getColumn());
			byte steps = move.getCount();
			Board.Direction direction = move.getDirection();
			inputLocked = false;
			performMove(fromBeaker, direction, steps);
			inputLocked = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (move.getNext() == null) {
						inputLocked = false;
					} else {
						applyHint(move.getNext());
					}

				}
			}, 500);
		}
	}

	private void updateStars() {
		ProgressImageView star1 = findViewById(R.id.gb_star1);
		ProgressImageView star2 = findViewById(R.id.gb_star2);
		ProgressImageView star3 = findViewById(R.id.gb_star3);

		final int stars = levelState.getStarCount();
		final int movesBetweenStar = levelState.movesBetweenStars();
		if (stars > 2) {
			star1.setVisibility(View.VISIBLE);
			star2.setVisibility(View.VISIBLE);
			star3.setVisibility(View.VISIBLE);
			star1.setValMax(1);
			star1.setVal(1);
			star2.setValMax(1);
			star2.setVal(1);
			star3.setValMax(movesBetweenStar);
			int movesLeft = levelState.movesToNextStar();
			star3.setVal(movesLeft);
		} else if (stars > 1) {
			star1.setVisibility(View.VISIBLE);
			star2.setVisibility(View.VISIBLE);
			star1.setValMax(1);
			star1.setVal(1);
			star2.setValMax(movesBetweenStar);
			int movesLeft = levelState.movesToNextStar();
			star2.setVal(movesLeft);
			star3.setVal(-1);
			star3.setVisibility(View.VISIBLE);
		} else if (stars > 0) {
			star1.setVisibility(View.VISIBLE);
			star1.setValMax(movesBetweenStar);
			int movesLeft = levelState.movesToNextStar();
			star1.setVal(movesLeft);
			star2.setVal(-1);
			star2.setVisibility(View.VISIBLE);
			star3.setVal(-1);
			star3.setVisibility(View.VISIBLE);
		} else {
			star1.setVal(-1);
			star1.setVisibility(View.VISIBLE);
			star2.setVal(-1);
			star2.setVisibility(View.VISIBLE);
			star3.setVal(-1);
			star3.setVisibility(View.VISIBLE);
		}
	}

	private void showMenu(final boolean show, boolean hasGps) {
		if (show) {
			final Board board = levelState.getBoard();
			String menuBackKey = "gm_back";
			if (board.isConsistent()) {
				// level solved
				final int stars = levelState.getStarCount();
				switch (stars) {
					case 0:
						menuBackKey = "gm_back_0";
						break;
					case 1:
						menuBackKey = "gm_back_1";
						break;
					case 2:
						menuBackKey = "gm_back_2";
						break;
					case 3:
						menuBackKey = "gm_back_3";
						break;
					case 4:
						menuBackKey = "gm_back_f_0";
						break;
					default:
						break;
				}
				findViewById(R.id.gb_menu_btn_next).setVisibility(View.VISIBLE);
				findViewById(R.id.gb_menu_btn_next).requestFocus();
				findViewById(R.id.gb_menu_btn_restart_small).setVisibility(View.VISIBLE);
				findViewById(R.id.gb_menu_btn_restart_big).setVisibility(View.GONE);
				findViewById(R.id.gb_menu_btn_continue).setVisibility(View.GONE);
			} else {
				// not yet solved
				findViewById(R.id.gb_menu_btn_next).setVisibility(View.GONE);
				findViewById(R.id.gb_menu_btn_restart_small).setVisibility(View.VISIBLE);
				findViewById(R.id.gb_menu_btn_restart_big).setVisibility(View.GONE);
				findViewById(R.id.gb_menu_btn_continue).setVisibility(View.VISIBLE);
				findViewById(R.id.gb_menu_btn_continue).requestFocus();
			}
			if (hasGps) {
				findViewById(R.id.gb_menu_btn_sound).setVisibility(View.GONE);
				findViewById(R.id.gb_menu_btn_achievments).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.gb_menu_btn_sound).setVisibility(View.VISIBLE);
				findViewById(R.id.gb_menu_btn_achievments).setVisibility(View.GONE);
			}

			ImageView menuBackground = findViewById(R.id.gb_menu_background);
			menuBackground.setImageDrawable(resourceManager.getDrawable(menuBackKey));

			this.board.setMenuVisible(show);
		} else {
			this.board.setMenuVisible(show);
			findViewById(R.id.gb_board).requestFocus();
		}
	}

	private static long updateElapsedTime() {
		if (activeSince != 0) {
			activeElapsedMillis += System.currentTimeMillis() - activeSince;
			activeSince = System.currentTimeMillis();
		}
		return activeElapsedMillis;
	}


	private boolean performMove(Beaker from, Board.Direction direction, byte steps) {
		// do not allow interruptions
		if (inputLocked) {
			return false;
		}
		inputLocked = true;

		try {
			ACRA.getErrorReporter().putCustomData("gameplay.move.fromBeaker", from.toString());
			ACRA.getErrorReporter().putCustomData("gameplay.move.direction", direction.name());
		} catch (Throwable ignored) {
		}

		final Board board = levelState.getBoard();

		while (steps > 0) {
			levelState.move(from.getRow(), from.getCol(), direction, (byte) 1);
			steps--;
			this.board.refreshPositions(false);
		}

		updateStars();

		if (board.isConsistent()) {
			LevelStatus ls = LevelStatus.SOLVED;
			int stars = levelState.getStarCount();
			if (stars >= 4) {
				ls = LevelStatus.SOLVED_V;
			} else if (stars >= 3) {
				ls = LevelStatus.SOLVED_XXX;
			} else if (stars >= 2) {
				ls = LevelStatus.SOLVED_XX;
			} else if (stars >= 1) {
				ls = LevelStatus.SOLVED_X;
			}
			levelState.setStatus(ls);
			levelState.pauseTimer();
			SettingsStore.saveLevelState(levelState.getKey(), levelState.getStatus(), this);
			SettingsStore.incrementSolvedLevels(this);
			AnalyticsManager.getInstance().logEvent("e_level_complete",
					"d_levelpack", levelState.getLevelPack(), "d_level_num", levelState.getNumber(),
					"d_level_code", levelState.getKey(),
					"d_level_stars", levelState.getStarCount(), "d_level_time",
					levelState.getElapsed() / 1000, "d_move_drags", dragMoveCount, "d_move_kbd", keyboardMoveCount);
			dragMoveCount = 0;
			keyboardMoveCount = 0;
			gpsPending = false;
			if (GameServiceManager.isPlatformAvailable() && AnalyticsManager.getInstance().getBoolean("v_btn_gps", true)) {
				if (GameServiceManager.isEnabled()) {
					if (GameServiceManager.supportsPack(levelState.getLevelPack())) {
						gpsPending = true;
						if (SettingsStore.shouldAutoConnectPlayServices(this)) {
							achievementRequested = false;
							GameServiceManager.signIn();
						}

					}
				}
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					inputLocked = false;
					showMenu(true, gpsPending);
					if (GameServiceManager.isConnected()) {
						GameServiceManager.syncProgress();
					}
					resourceManager.playSound(ScreenAssets.SoundEffect.YAHOO);
				}
			}, 500);

			if (gpsPending) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						View btnSync = findViewById(R.id.gb_menu_btn_achievments);
						int[] loc = new int[2];
						btnSync.getLocationInWindow(loc);
						int selectedX = loc[0] + btnSync.getWidth() / 2;
						int selectedY = loc[1] + btnSync.getHeight() / 2;

						GameplayActivity.this.board.setOverlayPoints(new Point(selectedX, selectedY), null, true);
					}
				}, 500);
			}

		} else {
			inputLocked = false;
		}

		try {
			ACRA.getErrorReporter().putCustomData("gameplay.boardState", levelState.describe());
		} catch (Throwable t) {
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		boolean dialogue = findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE || findViewById(R.id.gt_frame)
				.getVisibility() == View.VISIBLE;
		if (dialogue) {
			board.requestRedraw();
		}
		switch (v.getId()) {

			case R.id.gb_menu_btn_achievments:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				if (GameServiceManager.isConnected()) {
					GameServiceManager.showAchievements();
				} else {
					achievementRequested = true;
					GameServiceManager.signIn();
				}
				return;
			case R.id.gb_hint:
				if (dialogue) {
					return;
				}
				if (inputLocked) {
					return;
				}
				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				if (hintMode) {
					GridSolver.Move hint = hintFinder.solve(levelState.getBoard());
					if (hint != null) {
						applyHint(hint);
					}
				} else {
					openStoreListing();
				}
				return;
			case R.id.gb_restart:
				if (dialogue) return;
				if (inputLocked) return;
			case R.id.gb_menu_btn_restart_big:
			case R.id.gb_menu_btn_restart_small:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLANK);
				showMenu(false, false);
				levelState.load(null);
				board.setBoard(levelState.getBoard(), false);
				updateStars();
				return;
			case R.id.gb_menu:
				if (dialogue) return;
				if (inputLocked) return;

				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				showMenu(true, false);
				return;
			case R.id.gb_menu_btn_continue:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				showMenu(false, false);
				return;
			case R.id.gb_menu_btn_sound:
				boolean soundEffectsEnabled = !SettingsStore.isSoundEffectsEnabled(this);
				resourceManager.setSoundEnabled(soundEffectsEnabled);
				SettingsStore.saveFxSetting(soundEffectsEnabled, this);
				ImageButtonHelper.bind(this, R.id.gb_menu_btn_sound, soundEffectsEnabled ? "btn_sound_on" : "btn_sound_off");
				resourceManager.playSound(ScreenAssets.SoundEffect.BLOP);
				return;
			case R.id.gb_menu_btn_next:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLANK);
				if (levelState.getBoard().isConsistent()) {
					levelState.load(null);
				}
				if (board != null) {
					board.setBoard(null, true);
				}
				setResult(1, buildResultIntent());
				nextRequested = true;

				if (interstitialAd != null && adMinutesThreshold > 0) {
					long elapsedMinutesTotal = updateElapsedTime() / DateUtils.MINUTE_IN_MILLIS;
					if (elapsedMinutesTotal > adMinutesThreshold) {
						resetTimers();
						interstitialAd.show(this);
						return;
					}
				}
				finish();
				return;
			case R.id.gb_menu_btn_levels:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				if (levelState.getBoard().isConsistent()) {
					levelState.load(null);
				}
				if (interstitialAd != null && adMinutesThreshold > 0) {
					long elapsedMinutesTotal = updateElapsedTime() / DateUtils.MINUTE_IN_MILLIS;
					if (elapsedMinutesTotal > adMinutesThreshold) {
						resetTimers();
						interstitialAd.show(this);
						return;
					}
				}
				finish();
				return;
			case R.id.gt_btn_continue:
				resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
				board.setTutorialVisible(false);
				SettingsStore.saveTutorial(false, this);
				return;
			default:
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		verifyInstaller();
		AnalyticsManager.init(getApplicationContext(), null);

		adsEnabled = true;
		String levelPack = null;
		if (getIntent().getExtras() != null) {
			levelPack = getIntent().getExtras().getString("levelPack");
			String key = null;
			if ("lp_easy".equals(levelPack)) {
				key = "v_ads_gpe";
			} else if ("lp_normal".equals(levelPack)) {
				key = "v_ads_gpn";
			} else if ("lp_hard".equals(levelPack)) {
				key = "v_ads_gph";
			} else if ("lp_crazy".equals(levelPack)) {
				key = "v_ads_gpc";
			}

			if (key != null) {
				adsEnabled = AnalyticsManager.getInstance().getBoolean(key, true);
			}
		}


		super.onCreate(savedInstanceState);

		resourceManager = ScreenAssets.getInstance(getApplicationContext());
		setContentView(R.layout.activity_game_board);

		if (adView != null) {
			LinearLayout layout = findViewById(R.id.mainLayout);
			layout.addView(adView);
		}

		// set background
		int activityBackId = getApplicationContext().getResources().getIdentifier("gb_background", "id", getApplicationContext()
				.getPackageName());

		if (activityBackId != 0) {
			View bg = findViewById(activityBackId);
			if (bg instanceof BackgroundFitView) {
				BackgroundFitView bfv = (BackgroundFitView) bg;
				bfv.setImageDrawable(resourceManager.getDrawable("g_back"));
				bfv.setVerticalPos(0.3f);
			}

		}

		// set fonts
		final Typeface typeface = resourceManager.getTypeface();
		final TextView levelNum = findViewById(R.id.gb_levelnum);
		levelNum.setTypeface(typeface);
		levelNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, resourceManager.getDrawable("g_star")
				.getIntrinsicHeight());

		if (getIntent().getExtras() != null) {
			int number = getIntent().getExtras().getInt("levelNum");
			if (number >= 0) {
				levelNum.setText(String.valueOf(number + 1));
			} else {
				levelNum.setVisibility(View.GONE);
			}
		} else {
			levelNum.setVisibility(View.GONE);
		}
		ImageButtonHelper.bind(this, R.id.gb_restart, "btn_restart");
		ImageButtonHelper.bind(this, R.id.gb_menu, "btn_menu");

		boolean soundEffectsEnabled = SettingsStore.isSoundEffectsEnabled(this);
		resourceManager.setSoundEnabled(soundEffectsEnabled);

		ImageButtonHelper.bind(this, R.id.gb_menu_btn_levels, "btn_levels");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_next, "btn_next");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_restart_big, "btn_restart_big");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_restart_small, "btn_restart");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_sound, soundEffectsEnabled ? "btn_sound_on" : "btn_sound_off");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_continue, "btn_play");
		ImageButtonHelper.bind(this, R.id.gb_menu_btn_achievments, "btn_ps_ac");
		ImageButtonHelper.bind(this, R.id.gt_btn_continue, "btn_play");

		findViewById(R.id.gb_menu_frame).setVisibility(View.INVISIBLE);

		board = findViewById(R.id.gb_board);
		board.setMenuFrame(findViewById(R.id.gb_menu_frame));

		ImageView gtBack = findViewById(R.id.gt_background);
		gtBack.setImageDrawable(resourceManager.getDrawable("gt_back"));
		board.setTutorialFrame(findViewById(R.id.gt_frame));

		final View gameboard = findViewById(R.id.gb_layout);
		gameboard.getViewTreeObserver().addOnGlobalLayoutListener(this);

		board.setAdsView(adView);
		board.setOnKeyListener(new BoardKeyListener());
		board.setViewLayoutListener(this);

	}

	private class BoardKeyListener implements OnKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			return handleKey(keyCode, event);
		}
	}


	private boolean handleKey(int keyCode, KeyEvent event) {
		boolean menu = findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE;
		// let activity handle
		if (menu) {
			board.requestRedraw();
			return false;
		}

		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				LyfoView activeView = board.getActiveLyfoView();
				// no active view
				if (activeView == null) {
					board.setActive(board.findViewForBeaker(board.getFirstLyfoesBeakerView()), LyfoesBeakersBoardView
							.Direction.NONE);
					return true;
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_SPACE:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_BUTTON_A:
						pickupToggled = !pickupToggled;
						board.setActive(activeView, pickupToggled ? LyfoesBeakersBoardView.Direction.BOTH : LyfoesBeakersBoardView.Direction.NONE);
						return true;
					default:
				}

				Board.Direction direction = null;
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						direction = Board.Direction.LEFT;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						direction = Board.Direction.RIGHT;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						direction = Board.Direction.UP;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						direction = Board.Direction.DOWN;
						break;
					default:
						break;
				}
				if (direction != null) {
					if (pickupToggled) {
						keyboardMoveCount++;
						performMove(board.findBeakerFor(activeView), direction, (byte) 1);
						board.setActive(activeView, LyfoesBeakersBoardView.Direction.BOTH);
					} else {
						Beaker fromBeaker = board.findBeakerFor(activeView);
						byte col = fromBeaker.getCol();
						byte row = fromBeaker.getRow();
						switch (direction) {
							case UP:
								row--;
								if (row < 0) {
									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
										row = (byte) (levelState.getBoard().getRows() - 1);
									} else {
										board.setActive(null, null);
										return false;
									}
								}
								break;
							case DOWN:
								row++;
								if (row >= levelState.getBoard().getRows()) {
									if (shouldShowAds()) {
										board.setActive(null, null);
										return false;
									} else {
										row = 0;
									}
								}
								break;
							case LEFT:
								col--;
								if (col < 0) {
									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
										col = (byte) (levelState.getBoard().getCols() - 1);
									} else {
										board.setActive(null, null);
										return false;
									}
								}
								break;
							case RIGHT:
								col++;
								if (col >= levelState.getBoard().getCols()) {
									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
										col = 0;
									} else {
										board.setActive(null, null);
										return false;
									}
								}
								break;
							default:
						}
						LyfoView newView = board.findViewForBeaker(board.beakerAt(row, col));
						board.setActive(newView, LyfoesBeakersBoardView.Direction.NONE);
					}

					return true;
				}
				return false;
			case KeyEvent.ACTION_UP:
				return false;
			default:
				return false;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		GameServiceManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU) ||
				(keyCode == KeyEvent.KEYCODE_BUTTON_START) || (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)
				|| (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {
			resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
			boolean menuShown = findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE || findViewById(R.id.gt_frame)
					.getVisibility() == View.VISIBLE;
			if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
				if (menuShown) {
					showMenu(false, false);
				}
			} else {
				showMenu(!menuShown, false);
			}
			return true;
		}
		if (findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE) {
			board.requestRedraw();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		if (findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE) {
			showMenu(false, false);
		} else {
			if (levelState.getBoard().isConsistent()) {
				levelState.load(null);
			}

			super.onBackPressed();
		}
	}

	private long resumedAtMillis;

	@Override
	protected void onPause() {
		pauseTimer();
		SettingsStore.saveLevelProgress(levelState, this);
		long millis = System.currentTimeMillis() - resumedAtMillis + SettingsStore.getGameTotalTime(this);
		SettingsStore.saveGameTotalTime(millis, this);

		if (!nextRequested) {
			GameServiceManager.onPause();
		}
		nextRequested = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedAtMillis = System.currentTimeMillis();
		startTimer();

		setResult(0, buildResultIntent());
		hintMode = true;

		final Uri uri = getIntent().getData();
		String levelPack = null;
		String levelId = null;
		String initialState = null;

		final Bundle bundle = getIntent().getExtras();

		if (uri != null) {
			levelId = uri.getQueryParameter("id");
			initialState = uri.getQueryParameter("state");

			if (levelId != null && levelId.length() > 0 && levelId.length() <= 14
					&& levelId.matches("[0-9]+_[1-9]_[0-9]+_[0-9]+")) {
				initialState = null;
			} else if (initialState != null && initialState.length() > 0 && initialState.length() <= 255
					&& initialState.matches("\\{\\s*(\\[\\s*([0-9]++\\s*+,*+\\s*+)*+\\]\\s*+,*+\\s*+)+\\}")) {
				levelId = null;
			} else {
				levelId = null;
				initialState = null;
			}
		}
		int levelNum = -1;
		if (levelId != null || initialState != null) {
			findViewById(R.id.gb_hint).setVisibility(View.GONE);
		} else {
			boolean fillHints = false;

			if (bundle != null) {
				levelPack = bundle.getString("levelPack");
				levelId = bundle.getString("levelId");
				fillHints = bundle.getBoolean("levelFreeplay", true);
				levelNum = bundle.getInt("levelNum", -1);
			}

			if (fillHints) {
				hintMode = SettingsStore.isAdsAllowed(this);
			}
			if (levelId == null) {
				levelId = SettingsStore.getLastBoard(this);
				findViewById(R.id.gb_hint).setVisibility(View.GONE);
			}
		}

		Level level = Level.parse(levelPack, levelId, initialState);
		if (hintMode) {
			ImageButtonHelper.bind(this, R.id.gb_hint, "btn_hints_act");
		} else {
			ImageButtonHelper.bind(this, R.id.gb_hint, "btn_hints_inact");
			if (SettingsStore.getAdsOverride()) {
				findViewById(R.id.gb_hint).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.gb_hint).setVisibility(View.GONE);
			}
		}

		final Drawable starImage = resourceManager.getDrawable("g_star");
		final Drawable emptyStarImage = resourceManager.getDrawable("g_star_empty");

		ProgressImageView star1 = findViewById(R.id.gb_star1);
		ProgressImageView star2 = findViewById(R.id.gb_star2);
		ProgressImageView star3 = findViewById(R.id.gb_star3);

		star1.setImageDrawable(starImage);
		star2.setImageDrawable(starImage);
		star3.setImageDrawable(starImage);
		star1.setImageBackground(emptyStarImage);
		star2.setImageBackground(emptyStarImage);
		star3.setImageBackground(emptyStarImage);

		// set levelState
		loadLevel(level);
		updateStars();
		if (initialState == null) {
			showMenu(levelState.getBoard().isConsistent(), false);
		}

		boolean showTutorial = SettingsStore.shouldShowTutorial(this) || (levelNum == 0 && level.getMoves() == 0);
		board.setTutorialVisible(showTutorial);
		if (showTutorial) {
			findViewById(R.id.gt_btn_continue).requestFocus();
		}
		GameServiceManager.connect(this, this);


		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					board.refreshPositions(false);
					if (showTutorial) {
						GridSolver.Move hint = hintFinder.solve(GameplayActivity.this.levelState.getBoard());
						if (hint != null) {
							board.setActive(
									board.findViewForBeaker(
											board.beakerAt(hint.getRow(), hint.getColumn())), hint.getDirection()
											.isHorizontal() ?
											LyfoesBeakersBoardView.Direction.HORIZONTAL : LyfoesBeakersBoardView.Direction.VERTICAL);
						}
					}
				} catch (Exception e) {
				}
			}
		}, 1000);
	}

	@Override
	public void onConnectFinished() {
		if (levelState != null && GameServiceManager.isConnected()) {
			GameServiceManager.syncProgress();
			if (achievementRequested) {
				achievementRequested = false;
				GameServiceManager.showAchievements();
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		updateStars();
		final View gameboard = findViewById(R.id.gb_layout);
		gameboard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (findViewById(R.id.gb_menu_frame).getVisibility() == View.VISIBLE) {
			board.requestRedraw();
			return false;
		}
		if (inputLocked) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event
				.getAction() == MotionEvent.ACTION_UP) {

			if (!board.isBoardReady()) {
				return false;
			}

			final int x = (int) event.getX();
			final int y = (int) event.getY();

			int lx = x - board.getLeft();
			int ly = y - board.getTop();

			LyfoView active = board.getActiveLyfoView();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Beaker beaker = board.findBeakerAt(lx, ly, false);
					if (beaker != null) {
						LyfoView activeView = board.findViewForBeaker(beaker);
						board.setActive(activeView, LyfoesBeakersBoardView.Direction.BOTH);
						dragging = true;
						dragOrigin = new Point(lx, ly);
					}
					break;
				case MotionEvent.ACTION_UP:
					board.setActive(null, LyfoesBeakersBoardView.Direction.NONE);
					dragVertical = null;
					pickupToggled = false;
					dragging = false;
					board.scrollBy(0, 0);
					board.refreshPositions(false);
					break;
				case MotionEvent.ACTION_MOVE:

					if (!dragging || active == null) {
						return false;
					}
					Beaker fromBeaker = board.findBeakerFor(active);
					final int dx = lx - dragOrigin.x;
					final int dy = ly - dragOrigin.y;

					if (!pickupToggled && dragOrigin != null && (dx != 0 || dy != 0)) {
						final int d = LyfoView.frameWidth() / 10;
						if (Math.abs(dx) > d || Math.abs(dy) > d) {
							Boolean lastDragVertical = dragVertical;
							dragVertical = Math.abs(dx) > Math.abs(dy) ? Boolean.FALSE : Boolean.TRUE;
							if (lastDragVertical != null && lastDragVertical != dragVertical) {
								board.refreshPositions(false);
							}
						}
					}


					if (dragVertical != null) {
						byte snapOffset = 0;
						Board.Direction dragDirection = null;
						if (dragVertical) {
							board.setActive(active, LyfoesBeakersBoardView.Direction.VERTICAL);
							Beaker beakerToPass = board.findBeakerAt(active.getBounds().centerX(), ly, true);
							if (beakerToPass == null || fromBeaker == beakerToPass) {
								snapOffset = 0;
							} else {
								snapOffset = (byte) (fromBeaker.getRow() - beakerToPass.getRow());
								// a wrap-around neighbour counts as a single step
								if (snapOffset == levelState.getBoard().getRows() - 1) {
									snapOffset = -1;
								} else if (snapOffset == -(levelState.getBoard().getRows() - 1)) {
									snapOffset = 1;
								}
							}
							dragDirection = snapOffset > 0 ? Board.Direction.UP : Board.Direction.DOWN;
						} else {
							board.setActive(active, LyfoesBeakersBoardView.Direction.HORIZONTAL);
							Beaker beakerToPass = board.findBeakerAt(lx,
									active.getBounds().centerY(), true);
							if (beakerToPass == null || fromBeaker == beakerToPass) {
								snapOffset = 0;
							} else {
								snapOffset = (byte) (fromBeaker.getCol() - beakerToPass.getCol());
								// a wrap-around neighbour counts as a single step
								if (snapOffset == levelState.getBoard().getCols() - 1) {
									snapOffset = -1;
								} else if (snapOffset == -(levelState.getBoard().getCols() - 1)) {
									snapOffset = 1;
								}
							}
							dragDirection = snapOffset > 0 ? Board.Direction.LEFT : Board.Direction.RIGHT;
						}
						if (snapOffset != 0 && dragDirection != null) {
							pickupToggled = true;
							dragMoveCount++;
							performMove(fromBeaker, dragDirection, (byte) Math.abs(snapOffset));
							board.setActive(active,
									dragVertical ? LyfoesBeakersBoardView.Direction.VERTICAL : LyfoesBeakersBoardView.Direction.HORIZONTAL);
						}
					}
					if (!pickupToggled) {
						board.scrollBy(dx, dy);
					}
					break;
			}
		}
		return false;
	}

	@Override
	public void onLayout() {
		String levelPack = levelState != null ? levelState.getLevelPack() : null;
		if (adView == null) {
			String key = null;
			if ("lp_easy".equals(levelPack)) {
				key = "v_ads_gpespl";
			} else if ("lp_normal".equals(levelPack)) {
				key = "v_ads_gpnspl";
			} else if ("lp_hard".equals(levelPack)) {
				key = "v_ads_gphspl";
			} else if ("lp_crazy".equals(levelPack)) {
				key = "v_ads_gpcspl";
			}
			if (key != null) {
				adMinutesThreshold = AnalyticsManager.getInstance().getLong(key, 0L);
			}
		}

		if (adMinutesThreshold > 0 && shouldShowAds()) {
			if (interstitialAd == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InterstitialAd.load(GameplayActivity.this,
								decodeString(""), createAdRequest(),
								new InterstitialAdLoadCallback() {
									@Override
									public void onAdLoaded(InterstitialAd ad) {
										interstitialAd = ad;
										interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
											@Override
											public void onAdDismissedFullScreenContent() {
												finish();
											}

											@Override
											public void onAdFailedToShowFullScreenContent(AdError adError) {
												finish();
											}
										});
									}

									@Override
									public void onAdFailedToLoad(LoadAdError loadAdError) {
										interstitialAd = null;
									}
								});
					}
				});
			}
		} else {
			interstitialAd = null;
		}
	}

	@Override
	protected String getAdUnitId() {
		if (adsEnabled) {
			return decodeString("");
		}
		return null;
	}

	@Override
	protected String getAnalyticsName() {
		return "a_gameplay";
	}
}
