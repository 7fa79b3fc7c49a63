package by.fenrobex.rubies;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.fenrobex.rubies.generator.ScreenAssets;
import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.e.analytics.AnalyticsManager;
import by.fenrobex.rubies.model.LevelInfo;
import by.fenrobex.rubies.model.LevelStatus;
import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.view.BackgroundFitView;

import com.google.android.gms.ads.AdListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Pack level selection screen
 *
 */
public class SelectLevelActivity extends BaseGameActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Adapter for select level list
	 */
	private class LevelAdapter extends BaseAdapter implements View.OnTouchListener {
		@Override
		public int getCount() {
			return levels.size();
		}

		@Override
		public Object getItem(int position) {
			return levels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			TextView textView;

			if (view == null) {
				textView = new TextView(getApplicationContext());
			} else {
				textView = (TextView) view;
			}

			textView.setLayoutParams(new AbsListView.LayoutParams(tileWidth, tileHeight));

			LevelInfo levelInfo = levels.get(position);
			textView.setText(String.valueOf(position + 1));
			textView.setTypeface(resourceManager.getTypeface());
			textView.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					starSize
			);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(
					0,
					0,
					0,
					tileHeight/6
			);

			boolean isSelected = ((GridView) group).getSelectedItemPosition() == position ||
					selectedPosition == position;
			textView.setBackgroundDrawable(resourceManager.getDrawable(
					getLevelBackground(levelInfo, isSelected)
			));
			textView.setWidth(tileWidth);
			textView.setHeight(tileHeight);
			textView.setTag(levelInfo);
			textView.setOnTouchListener(this);
			return textView;
		}

		@Override
		public boolean onTouch(
				View view,
				MotionEvent motionEvent
		) {
			// Highlight the tile while pressed and open the level on release
			boolean result = false;
			TextView textView = (TextView) view;
			Object tag = textView.getTag();

			if (tag instanceof LevelInfo) {
				LevelInfo level = (LevelInfo) tag;
				boolean selected = (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
						MotionEvent.ACTION_MOVE == motionEvent.getAction());
				textView.setBackgroundDrawable(resourceManager.getDrawable(
						getLevelBackground(level, selected)
				));

				if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
					openLevel(level);
				}
				result = (MotionEvent.ACTION_UP != motionEvent.getAction());
			}

			return result;
		}
	}

	/**
	 * All loaded levels
	 */
	private List<LevelInfo> levels = new ArrayList<LevelInfo>();

	/**
	 * Cell width
	 */
	private int tileWidth;

	/**
	 * Cell height
	 */
	private int tileHeight;

	/**
	 * Selected level view
	 */
	private TextView selectedView;

	/**
	 * Selected level position
	 */
	private int selectedPosition;

	/**
	 * Storage of graphics
	 */
	private ScreenAssets resourceManager;

	/**
	 * Count of level for show without unlocking
	 */
	private int unlockLimit;

	/**
	 * Text size of level numbers, taken from the star image height
	 */
	private int starSize;

	/**
	 * Load levels or not in onResume
	 */
	boolean skipReload = false;

	/**
	 * Get resource name of background for level
	 *
	 * @param info Level info
	 * @param isSelected Level selected or not
	 * @return Resource name
	 */
	private String getLevelBackground(LevelInfo info, boolean isSelected) {
		String result;
		switch (info.getStatus()) {
			case LOCKED:
				if (info.isFreeplay()) {
					result = "level_f_l";
				} else {
					result = "level_l";
				}
				break;
			case NOT_PLAYED:
				if (info.isFreeplay()) {
					result = (isSelected ? "level_f_p" : "level_f");
				} else {
					result = (isSelected ? "level_p" : "level_n");
				}
				break;
			case NOT_SOLVED:
				if (info.isFreeplay()) {
					result = (isSelected ? "level_f_p" : "level_f");
				} else {
					result = (isSelected ? "level_p" : "level");
				}
				break;
			case SOLVED_V:
				result = (isSelected ? "level_f_0_p" : "level_f_0");
				break;
			case SOLVED:
				result = (isSelected ? "level_0_p" : "level_0");
				break;
			case SOLVED_X:
				result = (isSelected ? "level_1_p" : "level_1");
				break;
			case SOLVED_XX:
				result = (isSelected ? "level_2_p" : "level_2");
				break;
			case SOLVED_XXX:
				result = (isSelected ? "level_3_p" : "level_3");
				break;
			default:
				if (info.isFreeplay()) {
					result = (isSelected ? "level_f_p" : "level_f");
				} else {
					result = (isSelected ? "level_p" : "level");
				}
				break;
		}

		return result;
	}

	/**
	 * Get index of level in pack
	 *
	 * @param levelId Level identifier
	 * @return Index of level in pack
	 */
	private int indexOfLevel(String levelId) {
		int result = -1;

		if (levelId != null && levelId.trim().length() > 0) {
			for (int i = 0; i < levels.size(); i++) {
				if (levelId.equals(levels.get(i).buildKey())) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Create levels list for activity fom resources
	 */
	private void loadLevels(String levelsPack) {
		InputStream is = null;
		try {
			levels.clear();
			is = getAssets().open("levels/" + levelsPack + "/levelPack");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is)
			);

			String packInfoSrc = reader.readLine();

			// Header: level count after which loading stops at a locked level, and index of the first freeplay level
			String[] pair = packInfoSrc.split(":");
			final int MAX_LEVEL = Integer.parseInt(pair[0]);
			final int FREE_LEVEL = Integer.parseInt(pair[1]);

			String line;
			int reopenCount = 0;
			SettingsStore.openLevelStates(this);

			// Count levels not solved yet; the first of them get unlocked
			int unsolvedLevelCount = 0;
			while ((line = reader.readLine()) != null) {
				reopenCount++;
				if (reopenCount > 100) {
					SettingsStore.openLevelStates(this);
					reopenCount = 0;
				}
				LevelInfo level = LevelInfo.parse(levelsPack, line);
				if (level != null) {
					LevelStatus status = SettingsStore.getLevelState(level.buildKey(), this);
					if (status.ordinal() < LevelStatus.SOLVED.ordinal()) {
						unsolvedLevelCount++;
					}
					if (unsolvedLevelCount <= unlockLimit && status == LevelStatus.LOCKED) {
						status = LevelStatus.NOT_PLAYED;
						SettingsStore.saveLevelState(level.buildKey(), status, this);
					}
					level.setStatus(status);
					if (levels.size() >= FREE_LEVEL) {
						level.setFreeplay(true);
					}
					if (levels.size() >= 1000 + 5) {
						unlockLimit = 10;
					}
					levels.add(level);
					if (status == LevelStatus.LOCKED && levels.size() >= MAX_LEVEL) {
						break;
					}
				}
			}

		} catch (Exception e) {
			try {
				ACRA.getErrorReporter().putCustomData("method.input", levelsPack);
				ACRA.getErrorReporter().handleException(e, false);
				ACRA.getErrorReporter().removeCustomData("method.input");
			} catch (Throwable ex) { }
			throw new RuntimeException("Error loading levels", e);

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			SettingsStore.flushLevelStates();
		}
	}

	/**
	 * Open level for game
	 *
	 * @param level Info of level
	 */
	private void openLevel(LevelInfo level) {
		try {
			ACRA.getErrorReporter().putCustomData("level.levelPack", level.getLevelPack());
			ACRA.getErrorReporter().putCustomData("level.boardId", level.buildKey());
		} catch (Throwable th) { }

		if (level.getStatus() != LevelStatus.LOCKED) {
			resourceManager.playSound(ScreenAssets.SoundEffect.CLICK);
			int levelIndex = indexOfLevel(level.buildKey());
			SettingsStore.saveLastIndex(
					getIntent().getExtras().getString("levelPack"),
					levelIndex,
					this
			);
			Intent intent = new Intent(this, GameplayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("levelPack", level.getLevelPack());
			bundle.putString("levelId", level.buildKey());
			bundle.putInt("levelNum", levelIndex);
			bundle.putBoolean("levelFreeplay", level.isFreeplay());
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}

	/**************
	 * Overrides
	 **************/

	@Override
	protected String getAdUnitId() {
		// @formatter:off
		return (AnalyticsManager.getInstance().getBoolean(
				"",
				false
		) ? decodeString("") : null);
		// @formatter:on
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String lastLevelId = data.getExtras().getString("levelId");

			loadLevels(getIntent().getExtras().getString("levelPack"));
			skipReload = true;
			int levelIndex = indexOfLevel(lastLevelId);

			switch (resultCode) {
				case 0: // Select the returned level
					if (levelIndex >= 0 && levelIndex < levels.size()) {
						selectedPosition = levelIndex;
						((GridView) findViewById(R.id.ll_list)).setSelection(levelIndex);
						((BaseAdapter) ((GridView) findViewById(R.id.ll_list)).getAdapter()).notifyDataSetChanged();
					}
					break;

				case 1: // Open the next level
					if (
							levelIndex >= 0 &&
									levelIndex < (levels.size() - 1)
							) {
						openLevel(levels.get(levelIndex + 1));
					}
					break;

				case 2: // Leave the level list
					finish();
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AnalyticsManager.init(this.getApplicationContext(), null);

		super.onCreate(savedInstanceState);

		this.resourceManager = ScreenAssets.getInstance(getApplicationContext());
		setContentView(R.layout.activity_level);

		if (adView != null) {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.addView(adView);
			final int adHeight = adView.getLayoutParams().height;
			adView.getLayoutParams().height = 0;
			adView.setLayoutParams(adView.getLayoutParams());
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.getLayoutParams().height = adHeight;
					adView.setLayoutParams(adView.getLayoutParams());
				}
			});
		}

		int backgroundId = getApplicationContext().getResources().getIdentifier(
				"ll_background", "id", getApplicationContext().getPackageName()
		);
		if (backgroundId != 0) {
			BackgroundFitView backgroundView = (BackgroundFitView) findViewById(backgroundId);
			backgroundView.setImageDrawable(resourceManager.getDrawable("ll_back"));
			backgroundView.setVerticalPos(0.3f);
		}

		unlockLimit = 5;

		starSize = ScreenAssets.getInstance(this).getDrawable("g_star").getIntrinsicHeight();

		GridView listView = (GridView) findViewById(R.id.ll_list);
		listView.setAdapter(new LevelAdapter());
		listView.setOnItemSelectedListener(this);
		listView.setOnItemClickListener(this);

		Drawable tileBackground = resourceManager.getDrawable("level");
		tileWidth = tileBackground.getIntrinsicWidth();
		tileHeight = tileBackground.getIntrinsicHeight();

		listView.setColumnWidth(tileWidth);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent,
			View view,
			int position,
			long id
	) {
		// Open the clicked level
		LevelInfo level = levels.get(position);
		if (level != null) {
			openLevel(level);
		}
	}

	@Override
	public void onItemSelected(
			AdapterView<?> parent,
			View view,
			int position,
			long id
	) {
		if (selectedView != null && selectedView.getTag() instanceof LevelInfo) {
			LevelInfo previousLevel = (LevelInfo) selectedView.getTag();
			selectedView.setBackgroundDrawable(resourceManager.getDrawable(
					getLevelBackground(previousLevel, false)
			));
		}
		LevelInfo levelInfo = levels.get(position);
		if (levelInfo != null) {
			TextView textView = (TextView) view;
			if (textView != null) {
				textView.setBackgroundDrawable(resourceManager.getDrawable(
						getLevelBackground(levelInfo, true)
				));
			}
			selectedView = textView;
			selectedPosition = position;
			((GridView) parent).invalidateViews();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		selectedView = null;
		selectedPosition = GridView.INVALID_POSITION;
	}

	@Override
	protected void onResume() {
		super.onResume();

		String levelsPack = getIntent().getExtras().getString("levelPack");
		if (!skipReload) {
			loadLevels(levelsPack);
		}
		skipReload = false;

		GridView list = ((GridView) findViewById(R.id.ll_list));
		selectedPosition = SettingsStore.getLastIndex(levelsPack, this);
		list.setSelection(selectedPosition);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		list.requestFocus();
	}

	@Override
	protected String getAnalyticsName() {
		return "a_select_level";
	}
}
