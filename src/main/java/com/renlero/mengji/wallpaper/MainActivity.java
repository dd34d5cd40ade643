/*
 * Main screen for browsing a wallpaper catalog from an HTTP API, narrowing it with filters and
 * applying, downloading, voting on or favoriting one wallpaper. A single background worker fetches
 * the catalog, with optional per-client stats and favorites, and hands local copies to the UI
 * thread, which fills the shared lists, votes and favorites and then runs applyFilters.
 * applyFilters merges the dropdown positions, the quick orientation and terms parsed from the
 * search text into filteredWallpapers, and renderVisibleCatalog draws them in batches of cards
 * whose thumbnails load through a small thread pool and a memory cache. Tapping a card opens a
 * bottom-sheet dialog whose views stay in fields until dismissal; its actions run one at a time on
 * the worker, bracketed by beginAction and finishAction. A separate card shows the current home
 * and lock wallpapers, reloaded on resume and after each apply.
 */
package com.renlero.mengji.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists, maps, sets and views below are changed on the UI thread: each background task builds
 * local results and hands them back through runOnUiThread before any shared field is touched.
 */
public class MainActivity extends Activity {

    /**
     * Request codes tell onRequestPermissionsResult which flow to resume: this one resumes
     * downloadSelected after the storage-write prompt, and REQUEST_WALLPAPER_READ resumes
     * refreshCurrentWallpaperPreviews.
     */
    private static final int REQUEST_LEGACY_STORAGE = 101;
    private static final int REQUEST_WALLPAPER_READ = 102;
    /**
     * Cards added per page. applyFilters starts at 18 and each load-more tap adds up to 18, so 40
     * results show 18, then 36, then 40.
     */
    private static final int RESULTS_BATCH_SIZE = 18;

    // Keywords removed from a search query once they have been turned into filters.
    private static final String QUERY_NOISE =
            "搜尋|桌布|壁紙|畫作|的畫|作品|手機|mobile|phone|pc|電腦|桌機|desktop|"
                    + "直式|直屏|portrait|橫式|橫屏|landscape|真人|寫真|real|ai|人工智慧|生成|"
                    + "紅色系|紅色|紅|red|橘色系|橘色|橘|orange|黃色系|黃色|黃|金色|金|yellow|gold|"
                    + "綠色系|綠色|綠|翠色|green|藍色系|藍色|藍|blue|紫色系|紫色|紫|purple|"
                    + "黑色系|黑色|黑|暗色|black|白色系|白色|白|white|棕色系|棕色|棕|褐色|brown";

    /**
     * Index-matched with the topic spinner rows and R.array.topic_labels; topicPosition indexes
     * all three, and position 0 means no topic filter.
     */
    private static final String[] TOPIC_VALUES = {
            "all", "game", "dragon", "anime", "black", "xuanling", "wellbeing"
    };
    /**
     * Index-matched with COLOR_SWATCHES, R.array.color_labels and the generated color buttons,
     * whose tags hold these same indexes.
     */
    private static final String[] COLOR_VALUES = {
            "all", "red", "orange", "yellow", "green", "blue", "purple", "black", "white", "brown"
    };
    /**
     * Fill color for each color option. Entry 0 is never drawn, since buildColorSwatchBackground
     * gives the first option the surface color and setupColorOptions gives it an icon.
     */
    private static final int[] COLOR_SWATCHES = {
            0, 0xFFF2484B, 0xFFFF6D00, 0xFFFFC21C, 0xFF22C55E,
            0xFF3B82F6, 0xFFA855F7, 0xFF111827, 0xFFF5F5F5, 0xFF9A6B45
    };
    /**
     * Position 0 lets a content type parsed from the search text apply; any other position
     * overrides what the text says.
     */
    private static final String[] TYPE_VALUES = {"all", "ai", "real"};
    /**
     * Order matches the sort spinner positions. comparatorFor treats "popular" and any unknown
     * value alike, ranking by likes minus dislikes.
     */
    private static final String[] SORT_VALUES = {"popular", "downloads", "likes", "newest"};

    /**
     * Runs catalog loads, votes, favorites, applying, downloads and stat posts one at a time in
     * submission order, so a stat queued from inside a task runs only after that task ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Four threads fetch thumbnails, sheet previews and current-wallpaper previews alongside the
     * worker.
     */
    private final ExecutorService imageWorker = Executors.newFixedThreadPool(4);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Debounced search: the text watcher reposts this with a 250 ms delay, so only the last edit
     * in a burst triggers filtering.
     */
    private final Runnable delayedSearch = this::applyFilters;
    /**
     * Posted by showStatus to hide non-error messages after a delay, and removed before each new
     * message is shown.
     */
    private final Runnable hideStatus = this::hideStatusView;
    /**
     * Wallpaper id to the card now on screen, rebuilt on each render, so a stats change can patch
     * one card's metadata without redrawing the grid.
     */
    private final Map<String, View> catalogViews = new HashMap<>();
    /**
     * Wallpaper id to this client's vote, holding only "like" or "dislike"; a missing entry means
     * no vote.
     */
    private final Map<String, String> userVotes = new HashMap<>();
    /**
     * Ids from the server-side profile, replaced as a whole after each favorite toggle rather than
     * edited one id at a time.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    /**
     * Full catalog from the last successful load; a failed reload leaves it as it was.
     */
    private final List<WallpaperItem> allWallpapers = new ArrayList<>();
    /**
     * Sorted matches of the current filters; only the first visibleResultCount of them are drawn.
     */
    private final List<WallpaperItem> filteredWallpapers = new ArrayList<>();
    /**
     * Color radio buttons in index order, so a color position maps straight to its button.
     */
    private final List<RadioButton> colorButtons = new ArrayList<>();
    private SharedPreferences prefs;
    private ScrollView mainScroll;
    private GridLayout catalogGrid;
    private ProgressBar catalogProgress;
    private TextView statusText;
    private TextView resultCountText;
    private AutoCompleteTextView searchInput;
    private ImageButton clearSearchButton;
    private Spinner sortSpinner;
    private ViewStub advancedFilterStub;
    private LinearLayout activeFilterStrip;
    private HorizontalScrollView activeFilterScroll;
    private Button advancedFiltersButton;
    private Button quickAllButton;
    private Button quickPortraitButton;
    private Button quickLandscapeButton;
    private LinearLayout advancedFilterPanel;
    private Spinner topicSpinner;
    private Spinner contentTypeSpinner;
    private RadioGroup colorGroup;
    private Button loadMoreButton;
    private Button retryCatalogButton;
    private LinearLayout currentWallpaperCard;
    private LinearLayout currentPreviewRow;
    private LinearLayout currentLockColumn;
    private ImageView currentHomeImage;
    private ImageView currentLockImage;
    private TextView currentHomeStatus;
    private TextView currentLockStatus;
    private TextView currentHomeBadge;
    private TextView currentLockBadge;
    /**
     * Bitmaps now shown in the current-wallpaper previews; showCurrentPreview recycles each one
     * when a newer bitmap replaces it, and onDestroy recycles both.
     */
    private Bitmap currentHomeBitmap;
    private Bitmap currentLockBitmap;
    /**
     * Sized in KiB: onCreate caps it at one eighth of the heap limit and sizeOf charges each
     * bitmap by its byte count.
     */
    private LruCache<String, Bitmap> imageCache;

    /**
     * Item whose sheet was last opened. It stays set after the sheet closes, which keeps its card
     * highlighted and lets finishAction decide whether buttons are re-enabled.
     */
    private WallpaperItem selected;
    /**
     * Guards loadCatalog against overlapping fetches; cleared on the UI thread in the task's
     * finally step.
     */
    private boolean catalogLoading;
    /**
     * False until a catalog arrives; until then applyFilters only refreshes the filter controls.
     */
    private boolean catalogLoaded;
    /**
     * True from beginAction to finishAction; blocks new sheet actions, opening another sheet and
     * closing the current one.
     */
    private boolean actionBusy;
    /**
     * Set while code itself changes spinners, radio buttons or the search text, so their listeners
     * skip setFilterPosition and the debounced search.
     */
    private boolean suppressFilters;
    /**
     * Selected indexes into TOPIC_VALUES, COLOR_VALUES, TYPE_VALUES and SORT_VALUES. These fields
     * are the filter state: widgets are kept in step with them, and each is saved to preferences
     * when it changes.
     */
    private int topicPosition;
    private int colorPosition;
    private int contentTypePosition;
    private int sortPosition;
    /**
     * Number of filtered results currently drawn; kept no larger than filteredWallpapers.size().
     */
    private int visibleResultCount;
    /**
     * One of "all", "portrait" or "landscape"; anything other than "all" overrides orientation
     * words typed into the search.
     */
    private String quickOrientation = "all";

    /**
     * Open sheet dialog and its views, bound by openActionSheet and nulled on dismissal, so code
     * that can run after the sheet closes checks them for null.
     */
    private Dialog actionDialog;
    private ImageView selectedImage;
    private TextView selectedTitle;
    private TextView selectedMeta;
    private TextView cropOptionHelper;
    private TextView sheetStatusText;
    private RadioGroup applyTargetGroup;
    private RadioGroup cropModeGroup;
    private LinearLayout cropModeSection;
    private LinearLayout engagementActionRow;
    private Button applyButton;
    private Button downloadButton;
    private Button likeButton;
    private Button dislikeButton;
    private Button favoriteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(WallpaperEngine.PREFS, MODE_PRIVATE);
        // A saved instance state wins over preferences, so after recreation the orientation comes
        // from the bundle.
        quickOrientation = savedInstanceState == null
                ? prefs.getString("filter_orientation", "all")
                : savedInstanceState.getString("filter_orientation", "all");
        // A stored index outside its array, e.g. 12 for the seven topics, falls back to 0.
        topicPosition = boundedPreference("filter_topic", TOPIC_VALUES.length);
        colorPosition = boundedPreference("filter_color", COLOR_VALUES.length);
        contentTypePosition = boundedPreference("filter_content_type", TYPE_VALUES.length);
        sortPosition = boundedPreference("filter_sort", SORT_VALUES.length);
        // Every stats and preferences request sends this id, so it must exist before loadCatalog
        // starts.
        ensureClientId();
        // With a 256 MiB heap limit this is 268435456 / 1024 / 8 = 32768 KiB.
        int cacheSizeKib = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        imageCache = new LruCache<String, Bitmap>(cacheSizeKib) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Charged in KiB to match the cache size: a 760 x 1000 ARGB_8888 bitmap holds
                // 3040000 bytes, so it costs 2968.
                return value.getByteCount() / 1024;
            }
        };
        // Views must be bound before bindActions attaches listeners and before adaptLayout and
        // loadCatalog touch them.
        bindViews();
        bindActions();
        // Reopens the advanced panel after recreation; inflating it also restores the spinner and
        // color selections from the saved positions.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("advanced_filters_open", false)) {
            ensureAdvancedFiltersInflated();
            advancedFilterPanel.setVisibility(View.VISIBLE);
        }
        adaptLayout();
        // The fetch starts last, once every view it updates has been bound.
        loadCatalog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads both current-wallpaper previews on every resume; skipped when views are unbound
        // or the image pool has been shut down.
        if (currentHomeImage != null && !imageWorker.isShutdown()) {
            refreshCurrentWallpaperPreviews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only orientation and panel visibility go into the bundle; the other filters are read
        // back from preferences in onCreate.
        outState.putString("filter_orientation", quickOrientation);
        outState.putBoolean("advanced_filters_open",
                advancedFilterPanel != null
                        && advancedFilterPanel.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        mainScroll = findViewById(R.id.mainScroll);
        catalogGrid = findViewById(R.id.catalogGrid);
        catalogProgress = findViewById(R.id.catalogProgress);
        statusText = findViewById(R.id.statusText);
        resultCountText = findViewById(R.id.resultCountText);
        searchInput = findViewById(R.id.searchInput);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        sortSpinner = findViewById(R.id.sortSpinner);
        advancedFilterStub = findViewById(R.id.advancedFilterStub);
        activeFilterStrip = findViewById(R.id.activeFilterStrip);
        activeFilterScroll = findViewById(R.id.activeFilterScroll);
        advancedFiltersButton = findViewById(R.id.advancedFiltersButton);
        quickAllButton = findViewById(R.id.quickAllButton);
        quickPortraitButton = findViewById(R.id.quickPortraitButton);
        quickLandscapeButton = findViewById(R.id.quickLandscapeButton);
        loadMoreButton = findViewById(R.id.loadMoreButton);
        retryCatalogButton = findViewById(R.id.retryCatalogButton);
        currentWallpaperCard = findViewById(R.id.currentWallpaperCard);
        currentPreviewRow = findViewById(R.id.currentPreviewRow);
        currentLockColumn = findViewById(R.id.currentLockColumn);
        currentHomeImage = findViewById(R.id.currentHomeImage);
        currentLockImage = findViewById(R.id.currentLockImage);
        currentHomeStatus = findViewById(R.id.currentHomeStatus);
        currentLockStatus = findViewById(R.id.currentLockStatus);
        currentHomeBadge = findViewById(R.id.currentHomeBadge);
        currentLockBadge = findViewById(R.id.currentLockBadge);
        // If the package info lookup throws, the footer shows the privacy text instead of a
        // version.
        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionText)).setText(
                    getString(R.string.version_footer, versionName));
        } catch (Exception ignored) {
            ((TextView) findViewById(R.id.versionText)).setText(R.string.privacy_footer);
        }
        // Runs after the quick buttons are bound, because updateQuickFilterStates returns early
        // while they are null.
        updateQuickFilterStates();
    }

    private void bindActions() {
        findViewById(R.id.currentSettingsShortcut).setOnClickListener(
                view -> scrollToCurrentSettings());
        findViewById(R.id.refreshCurrentButton).setOnClickListener(
                view -> requestCurrentWallpaperRefresh());
        findViewById(R.id.actualWallpaperPreviewButton).setOnClickListener(
                view -> openActualWallpaperPreview());
        // Clearing goes through the text watcher, so the search reruns after the usual 250 ms
        // delay.
        clearSearchButton.setOnClickListener(view -> searchInput.setText(""));
        loadMoreButton.setOnClickListener(view -> {
            // Grows the drawn count by one batch without passing the result count, then redraws
            // every card from the top.
            visibleResultCount = Math.min(filteredWallpapers.size(),
                    visibleResultCount + RESULTS_BATCH_SIZE);
            renderVisibleCatalog();
        });
        retryCatalogButton.setOnClickListener(view -> loadCatalog());
        bindSuggestion(R.id.suggestionMaiden, "萌姬");
        bindSuggestion(R.id.suggestionDragon, "帥龍");
        bindSuggestion(R.id.suggestionBlue, "藍色");
        bindSuggestion(R.id.suggestionNature, "自然");
        quickAllButton.setOnClickListener(view -> setQuickOrientation("all"));
        quickPortraitButton.setOnClickListener(view -> setQuickOrientation("portrait"));
        quickLandscapeButton.setOnClickListener(view -> setQuickOrientation("landscape"));
        advancedFiltersButton.setOnClickListener(view -> toggleAdvancedFilters());
        // The saved position is restored before the listener is attached; a later selection event
        // carrying the same position only rewrites that value and refilters.
        sortSpinner.setSelection(sortPosition);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!suppressFilters) {
                    setFilterPosition(R.id.sortSpinner, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button tracks the text even during suppressed changes, so it hides
                // when resetFilters empties the field.
                clearSearchButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                if (!suppressFilters) {
                    // Removing and reposting restarts the 250 ms timer: four keystrokes 100 ms
                    // apart filter once, 250 ms after the last.
                    uiHandler.removeCallbacks(delayedSearch);
                    uiHandler.postDelayed(delayedSearch, 250);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            // The search key skips the delay by cancelling the pending run and filtering at once;
            // returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                uiHandler.removeCallbacks(delayedSearch);
                applyFilters();
                searchInput.dismissDropDown();
                searchInput.clearFocus();
                return true;
            }
            return false;
        });
        // The home preview opens a separate backdrop screen, while the lock preview opens an
        // in-app fullscreen copy of its bitmap.
        currentHomeImage.setOnClickListener(view -> openActualWallpaperPreview());
        currentLockImage.setOnClickListener(view ->
                showCurrentPreviewFullscreen(currentLockBitmap, "鎖定畫面桌布"));
    }

    /**
     * Tunes the layout once per configuration: a 210dp hero in landscape, and at a font scale of
     * 1.3 or more the two current-wallpaper previews stack vertically with a 16dp gap.
     */
    private void adaptLayout() {
        Configuration configuration = getResources().getConfiguration();
        findViewById(R.id.heroCard).setClipToOutline(true);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View hero = findViewById(R.id.heroCard);
            ViewGroup.LayoutParams params = hero.getLayoutParams();
            params.height = dp(210);
            hero.setLayoutParams(params);
        }
        if (configuration.fontScale >= 1.3f) {
            currentPreviewRow.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(16);
            currentLockColumn.setLayoutParams(params);
        }
    }

    private void bindSuggestion(int id, String query) {
        // Setting the text goes through the text watcher, so the suggestion filters after the
        // usual delay; the cursor moves to the end so typing continues the query.
        findViewById(id).setOnClickListener(view -> {
            searchInput.setText(query);
            searchInput.setSelection(query.length());
            searchInput.dismissDropDown();
        });
    }

    private void scrollToCurrentSettings() {
        // Posted so getTop is read after pending layout; before layout it can still be 0.
        currentWallpaperCard.post(() ->
                mainScroll.smoothScrollTo(0, currentWallpaperCard.getTop()));
    }

    /**
     * Opening fades in over 180 ms; closing fades out over 150 ms and only then hides the panel.
     */
    private void toggleAdvancedFilters() {
        ensureAdvancedFiltersInflated();
        boolean opening = advancedFilterPanel.getVisibility() != View.VISIBLE;
        if (opening) {
            advancedFilterPanel.setAlpha(0f);
            advancedFilterPanel.setVisibility(View.VISIBLE);
            advancedFilterPanel.animate().alpha(1f).setDuration(180).start();
            // Called after the visibility change because updateFilterUi reads it for the button's
            // spoken expanded or collapsed state.
            updateFilterUi();
        } else {
            advancedFilterPanel.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> {
                        advancedFilterPanel.setVisibility(View.GONE);
                        // Alpha returns to 1 so a later show that sets VISIBLE without fading, as
                        // onCreate does after recreation, is not left transparent.
                        advancedFilterPanel.setAlpha(1f);
                        updateFilterUi();
                    })
                    .start();
        }
    }

    /**
     * Inflates the stub at most once; later calls return at once because advancedFilterPanel is
     * set.
     */
    private void ensureAdvancedFiltersInflated() {
        if (advancedFilterPanel != null) {
            return;
        }
        advancedFilterPanel = (LinearLayout) advancedFilterStub.inflate();
        topicSpinner = advancedFilterPanel.findViewById(R.id.topicSpinner);
        contentTypeSpinner = advancedFilterPanel.findViewById(R.id.contentTypeSpinner);
        colorGroup = advancedFilterPanel.findViewById(R.id.colorGroup);
        setupColorOptions();
        // Selections are restored under suppression and before the shared listener is attached, so
        // inflating the panel neither refilters nor rewrites preferences.
        suppressFilters = true;
        topicSpinner.setSelection(topicPosition);
        contentTypeSpinner.setSelection(contentTypePosition);
        selectColorOption(colorPosition);
        suppressFilters = false;
        advancedFilterPanel.findViewById(R.id.resetFiltersButton)
                .setOnClickListener(view -> resetFilters());
        // One listener serves both spinners, and setFilterPosition routes by the parent's view id.
        AdapterView.OnItemSelectedListener filterListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        if (!suppressFilters) {
                            setFilterPosition(parent.getId(), position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        topicSpinner.setOnItemSelectedListener(filterListener);
        contentTypeSpinner.setOnItemSelectedListener(filterListener);
        colorGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (suppressFilters) {
                return;
            }
            View selectedColor = group.findViewById(checkedId);
            // Tags are the option indexes set in setupColorOptions, so they map straight to
            // colorPosition.
            if (selectedColor != null && selectedColor.getTag() instanceof Integer) {
                setFilterPosition(R.id.colorGroup, (Integer) selectedColor.getTag());
            }
        });
        // Inflation leaves the panel hidden; callers decide whether to show it.
        advancedFilterPanel.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the color buttons from scratch, clearing both the group and colorButtons first so
     * indexes stay aligned.
     */
    private void setupColorOptions() {
        colorGroup.removeAllViews();
        colorButtons.clear();
        String[] labels = getResources().getStringArray(R.array.color_labels);
        // The count is the shortest of the three arrays, so a shorter label array drops trailing
        // colors instead of indexing past its end.
        int optionCount = Math.min(Math.min(COLOR_VALUES.length, COLOR_SWATCHES.length), labels.length);
        for (int i = 0; i < optionCount; i++) {
            RadioButton option = new RadioButton(this);
            // Generated ids let the RadioGroup track which button is checked, since these buttons
            // come from no layout file.
            option.setId(View.generateViewId());
            option.setTag(i);
            option.setButtonDrawable(null);
            option.setGravity(Gravity.CENTER);
            option.setMinWidth(dp(48));
            option.setMinimumHeight(dp(48));
            option.setPadding(0, 0, 0, 0);
            option.setText("");
            // Option 0 stands for every color, so it gets an icon over a plain surface swatch.
            if (i == 0) {
                option.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_color_all, 0, 0, 0);
            }
            option.setContentDescription(getString(R.string.color_filter_option, labels[i]));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(dp(48), dp(48));
            // No end margin after the last option, so the row ends flush.
            params.setMarginEnd(i == optionCount - 1 ? 0 : dp(4));
            colorGroup.addView(option, params);
            colorButtons.add(option);
        }
        updateColorOptionVisuals();
    }

    /**
     * Clamps the index, e.g. 15 with ten buttons checks button 9, and restores the caller's
     * suppression flag, so it works inside and outside suppressed blocks alike.
     */
    private void selectColorOption(int position) {
        if (colorGroup == null || colorButtons.isEmpty()) {
            return;
        }
        int safePosition = Math.max(0, Math.min(position, colorButtons.size() - 1));
        boolean previousSuppression = suppressFilters;
        suppressFilters = true;
        colorGroup.check(colorButtons.get(safePosition).getId());
        suppressFilters = previousSuppression;
        // Redrawn after every check because the ring color and the spoken label both depend on
        // isChecked.
        updateColorOptionVisuals();
    }

    private void updateColorOptionVisuals() {
        if (colorButtons.isEmpty()) {
            return;
        }
        String[] labels = getResources().getStringArray(R.array.color_labels);
        for (int i = 0; i < colorButtons.size(); i++) {
            RadioButton option = colorButtons.get(i);
            boolean selectedColor = option.isChecked();
            option.setBackground(buildColorSwatchBackground(i, selectedColor));
            // The spoken label gets a suffix only on the checked option.
            option.setContentDescription(getString(R.string.color_filter_option, labels[i])
                    + (selectedColor ? "，已選取" : ""));
        }
    }

    /**
     * Three stacked ovals inset inside a 48dp button. At density 2 the 96px button loses 10px per
     * side, leaving a 76px outer ring, a 68px separator and a 56px swatch. The ring color marks
     * the selected option.
     */
    private Drawable buildColorSwatchBackground(int position, boolean selectedColor) {
        GradientDrawable outerRing = new GradientDrawable();
        outerRing.setShape(GradientDrawable.OVAL);
        outerRing.setColor(getColor(selectedColor ? R.color.lime : R.color.line));

        GradientDrawable separator = new GradientDrawable();
        separator.setShape(GradientDrawable.OVAL);
        separator.setColor(getColor(R.color.surface_strong));

        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(position == 0 ? getColor(R.color.surface_strong) : COLOR_SWATCHES[position]);

        LayerDrawable layers = new LayerDrawable(new Drawable[] {
                outerRing, separator, swatch
        });
        layers.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        layers.setLayerInset(2, dp(5), dp(5), dp(5), dp(5));
        return new InsetDrawable(layers, dp(5));
    }


    /**
     * Falls back to 0 for any stored value outside 0 to size - 1, including negatives.
     */
    private int boundedPreference(String key, int size) {
        int value = prefs.getInt(key, 0);
        return value >= 0 && value < size ? value : 0;
    }

    /**
     * Saves and refilters at once, with no debounce.
     */
    private void setQuickOrientation(String orientation) {
        quickOrientation = orientation;
        prefs.edit().putString("filter_orientation", orientation).apply();
        applyFilters();
    }

    /**
     * The id is generated once and kept; later launches reuse it, so server votes and favorites
     * follow this install.
     */
    private void ensureClientId() {
        String id = prefs.getString("client_id", "");
        if (id.isEmpty()) {
            prefs.edit().putString("client_id", UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * Fetches on the worker and reports progress through the status line. Only a failed catalog
     * fetch counts as failure; stats and preferences are optional.
     */
    private void loadCatalog() {
        // A second tap while a fetch runs is ignored rather than queued.
        if (catalogLoading) {
            return;
        }
        catalogLoading = true;
        // Retry stays hidden while a fetch runs and reappears only on failure.
        retryCatalogButton.setVisibility(View.GONE);
        catalogProgress.setVisibility(View.VISIBLE);
        showStatus("正在從 API 載入完整桌布目錄與熱門統計…", false, false);
        worker.execute(() -> {
            try {
                // The millisecond timestamp makes each catalog request URL distinct.
                JSONObject catalog = ApiClient.get("https://wallpaper-api.example/api/catalog/list?updated="
                        + System.currentTimeMillis());
                JSONObject stats = null;
                JSONObject preferences = null;
                String clientId = prefs.getString("client_id", "");
                // Stats and preferences are optional; the catalog still loads without them.
                try {
                    stats = ApiClient.get("https://wallpaper-api.example/api/stats/read?client_id=" + clientId);
                } catch (Exception ignored) { }
                try {
                    preferences = ApiClient.get("https://wallpaper-api.example/api/preferences/read?client_id="
                            + clientId);
                } catch (Exception ignored) { }
                // Both maps are keyed by wallpaper id, so each item looks up its own stats and
                // vote.
                JSONObject statsMap = stats == null ? null : stats.optJSONObject("wallpapers");
                JSONObject votesMap = stats == null ? null : stats.optJSONObject("user_votes");
                JSONArray array = catalog.optJSONArray("wallpapers");
                List<WallpaperItem> loaded = new ArrayList<>();
                Map<String, String> loadedVotes = new HashMap<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        WallpaperItem item =
                                WallpaperItem.fromJson(array.getJSONObject(i), "https://wallpaper-api.example");
                        if (statsMap != null) {
                            item.applyStats(statsMap.optJSONObject(item.id));
                        }
                        // Votes other than "like" or "dislike" are dropped, so userVotes only ever
                        // holds those two.
                        String userVote = votesMap == null ? "" : votesMap.optString(item.id, "");
                        if ("like".equals(userVote) || "dislike".equals(userVote)) {
                            loadedVotes.put(item.id, userVote);
                        }
                        loaded.add(item);
                    }
                }
                Set<String> loadedFavorites = new HashSet<>();
                JSONObject profile = preferences == null ? null : preferences.optJSONObject("profile");
                JSONArray favoriteArray = profile == null ? null : profile.optJSONArray("favorites");
                // Blank ids in the favorites array are skipped.
                if (favoriteArray != null) {
                    for (int i = 0; i < favoriteArray.length(); i++) {
                        String id = favoriteArray.optString(i, "");
                        if (!id.isEmpty()) {
                            loadedFavorites.add(id);
                        }
                    }
                }
                // On failure this block never runs, so a failed retry keeps any catalog that
                // loaded earlier. A screen destroyed meanwhile, say by rotation, is left alone:
                // its image pool is shut down and its new instance loads the catalog itself.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    allWallpapers.clear();
                    allWallpapers.addAll(loaded);
                    userVotes.clear();
                    userVotes.putAll(loadedVotes);
                    favoriteIds.clear();
                    favoriteIds.addAll(loadedFavorites);
                    // Rebuilt from the new list so titles in the dropdown match what can be found.
                    setupAutocomplete(loaded);
                    catalogLoaded = true;
                    // Runs after catalogLoaded is set, because applyFilters returns early until
                    // then.
                    applyFilters();
                    showStatus("已載入 " + loaded.size() + " 張桌布。", false, true);
                });
            } catch (Exception ex) {
                // showStatus posts to the UI thread itself, so the worker can call it directly.
                showStatus("無法取得桌布：" + friendly(ex) + " 請確認網路後按下重新連線。", true, false);
                runOnUiThread(() -> retryCatalogButton.setVisibility(View.VISIBLE));
            } finally {
                // Posted after any success or failure post, so the spinner hides and new loads are
                // allowed only after the catalog has been swapped in.
                runOnUiThread(() -> {
                    catalogLoading = false;
                    catalogProgress.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Fixed suggestions come first, then each distinct title; the list check keeps duplicate
     * titles out. A threshold of 1 opens the dropdown after one typed character.
     */
    private void setupAutocomplete(List<WallpaperItem> items) {
        List<String> values = new ArrayList<>();
        Collections.addAll(values, "萌姬", "帥龍", "藍色", "自然", "AI 創作", "直式", "橫式");
        for (WallpaperItem item : items) {
            if (!values.contains(item.title)) {
                values.add(item.title);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, values);
        searchInput.setThreshold(1);
        searchInput.setAdapter(adapter);
    }

    /**
     * Resets every filter and the sort in a single pass and refilters once at the end.
     */
    private void resetFilters() {
        suppressFilters = true;
        // Cleared under suppression so the text watcher does not schedule a second search.
        searchInput.setText("");
        topicPosition = 0;
        colorPosition = 0;
        contentTypePosition = 0;
        sortPosition = 0;
        // The advanced widgets only exist after inflation; without them the positions alone carry
        // the reset.
        if (advancedFilterPanel != null) {
            topicSpinner.setSelection(0);
            contentTypeSpinner.setSelection(0);
            selectColorOption(0);
        }
        sortSpinner.setSelection(0);
        quickOrientation = "all";
        // All keys go in one edit, so the saved filters change together.
        prefs.edit()
                .putString("filter_orientation", "all")
                .putInt("filter_topic", 0)
                .putInt("filter_color", 0)
                .putInt("filter_content_type", 0)
                .putInt("filter_sort", 0)
                .apply();
        suppressFilters = false;
        applyFilters();
        showStatus("已重設搜尋與全部篩選條件。", false, true);
    }

    /**
     * updateFilterUi runs first, so buttons and chips reflect the state even before the catalog
     * arrives.
     */
    private void applyFilters() {
        updateFilterUi();
        if (!catalogLoaded) {
            return;
        }
        String topic = valueAt(TOPIC_VALUES, topicPosition);
        String color = valueAt(COLOR_VALUES, colorPosition);
        String typeFilter = valueAt(TYPE_VALUES, contentTypePosition);
        String sort = valueAt(SORT_VALUES, sortPosition);
        // Parses the query each time. For "blue portrait dragon" this gives orientation portrait,
        // colors {blue} and leftover text "dragon".
        SearchTerms terms = SearchTerms.from(searchInput.getText().toString());
        String device = terms.device;
        // A quick orientation other than "all" overrides any typed one; with "all" the typed one,
        // or none, applies.
        String orientation = "all".equals(quickOrientation) ? terms.orientation : quickOrientation;
        // Same rule for content type: the dropdown wins unless it is at "all".
        String type = "all".equals(typeFilter) ? terms.contentType : typeFilter;

        List<WallpaperItem> results = new ArrayList<>();
        // An item must pass every active test. An empty device, orientation or type string means
        // that test is off.
        for (WallpaperItem item : allWallpapers) {
            if (!"all".equals(topic) && !item.hasTopic(topic)) {
                continue;
            }
            if (!device.isEmpty() && !device.equals(item.device)) {
                continue;
            }
            if (!orientation.isEmpty() && !orientation.equals(item.orientation)) {
                continue;
            }
            if (!type.isEmpty() && !type.equals(item.contentType)) {
                continue;
            }
            if (!"all".equals(color) && !item.hasColor(color)) {
                continue;
            }
            // Typed colors need only one overlap: "red blue" keeps items tagged red or blue.
            if (!terms.colors.isEmpty() && Collections.disjoint(terms.colors, item.colors)) {
                continue;
            }
            // The leftover text must appear as one exact substring of the item's searchable text.
            if (!terms.text.isEmpty() && !item.searchableText().contains(terms.text)) {
                continue;
            }
            results.add(item);
        }
        // List.sort is stable, so ties keep catalog order.
        results.sort(comparatorFor(sort));
        filteredWallpapers.clear();
        filteredWallpapers.addAll(results);
        // Each refilter resets paging to the first batch.
        visibleResultCount = Math.min(RESULTS_BATCH_SIZE, filteredWallpapers.size());
        renderVisibleCatalog();
    }

    /**
     * Every ordering is descending, with the larger count or later createdAt first.
     */
    private Comparator<WallpaperItem> comparatorFor(String sort) {
        if ("downloads".equals(sort)) {
            return (left, right) -> Integer.compare(right.downloads, left.downloads);
        }
        if ("likes".equals(sort)) {
            return (left, right) -> Integer.compare(right.likes, left.likes);
        }
        if ("newest".equals(sort)) {
            return (left, right) -> right.createdAt.compareTo(left.createdAt);
        }
        // Ranks by likes minus dislikes: 10 likes and 3 dislikes (7) sorts ahead of 5 likes and
        // none (5).
        return (left, right) -> Integer.compare(
                right.likes - right.dislikes, left.likes - left.dislikes);
    }

    /**
     * Rebuilds every visible card from scratch and refills catalogViews, so only drawn cards can
     * be patched later.
     */
    private void renderVisibleCatalog() {
        catalogGrid.removeAllViews();
        catalogViews.clear();
        resultCountText.setText(getString(R.string.result_count, filteredWallpapers.size()));
        if (filteredWallpapers.isEmpty()) {
            renderEmptyState();
            loadMoreButton.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Never draws past the list, even if visibleResultCount is larger.
        int limit = Math.min(visibleResultCount, filteredWallpapers.size());
        for (int i = 0; i < limit; i++) {
            WallpaperItem item = filteredWallpapers.get(i);
            View card = inflater.inflate(R.layout.item_wallpaper, catalogGrid, false);
            ImageView image = card.findViewById(R.id.catalogImage);
            configureCatalogCard(item, card, image);

            ((TextView) card.findViewById(R.id.catalogTitle)).setText(item.title);
            ((TextView) card.findViewById(R.id.catalogMeta)).setText(item.cardMetadata());
            ((TextView) card.findViewById(R.id.catalogOrientationBadge)).setText(
                    "portrait".equals(item.orientation) ? "直式" : "橫式");
            image.setContentDescription(item.title + "桌布縮圖");
            card.setContentDescription(item.title + "，作者 " + item.creator + "，"
                    + ("portrait".equals(item.orientation) ? "直式" : "橫式")
                    + "桌布。點一下預覽與套用");
            card.setOnClickListener(view -> openActionSheet(item));
            // Keeps the selection highlight after a refilter or load-more redraw.
            boolean active = selected != null && selected.id.equals(item.id);
            card.setBackgroundResource(active ? R.drawable.card_selected : R.drawable.card_background);
            card.setSelected(active);
            catalogGrid.addView(card);
            catalogViews.put(item.id, card);
            // The size cap, 560 for portrait and 760 for landscape, is also part of the cache key.
            loadImage(item.downloadUrl, image,
                    "portrait".equals(item.orientation) ? 560 : 760);
        }

        // With 40 results and 18 drawn, 22 remain and the button offers 18; after the next tap 4
        // remain and it offers 4.
        int remaining = filteredWallpapers.size() - limit;
        loadMoreButton.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        if (remaining > 0) {
            loadMoreButton.setText(getString(
                    R.string.load_more_count,
                    Math.min(RESULTS_BATCH_SIZE, remaining)));
        }
    }

    /**
     * Built in code with a reset button that calls resetFilters, so an empty result can be cleared
     * in one tap.
     */
    private void renderEmptyState() {
        LinearLayout empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(18), dp(28), dp(18), dp(28));
        empty.setBackgroundResource(R.drawable.panel_background);

        TextView title = new TextView(this);
        title.setText(R.string.empty_results);
        title.setTextColor(getColor(R.color.text));
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView helper = new TextView(this);
        helper.setText(R.string.empty_results_helper);
        helper.setTextColor(getColor(R.color.muted));
        helper.setTextSize(14);
        helper.setGravity(Gravity.CENTER);
        helper.setPadding(0, dp(8), 0, 0);

        Button reset = new Button(this);
        reset.setText(R.string.reset_filters_short);
        reset.setAllCaps(false);
        reset.setTextColor(getColor(R.color.black));
        reset.setBackgroundResource(R.drawable.button_primary);
        reset.setMinHeight(dp(52));
        reset.setOnClickListener(view -> resetFilters());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        resetParams.topMargin = dp(16);
        empty.addView(title);
        empty.addView(helper);
        empty.addView(reset, resetParams);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Spans two columns with weight 2, like a landscape card.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, 2f);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        catalogGrid.addView(empty, params);
    }

    /**
     * Portrait cards take one column and landscape cards two, each weighted by its span. Image
     * height follows the screen width, clamped per orientation.
     */
    private void configureCatalogCard(WallpaperItem item, View card, ImageView image) {
        boolean portrait = "portrait".equals(item.orientation);
        int span = portrait ? 1 : 2;
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, span, span);
        params.setMargins(dp(4), dp(5), dp(4), dp(5));
        card.setLayoutParams(params);

        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // At density 2 on a 1080px screen: usable width is max(560, 1080 - 152) = 928. Portrait
        // images are (928 - 16) / 2 - 32 = 424 wide and round(424 x 1.48) = 628 high, within 380
        // to 660. Landscape images are 896 wide and 504 high, within 300 to 520.
        int usableWidth = Math.max(dp(280), displayWidth - dp(76));
        int imageWidth = portrait ? (usableWidth - dp(8)) / 2 - dp(16) : usableWidth - dp(16);
        int naturalImageHeight = portrait
                ? Math.round(imageWidth * 1.48f)
                : Math.round(imageWidth * 9f / 16f);
        ViewGroup.LayoutParams imageParams = image.getLayoutParams();
        imageParams.height = Math.max(dp(portrait ? 190 : 150), Math.min(
                dp(portrait ? 330 : 260), naturalImageHeight));
        image.setLayoutParams(imageParams);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Ignored while an action runs. Otherwise it selects the item, records a view stat, builds the
     * sheet and binds its views into fields.
     */
    private void openActionSheet(WallpaperItem item) {
        if (actionBusy) {
            return;
        }
        selected = item;
        highlightCatalogSelection();
        recordStat(item.id, "view");

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wallpaper_actions);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Stored before the views are looked up so later dismiss callbacks can tell this dialog
        // from a newer one.
        actionDialog = dialog;
        selectedImage = dialog.findViewById(R.id.selectedImage);
        selectedTitle = dialog.findViewById(R.id.selectedTitle);
        selectedMeta = dialog.findViewById(R.id.selectedMeta);
        cropOptionHelper = dialog.findViewById(R.id.cropOptionHelper);
        sheetStatusText = dialog.findViewById(R.id.sheetStatusText);
        engagementActionRow = dialog.findViewById(R.id.engagementActionRow);
        cropModeSection = dialog.findViewById(R.id.cropModeSection);
        applyTargetGroup = dialog.findViewById(R.id.applyTargetGroup);
        cropModeGroup = dialog.findViewById(R.id.cropModeGroup);
        applyButton = dialog.findViewById(R.id.applyButton);
        downloadButton = dialog.findViewById(R.id.downloadButton);
        likeButton = dialog.findViewById(R.id.likeButton);
        dislikeButton = dialog.findViewById(R.id.dislikeButton);
        favoriteButton = dialog.findViewById(R.id.favoriteButton);

        selectedTitle.setText(item.title);
        selectedMeta.setText(item.metadata());
        refreshEngagementControls(item);
        selectedImage.setContentDescription(item.title + "，作者 " + item.creator + "，所選桌布大圖預覽");
        configureSelectedPreview(item);
        // Shows the placeholder until the async load, capped at 1280, replaces it.
        selectedImage.setImageDrawable(getDrawable(R.drawable.image_placeholder));
        loadImage(item.downloadUrl, selectedImage, 1280);

        boolean cropLandscape = prefs.getBoolean(WallpaperEngine.PREF_CROP_LANDSCAPE, false);
        // The saved crop mode is checked before the listener is attached, so opening the sheet
        // does not write preferences.
        cropModeGroup.check(cropLandscape ? R.id.cropFill : R.id.cropFit);
        cropModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Fill saves true and fit saves false, the value the next sheet starts from.
            prefs.edit().putBoolean(WallpaperEngine.PREF_CROP_LANDSCAPE,
                    checkedId == R.id.cropFill).apply();
            updateCropHelper();
        });
        applyTargetGroup.setOnCheckedChangeListener((group, checkedId) ->
                updateLandscapeDisplayUi());
        updateLandscapeDisplayUi();

        applyButton.setOnClickListener(view -> applySelected());
        downloadButton.setOnClickListener(view -> requestDownload());
        likeButton.setOnClickListener(view -> toggleReaction("like"));
        dislikeButton.setOnClickListener(view -> toggleReaction("dislike"));
        favoriteButton.setOnClickListener(view -> toggleFavorite());
        // The close button refuses while an action runs; beginAction also makes the dialog
        // non-cancelable.
        dialog.findViewById(R.id.closeActionSheetButton).setOnClickListener(view -> {
            if (actionBusy) {
                showSheetStatus("目前操作仍在進行，完成後即可關閉。", false);
            } else {
                dialog.dismiss();
            }
        });

        // At a font scale of 1.3 or more the engagement buttons and both radio groups stack
        // vertically.
        if (getResources().getConfiguration().fontScale >= 1.3f) {
            stackEngagementActions();
            stackRadioGroup(applyTargetGroup);
            stackRadioGroup(cropModeGroup);
        }
        // Dismissal clears the fields only if they still point at this dialog.
        dialog.setOnDismissListener(ignored -> clearActionSheetReferences(dialog));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.62f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomSheetAnimation);
            // The sheet fills 94% of the display height, e.g. 2256px on a 2400px display.
            int sheetHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.94f);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight);
        }
        if (window != null) {
            window.getDecorView()
                    .announceForAccessibility("已開啟「" + item.title + "」預覽與套用面板");
        }
    }

    /**
     * A newer sheet may have replaced actionDialog before this one's dismiss callback runs; the
     * identity check keeps the newer sheet's views bound.
     */
    private void clearActionSheetReferences(Dialog dismissed) {
        if (actionDialog != dismissed) {
            return;
        }
        actionDialog = null;
        selectedImage = null;
        selectedTitle = null;
        selectedMeta = null;
        cropOptionHelper = null;
        sheetStatusText = null;
        engagementActionRow = null;
        cropModeSection = null;
        applyTargetGroup = null;
        cropModeGroup = null;
        applyButton = null;
        downloadButton = null;
        likeButton = null;
        dislikeButton = null;
        favoriteButton = null;
    }

    /**
     * Only drawn cards are in catalogViews, so an item outside the visible batch gets no highlight
     * until it is rendered.
     */
    private void highlightCatalogSelection() {
        for (Map.Entry<String, View> entry : catalogViews.entrySet()) {
            boolean active = selected != null && entry.getKey().equals(selected.id);
            entry.getValue().setBackgroundResource(active
                    ? R.drawable.card_selected : R.drawable.card_background);
            entry.getValue().setSelected(active);
        }
    }

    /**
     * Each option goes full width and at least 56dp tall, with 8dp between options.
     */
    private void stackRadioGroup(RadioGroup group) {
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = i == 0 ? 0 : dp(8);
            child.setLayoutParams(params);
            child.setMinimumHeight(dp(56));
        }
    }

    /**
     * Each engagement button goes full width and 52dp tall, with 8dp between buttons.
     */
    private void stackEngagementActions() {
        engagementActionRow.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < engagementActionRow.getChildCount(); i++) {
            View child = engagementActionRow.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            params.topMargin = i == 0 ? 0 : dp(8);
            child.setLayoutParams(params);
        }
    }

    /**
     * Sizes the sheet image from the item's aspect ratio, clamped between 180dp and 42% of the
     * display height.
     */
    private void configureSelectedPreview(WallpaperItem item) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int availableWidth = Math.max(dp(240), screenWidth - dp(36));
        float naturalRatio;
        // Example at density 2 on 1080 x 2400: available width is 1008. A 1080 x 1920 item wants
        // 1792px, capped at round(2400 x 0.42) = 1008. A 1920 x 1080 item wants 567 and keeps it.
        if (item.width > 0 && item.height > 0) {
            naturalRatio = item.height / (float) item.width;
        } else {
            // Without valid dimensions the ratio comes from the orientation: 16:9 tall for
            // portrait, 9:16 otherwise.
            naturalRatio = "portrait".equals(item.orientation) ? 16f / 9f : 9f / 16f;
        }
        int naturalHeight = Math.round(availableWidth * naturalRatio);
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        int maximum = Math.round(displayHeight * 0.42f);
        int minimum = dp(180);
        int finalHeight = Math.max(minimum, Math.min(maximum, naturalHeight));
        ViewGroup.LayoutParams params = selectedImage.getLayoutParams();
        params.height = finalHeight;
        selectedImage.setLayoutParams(params);
    }

    /**
     * Fill gets its own help text; fit has one text for both screens and another for a single
     * screen.
     */
    private void updateCropHelper() {
        if (cropOptionHelper == null || cropModeGroup == null) {
            return;
        }
        // selectedTarget needs applyTargetGroup, which is bound and cleared together with these
        // views.
        boolean fill = cropModeGroup.getCheckedRadioButtonId() == R.id.cropFill;
        cropOptionHelper.setText(fill
                ? R.string.crop_fill_helper
                : selectedTarget() == WallpaperEngine.TARGET_BOTH
                ? R.string.crop_fit_both_helper
                : R.string.crop_fit_helper);
    }

    /**
     * The crop choice shows only for landscape items aimed at the home screen or both. Portrait
     * items and lock-only targets hide it.
     */
    private void updateLandscapeDisplayUi() {
        if (cropModeSection == null || selected == null || applyTargetGroup == null) {
            return;
        }
        boolean landscape = "landscape".equals(selected.orientation);
        boolean showHomeChoice = landscape && selectedTarget() != WallpaperEngine.TARGET_LOCK;
        cropModeSection.setVisibility(showHomeChoice ? View.VISIBLE : View.GONE);
        if (showHomeChoice) {
            updateCropHelper();
            // The ready text is skipped during an action so it does not overwrite a progress
            // message.
            if (sheetStatusText != null && !actionBusy) {
                sheetStatusText.setText(R.string.ready_to_apply);
            }
        } else if (sheetStatusText != null) {
            // Lock-only gets a note that its crop is fixed; any other hidden case shows the ready
            // text.
            sheetStatusText.setText(selectedTarget() == WallpaperEngine.TARGET_LOCK
                    ? R.string.lock_crop_fixed_helper
                    : R.string.ready_to_apply);
        }
    }

    /**
     * Returns early before the buttons are bound; each button's spoken label includes its selected
     * state.
     */
    private void updateQuickFilterStates() {
        if (quickAllButton == null) {
            return;
        }
        quickAllButton.setSelected("all".equals(quickOrientation));
        quickPortraitButton.setSelected("portrait".equals(quickOrientation));
        quickLandscapeButton.setSelected("landscape".equals(quickOrientation));
        quickAllButton.setContentDescription("比例全部" + (quickAllButton.isSelected() ? "，已選取" : ""));
        quickPortraitButton.setContentDescription("比例直式" + (quickPortraitButton.isSelected() ? "，已選取" : ""));
        quickLandscapeButton.setContentDescription("比例橫式" + (quickLandscapeButton.isSelected() ? "，已選取" : ""));
    }

    /**
     * Counts the active topic, color and type filters for the button label; sort and orientation
     * are not counted. Topic 2, color 0 and type 1 give a count of 2.
     */
    private void updateFilterUi() {
        updateQuickFilterStates();
        if (advancedFiltersButton == null) {
            return;
        }
        int advancedCount = 0;
        if (topicPosition > 0) {
            advancedCount++;
        }
        if (colorPosition > 0) {
            advancedCount++;
        }
        if (contentTypePosition > 0) {
            advancedCount++;
        }
        advancedFiltersButton.setText(advancedCount == 0
                ? getString(R.string.advanced_filters)
                : getString(R.string.advanced_filters_count, advancedCount));
        advancedFiltersButton.setContentDescription(advancedFiltersButton.getText()
                + (advancedFilterPanel != null
                && advancedFilterPanel.getVisibility() == View.VISIBLE ? "，已展開" : "，已收合"));
        renderActiveFilterChips();
    }

    /**
     * Rebuilds one removable chip per active filter and hides the strip when none remain.
     */
    private void renderActiveFilterChips() {
        activeFilterStrip.removeAllViews();
        String query = searchInput.getText().toString().trim();
        if (!query.isEmpty()) {
            // Removal clears the text through the watcher, so the refilter follows after the usual
            // delay.
            addActiveChip("搜尋：" + query, () -> searchInput.setText(""));
        }
        if (!"all".equals(quickOrientation)) {
            String label = "portrait".equals(quickOrientation) ? "直式" : "橫式";
            addActiveChip(label, () -> setQuickOrientation("all"));
        }
        if (topicPosition > 0) {
            String label = labelAt(R.array.topic_labels, topicPosition);
            // Chips route through setFilterPosition with 0, which also resets the widget if the
            // panel has been inflated.
            addActiveChip(label, () -> setFilterPosition(R.id.topicSpinner, 0));
        }
        if (contentTypePosition > 0) {
            String label = labelAt(R.array.content_type_labels, contentTypePosition);
            addActiveChip(label, () -> setFilterPosition(R.id.contentTypeSpinner, 0));
        }
        if (colorPosition > 0) {
            String label = labelAt(R.array.color_labels, colorPosition);
            addActiveChip(label, () -> setFilterPosition(R.id.colorGroup, 0));
        }
        activeFilterScroll.setVisibility(activeFilterStrip.getChildCount() == 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Each chip is 48dp tall, with an end close icon and an 8dp gap after it.
     */
    private void addActiveChip(String label, Runnable removeAction) {
        Button chip = new Button(this, null, 0, R.style.FilterChip);
        chip.setText(label);
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_close, 0);
        chip.setCompoundDrawablePadding(dp(6));
        chip.setContentDescription(label + "，點一下移除篩選");
        chip.setOnClickListener(view -> removeAction.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        params.setMarginEnd(dp(8));
        activeFilterStrip.addView(chip, params);
    }

    /**
     * An out-of-range position gets the first label.
     */
    private String labelAt(int arrayId, int position) {
        String[] labels = getResources().getStringArray(arrayId);
        return position >= 0 && position < labels.length ? labels[position] : labels[0];
    }

    /**
     * Routes by view id, saves the position, syncs the widget under suppression and refilters. An
     * unknown id returns before anything is saved.
     */
    private void setFilterPosition(int resourceId, int position) {
        Spinner changedSpinner = null;
        boolean changedColor = false;
        SharedPreferences.Editor editor = prefs.edit();
        if (resourceId == R.id.topicSpinner) {
            topicPosition = position;
            changedSpinner = topicSpinner;
            editor.putInt("filter_topic", position);
        } else if (resourceId == R.id.contentTypeSpinner) {
            contentTypePosition = position;
            changedSpinner = contentTypeSpinner;
            editor.putInt("filter_content_type", position);
        } else if (resourceId == R.id.colorGroup) {
            colorPosition = position;
            changedColor = true;
            editor.putInt("filter_color", position);
        } else if (resourceId == R.id.sortSpinner) {
            sortPosition = position;
            changedSpinner = sortSpinner;
            editor.putInt("filter_sort", position);
        } else {
            return;
        }
        editor.apply();

        suppressFilters = true;
        // Skips setSelection when the spinner already shows the position, as when the event came
        // from that spinner.
        if (changedSpinner != null && changedSpinner.getSelectedItemPosition() != position) {
            changedSpinner.setSelection(position);
        }
        // selectColorOption returns at once if the panel was never inflated, so chip removal works
        // either way.
        if (changedColor) {
            selectColorOption(position);
        }
        suppressFilters = false;
        applyFilters();
    }

    /**
     * Rounds to whole pixels: at density 2.625, dp(48) is 126.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Tags the target with url plus size cap, so a result arriving after the view was reused is
     * dropped. A cache hit is shown at once.
     */
    private void loadImage(String imageUrl, ImageView target, int max) {
        String key = imageUrl + ":" + max;
        target.setTag(key);
        Bitmap cached = imageCache.get(key);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        imageWorker.execute(() -> {
            try {
                // Fetched on the pool; the same url at two caps, such as 560 and 1280, is fetched
                // and cached separately.
                Bitmap bitmap = ApiClient.downloadBitmap(imageUrl, max);
                imageCache.put(key, bitmap);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && key.equals(target.getTag())) {
                        target.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && key.equals(target.getTag())) {
                        target.setImageDrawable(getDrawable(R.drawable.image_placeholder));
                    }
                });
            }
        });
    }

    /**
     * Negative counts show as 0, and Taiwan-locale grouping turns 12345 into "12,345".
     */
    private void refreshEngagementControls(WallpaperItem item) {
        if (likeButton == null || dislikeButton == null
                || favoriteButton == null || downloadButton == null) {
            return;
        }
        String likeCount = NumberFormat.getIntegerInstance(Locale.TAIWAN)
                .format(Math.max(0, item.likes));
        String dislikeCount = NumberFormat.getIntegerInstance(Locale.TAIWAN)
                .format(Math.max(0, item.dislikes));
        // The vote decides which of the two buttons shows as selected; no entry leaves both
        // unselected.
        String activeAction = userVotes.get(item.id);
        boolean favorite = favoriteIds.contains(item.id);
        likeButton.setText(likeCount);
        likeButton.setSelected("like".equals(activeAction));
        likeButton.setContentDescription(getString(R.string.like_count_description, likeCount));
        dislikeButton.setText(dislikeCount);
        dislikeButton.setSelected("dislike".equals(activeAction));
        dislikeButton.setContentDescription(getString(R.string.dislike_count_description, dislikeCount));
        favoriteButton.setText(R.string.favorite);
        favoriteButton.setSelected(favorite);
        favoriteButton.setContentDescription(getString(favorite
                ? R.string.favorite_selected_description
                : R.string.favorite_unselected_description));
        downloadButton.setText(R.string.download_action);
        downloadButton.setContentDescription(getString(R.string.download_selected_wallpaper)
                + "：" + item.title);
    }

    /**
     * Patches the card, if drawn, and the open sheet, if it shows this item.
     */
    private void refreshWallpaperStatsUi(WallpaperItem item) {
        View card = catalogViews.get(item.id);
        if (card != null) {
            TextView meta = card.findViewById(R.id.catalogMeta);
            if (meta != null) {
                meta.setText(item.cardMetadata());
            }
        }
        if (selected != null && selected.id.equals(item.id)) {
            if (selectedMeta != null) {
                selectedMeta.setText(item.metadata());
            }
            refreshEngagementControls(item);
        }
    }

    /**
     * The item and button are captured up front, so the response updates the item that was tapped
     * even if the selection changes.
     */
    private void toggleReaction(String action) {
        if (selected == null || actionBusy || likeButton == null || dislikeButton == null) {
            return;
        }
        WallpaperItem item = selected;
        Button targetButton = "like".equals(action) ? likeButton : dislikeButton;
        beginAction(targetButton, "更新中…");
        showSheetStatus(getString(R.string.engagement_updating), false);
        worker.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("client_id", prefs.getString("client_id", ""));
                payload.put("id", item.id);
                payload.put("action", action);
                JSONObject response = ApiClient.post("https://wallpaper-api.example/api/stats", payload);
                JSONObject updatedStats = response.optJSONObject("stats");
                String vote = response.optString("vote", "");
                runOnUiThread(() -> {
                    item.applyStats(updatedStats);
                    // The server returns the vote now in force; an empty or other value means the
                    // vote was withdrawn, so the entry is removed.
                    if ("like".equals(vote)
                            || "dislike".equals(vote)) {
                        userVotes.put(item.id, vote);
                    } else {
                        userVotes.remove(item.id);
                    }
                    refreshWallpaperStatsUi(item);
                    targetButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    showSheetStatus(getString(R.string.engagement_updated), false);
                });
            } catch (Exception ex) {
                // showSheetStatus posts to the UI thread, and falls back to the main status line
                // if the sheet has closed.
                showSheetStatus("作品狀態更新失敗：" + friendly(ex) + " 請確認網路後重試。", true);
            } finally {
                // Always posted, so buttons come back after success or failure.
                runOnUiThread(this::finishAction);
            }
        });
    }

    /**
     * Same flow as toggleReaction, but the response replaces the whole favorites set.
     */
    private void toggleFavorite() {
        if (selected == null || actionBusy || favoriteButton == null) {
            return;
        }
        WallpaperItem item = selected;
        Button targetButton = favoriteButton;
        beginAction(targetButton, "更新中…");
        showSheetStatus(getString(R.string.engagement_updating), false);
        worker.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("client_id", prefs.getString("client_id", ""));
                payload.put("id", item.id);
                payload.put("action", "favorite_toggle");
                JSONObject response = ApiClient.post("https://wallpaper-api.example/api/preferences", payload);
                JSONObject profile = response.optJSONObject("profile");
                // A reply without a profile goes to the failure path instead of clearing
                // favorites.
                if (profile == null) {
                    throw new IllegalStateException("收藏服務沒有回傳個人資料");
                }
                JSONArray arrayValue = profile.optJSONArray("favorites");
                Set<String> updatedFavorites = new HashSet<>();
                if (arrayValue != null) {
                    for (int i = 0; i < arrayValue.length(); i++) {
                        String id = arrayValue.optString(i, "");
                        if (!id.isEmpty()) {
                            updatedFavorites.add(id);
                        }
                    }
                }
                runOnUiThread(() -> {
                    favoriteIds.clear();
                    favoriteIds.addAll(updatedFavorites);
                    refreshWallpaperStatsUi(item);
                    targetButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    showSheetStatus(getString(R.string.favorite_updated), false);
                });
            } catch (Exception ex) {
                showSheetStatus("收藏更新失敗：" + friendly(ex) + " 請確認網路後重試。", true);
            } finally {
                runOnUiThread(this::finishAction);
            }
        });
    }

    /**
     * Reads target and crop mode on the UI thread before handing them to the worker, since the
     * radio groups may be gone by the time it runs.
     */
    private void applySelected() {
        if (selected == null || actionBusy || applyTargetGroup == null) {
            return;
        }
        WallpaperItem item = selected;
        int target = selectedTarget();
        boolean cropLandscape = cropModeGroup != null
                && cropModeGroup.getCheckedRadioButtonId() == R.id.cropFill;
        String targetLabel = target == WallpaperEngine.TARGET_HOME
                ? "主畫面"
                : target == WallpaperEngine.TARGET_LOCK
                ? "鎖定畫面"
                : "主畫面與鎖定畫面";
        beginAction(applyButton, "正在套用…");
        showSheetStatus("正在下載並套用「" + item.title + "」至" + targetLabel + "…", false);
        worker.execute(() -> {
            try {
                WallpaperEngine.Result result =
                        WallpaperEngine.applySpecific(this, item, target, cropLandscape);
                // recordStat queues onto this same worker, so the stat posts after this task ends.
                recordStat(item.id, "download");
                runOnUiThread(() -> {
                    // The count is bumped locally instead of refetched.
                    incrementLocalDownload(item);
                    refreshCurrentWallpaperPreviews();
                    // Null-checked because the sheet may have closed while applying.
                    if (applyButton != null) {
                        applyButton.performHapticFeedback(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                        ? HapticFeedbackConstants.CONFIRM
                                        : HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    showSheetStatus(result.message, false);
                    // The result goes to the sheet and the main status line, so it stays visible
                    // after the sheet closes.
                    showStatus(result.message, false, true);
                });
            } catch (Exception ex) {
                showSheetStatus("套用失敗：" + friendly(ex) + " 請確認網路後再試一次。", true);
            } finally {
                runOnUiThread(this::finishAction);
            }
        });
    }

    // 1 = home screen, 2 = lock screen, 0 = both.
    private int selectedTarget() {
        // Needs applyTargetGroup bound; callers check it first or run only while the sheet is
        // open. Nothing checked counts as both.
        int checked = applyTargetGroup.getCheckedRadioButtonId();
        if (checked == R.id.targetHome) {
            return WallpaperEngine.TARGET_HOME;
        }
        if (checked == R.id.targetLock) {
            return WallpaperEngine.TARGET_LOCK;
        }
        return WallpaperEngine.TARGET_BOTH;
    }

    private void requestDownload() {
        if (selected == null || actionBusy) {
            return;
        }
        // Android 9 and lower need the storage-write permission; after the prompt
        // onRequestPermissionsResult calls downloadSelected.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_LEGACY_STORAGE);
            return;
        }
        downloadSelected();
    }

    /**
     * Rechecks its guards because it can also run from the permission callback.
     */
    private void downloadSelected() {
        if (selected == null || actionBusy || downloadButton == null) {
            return;
        }
        WallpaperItem item = selected;
        beginAction(downloadButton, "下載中…");
        showSheetStatus("正在下載「" + item.title + "」…", false);
        worker.execute(() -> {
            try {
                String path = WallpaperEngine.downloadToGallery(this, item);
                recordStat(item.id, "download");
                runOnUiThread(() -> {
                    incrementLocalDownload(item);
                    if (downloadButton != null) {
                        downloadButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    showSheetStatus("下載完成，已存到 " + path, false);
                });
            } catch (Exception ex) {
                showSheetStatus("下載失敗：" + friendly(ex) + " 請確認網路與儲存空間後再試一次。", true);
            } finally {
                runOnUiThread(this::finishAction);
            }
        });
    }

    /**
     * Bumps the in-memory count and patches the card and sheet; nothing re-reads server stats
     * here.
     */
    private void incrementLocalDownload(WallpaperItem item) {
        item.downloads++;
        refreshWallpaperStatsUi(item);
    }


    /**
     * Dims both previews and marks them unverified while loading, then loads both on the image
     * pool and shows them together.
     */
    private void refreshCurrentWallpaperPreviews() {
        if (imageWorker.isShutdown()) {
            return;
        }
        currentHomeStatus.setText(R.string.current_preview_loading);
        currentLockStatus.setText(R.string.current_preview_loading);
        currentHomeImage.setAlpha(0.55f);
        currentLockImage.setAlpha(0.55f);
        setCurrentBadge(currentHomeBadge, false, false);
        setCurrentBadge(currentLockBadge, false, false);
        imageWorker.execute(() -> {
            WallpaperEngine.CurrentPreview homePreview =
                    WallpaperEngine.loadCurrentPreview(this, WallpaperEngine.TARGET_HOME);
            WallpaperEngine.CurrentPreview lockPreview =
                    WallpaperEngine.loadCurrentPreview(this, WallpaperEngine.TARGET_LOCK);
            runOnUiThread(() -> {
                // If the screen is gone the new bitmaps have no owner, so they are recycled here.
                if (isFinishing() || isDestroyed()) {
                    if (homePreview.bitmap != null) {
                        homePreview.bitmap.recycle();
                    }
                    if (lockPreview.bitmap != null) {
                        lockPreview.bitmap.recycle();
                    }
                    return;
                }
                // Each call returns the bitmap now shown, which becomes the field that owns it.
                currentHomeBitmap = showCurrentPreview(currentHomeImage, currentHomeStatus,
                        currentHomeBadge, currentHomeBitmap, homePreview);
                currentLockBitmap = showCurrentPreview(currentLockImage, currentLockStatus,
                        currentLockBadge, currentLockBitmap, lockPreview);
            });
        });
    }

    /**
     * Shows the new preview, sets status, badge and spoken label, then recycles the old bitmap.
     */
    private Bitmap showCurrentPreview(ImageView image, TextView status, TextView badge,
                                      Bitmap previousBitmap, WallpaperEngine.CurrentPreview preview) {
        image.setAlpha(1f);
        if (preview.bitmap != null) {
            image.setImageBitmap(preview.bitmap);
        } else {
            image.setImageDrawable(getDrawable(R.drawable.image_placeholder));
        }
        boolean home = image == currentHomeImage;
        status.setText(preview.current
                ? getString(R.string.current_preview_status, preview.status,
                getString(home ? R.string.preview_actual_hint : R.string.preview_fullscreen_hint))
                : preview.status);
        status.setTextColor(getColor(preview.current ? R.color.text_soft : R.color.muted));
        setCurrentBadge(badge, preview.current, preview.live);
        image.setContentDescription((preview.current ? "使用中的" : "尚未確認的")
                + (home ? "目前主畫面桌布縮圖" : "目前鎖定畫面桌布縮圖")
                + "。" + preview.status);
        // Recycling happens after the image view has switched, so it never draws a recycled
        // bitmap; the same bitmap passed twice is kept.
        if (previousBitmap != null && previousBitmap != preview.bitmap
                && !previousBitmap.isRecycled()) {
            previousBitmap.recycle();
        }
        return preview.bitmap;
    }

    /**
     * A live wallpaper gets the live label even when not current, while color and background
     * follow only the current flag.
     */
    private void setCurrentBadge(TextView badge, boolean current, boolean live) {
        badge.setText(live ? R.string.status_live : current
                ? R.string.status_active : R.string.status_unverified);
        badge.setTextColor(getColor(current ? R.color.lime : R.color.muted));
        badge.setBackgroundResource(current
                ? R.drawable.status_badge_active : R.drawable.status_badge_inactive);
    }

    private void requestCurrentWallpaperRefresh() {
        // Android 12L and lower need read permission for the current wallpaper; a grant reloads
        // the previews from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_WALLPAPER_READ);
            return;
        }
        refreshCurrentWallpaperPreviews();
    }

    private void openActualWallpaperPreview() {
        startActivity(new Intent(this, WallpaperBackdropActivity.class));
    }

    /**
     * A missing or recycled bitmap shows a toast instead of a dialog.
     */
    private void showCurrentPreviewFullscreen(Bitmap sourceBitmap, String title) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            Toast.makeText(this, "目前沒有可放大的" + title + "。", Toast.LENGTH_LONG).show();
            return;
        }
        // Work on a copy so a later preview refresh can recycle the source safely.
        Bitmap expandedBitmap = sourceBitmap.copy(
                sourceBitmap.getConfig() == null
                        ? Bitmap.Config.ARGB_8888
                        : sourceBitmap.getConfig(),
                false);

        // A plain fullscreen dialog with a black root, the image fit to the screen and a 56dp
        // close button at top end.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView image = new ImageView(this);
        image.setImageBitmap(expandedBitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(title + "全螢幕預覽");
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setColorFilter(getColor(R.color.text));
        close.setBackgroundResource(android.R.drawable.list_selector_background);
        close.setContentDescription(getString(R.string.close_preview));
        close.setPadding(dp(14), dp(14), dp(14), dp(14));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.END | Gravity.TOP);
        closeParams.setMargins(0, dp(16), dp(12), 0);
        root.addView(close, closeParams);
        close.setOnClickListener(view -> dialog.dismiss());

        dialog.setContentView(root);
        // The copy belongs to this dialog alone, so it is recycled on dismissal.
        dialog.setOnDismissListener(ignored -> expandedBitmap.recycle());
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked, since each request asks for a single permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WALLPAPER_READ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshCurrentWallpaperPreviews();
            } else {
                showStatus(getString(R.string.wallpaper_read_permission_denied), true, false);
            }
            return;
        }
        if (requestCode != REQUEST_LEGACY_STORAGE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadSelected();
        } else {
            // Denial leaves the download undone and shows the reason in the sheet, or in the main
            // status line if the sheet has closed.
            showSheetStatus("Android 8／9 需要儲存權限才能把圖片下載到相簿。", true);
        }
    }

    /**
     * Fire and forget: failures are ignored and nothing changes locally. Returns early once the
     * worker is shut down, since execute on a shut-down executor throws.
     */
    private void recordStat(String id, String action) {
        if (worker.isShutdown()) {
            return;
        }
        worker.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("client_id", prefs.getString("client_id", ""));
                payload.put("id", id);
                payload.put("action", action);
                ApiClient.post("https://wallpaper-api.example/api/stats", payload);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Disables every sheet button and stops dismissal until finishAction runs.
     */
    private void beginAction(Button button, String busyText) {
        actionBusy = true;
        if (actionDialog != null) {
            actionDialog.setCancelable(false);
        }
        setActionButtonsEnabled(false);
        button.setText(busyText);
    }

    /**
     * refreshEngagementControls restores the like, dislike, favorite and download texts that
     * beginAction may have replaced.
     */
    private void finishAction() {
        actionBusy = false;
        if (actionDialog != null) {
            actionDialog.setCancelable(true);
        }
        if (applyButton != null) {
            applyButton.setText(R.string.apply_now);
        }
        if (selected != null) {
            refreshEngagementControls(selected);
        }
        // Buttons are re-enabled only when an item is still selected.
        setActionButtonsEnabled(selected != null);
    }

    /**
     * Null checks let this run whether or not the sheet is open.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        if (applyButton != null) {
            applyButton.setEnabled(enabled);
        }
        if (downloadButton != null) {
            downloadButton.setEnabled(enabled);
        }
        if (likeButton != null) {
            likeButton.setEnabled(enabled);
        }
        if (dislikeButton != null) {
            dislikeButton.setEnabled(enabled);
        }
        if (favoriteButton != null) {
            favoriteButton.setEnabled(enabled);
        }
    }

    /**
     * Falls back to the main status line when no sheet is open, auto-hiding only non-errors.
     */
    private void showSheetStatus(String message, boolean error) {
        runOnUiThread(() -> {
            if (sheetStatusText == null) {
                // Uses the main line with auto-hide set to !error.
                showStatus(message, error, !error);
                return;
            }
            sheetStatusText.setText(message);
            sheetStatusText.setTextColor(getColor(error ? R.color.danger : R.color.lime));
            sheetStatusText.setAccessibilityLiveRegion(error
                    ? View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE : View.ACCESSIBILITY_LIVE_REGION_POLITE);
        });
    }

    private void showStatus(String message, boolean error, boolean autoHide) {
        runOnUiThread(() -> {
            // Cancels an earlier hide so it cannot blank this message early; only non-error
            // messages with autoHide schedule a hide after 4.2 s.
            uiHandler.removeCallbacks(hideStatus);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(message);
            statusText.setTextColor(getColor(error ? R.color.danger : R.color.lime));
            statusText.setAccessibilityLiveRegion(error
                    ? View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE : View.ACCESSIBILITY_LIVE_REGION_POLITE);
            if (autoHide && !error) {
                uiHandler.postDelayed(hideStatus, 4200);
            }
        });
    }

    private void hideStatusView() {
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * A null or blank message becomes a generic text; others are trimmed.
     */
    private String friendly(Exception ex) {
        String message = ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "發生未知錯誤。";
        }
        return message.trim();
    }

    /**
     * An out-of-range position gets the first value, which for each array here is its default.
     */
    private static String valueAt(String[] values, int position) {
        return position >= 0 && position < values.length ? values[position] : values[0];
    }

    /**
     * True on the first keyword that matches. Latin keywords must stand as whole words, while
     * others may match inside any text.
     */
    private static boolean containsAny(String value, String... parts) {
        for (String part : parts) {
            if (Pattern.compile(wholeLatinWords(part)).matcher(value).find()) {
                return true;
            }
        }
        return false;
    }

    // Latin keywords count only as whole words, so "mountain" holds no "ai" and "hundred" no "red".
    private static String wholeLatinWords(String keywords) {
        // Wraps each run of a to z letters in lookarounds: "pc" becomes (?<![a-z])pc(?![a-z]).
        // Digits and other scripts count as boundaries, so "pc2" still matches.
        return keywords.replaceAll("[a-z]+", "(?<![a-z])$0(?![a-z])");
    }

    @Override
    protected void onDestroy() {
        // Drops the pending search and status-hide callbacks before the views they touch go away.
        uiHandler.removeCallbacksAndMessages(null);
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        // shutdownNow interrupts running tasks and drops queued ones; the checks on isShutdown
        // elsewhere rely on this.
        worker.shutdownNow();
        imageWorker.shutdownNow();
        if (imageCache != null) {
            imageCache.evictAll();
        }
        // Recycles only bitmaps not already recycled.
        if (currentHomeBitmap != null && !currentHomeBitmap.isRecycled()) {
            currentHomeBitmap.recycle();
        }
        if (currentLockBitmap != null && !currentLockBitmap.isRecycled()) {
            currentLockBitmap.recycle();
        }
        super.onDestroy();
    }

    // Splits a free-text query into device, orientation, type and color filters plus leftover text.
    private static final class SearchTerms {
        /**
         * Each holds a filter value, or an empty string when the query names none.
         */
        final String device;
        final String orientation;
        final String contentType;
        /**
         * Colors found in the query; empty when none are named.
         */
        final Set<String> colors;
        /**
         * Query left after keyword removal, lowercased and trimmed.
         */
        final String text;

        SearchTerms(String device, String orientation, String contentType,
                    Set<String> colors, String text) {
            this.device = device;
            this.orientation = orientation;
            this.contentType = contentType;
            this.colors = colors;
            this.text = text;
        }

        /**
         * Lowercases first, because the Latin keywords are matched in a to z only.
         */
        static SearchTerms from(String query) {
            String source = query == null ? "" : query.toLowerCase(Locale.TAIWAN).trim();
            // When both groups appear, the first wins: mobile over pc, portrait over landscape and
            // real over ai.
            String device = containsAny(source, "手機", "mobile", "phone")
                    ? "mobile"
                    : containsAny(source, "pc", "電腦", "桌機", "desktop") ? "pc" : "";
            String orientation = containsAny(source, "直式", "直屏", "portrait")
                    ? "portrait"
                    : containsAny(source, "橫式", "橫屏", "landscape") ? "landscape" : "";
            String type = containsAny(source, "真人", "寫真", "real")
                    ? "real"
                    : containsAny(source, "ai", "人工智慧", "生成") ? "ai" : "";
            // Colors accumulate, so "red blue" yields {red, blue}.
            Set<String> colors = new HashSet<>();
            if (containsAny(source, "紅", "red")) colors.add("red");
            if (containsAny(source, "橘", "orange")) colors.add("orange");
            if (containsAny(source, "黃", "金", "yellow", "gold")) colors.add("yellow");
            if (containsAny(source, "綠", "翠", "green")) colors.add("green");
            if (containsAny(source, "藍", "blue")) colors.add("blue");
            if (containsAny(source, "紫", "purple")) colors.add("purple");
            if (containsAny(source, "黑", "暗", "black")) colors.add("black");
            if (containsAny(source, "白", "white")) colors.add("white");
            if (containsAny(source, "棕", "褐", "brown")) colors.add("brown");
            // Removes every noise keyword in one pass. Longer forms come before their short stems,
            // and alternation tries entries left to right, so "紅色系" is removed whole rather than
            // leaving "色系". Latin entries also only match as whole words.
            String remainder = source.replaceAll(wholeLatinWords(QUERY_NOISE), "").trim();
            return new SearchTerms(device, orientation, type, colors, remainder);
        }
    }
}
