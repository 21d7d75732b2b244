/*
 * Runs one puzzle screen. onCreate loads the Miralor from the Intent extras or from the database,
 * builds a MiralorBoard kept in a static field and a MiralorImageView that draws it, wires the
 * custom action bar, and subscribes to timer, user-info and tutorial events on the app dispatcher.
 * Cell taps, on-screen keyboard buttons and hints all change the board, and every such path then
 * renders, updates the question text and counters, and checks for a keyword bonus or a finished
 * puzzle, which opens GameFinishActivity. Rewarded videos and interstitials go through AdsManager,
 * coordinated across lifecycle callbacks by two static flags. Progress is saved in onPause and
 * when the puzzle ends, and onDestroy clears the static board and removes the listeners.
 */
package org.miralor.and.scanwordgame;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;
import com.qustom.dialog.QustomDialogBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

import me.grantland.widget.AutofitTextView;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.ShopDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.etc.IAdsInterstitialActivity;
import org.miralor.and.etc.IAdsRewardedVideoActivity;
import org.miralor.and.etc.SoundsManager;
import org.miralor.and.etc.TopActivityManager;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.inappbilling.InAppManager;
import org.miralor.and.menu.ArraySectionedListAdapter;
import org.miralor.and.menu.HintForVideoDialog;
import org.miralor.and.menu.HintsBonusDialog;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.menu.shopmenu.MenuShop;
import org.miralor.and.network.DailyBonusObject;
import org.miralor.and.network.MainNetworkManager;

/**
 * Acts as the board view's delegate, whose scroll and scale callbacks hide the keyboard. It is
 * also the activity handed to AdsManager for rewarded videos and interstitials.
 */
public class MiralorGameActivity extends Activity implements TopActivityManager.TopActivity,
        TouchImageView.ImageViewDelegate, IAdsRewardedVideoActivity, IAdsInterstitialActivity {

    /**
     * Set when a rewarded video completes while the activity is not running. onResume then shows
     * the completion dialog once and clears the flag. It is static, so it outlives the instance
     * that set it, and onStart skips its own ads while it is true.
     */
    private static boolean mHasCompleteWatchDialog;
    /**
     * True from the moment the hint-for-video dialog is shown until the video reports completion,
     * a skip or no ads, or the dialog is cancelled. onStart holds back its own ads while it is set.
     */
    private static boolean mIsStartingShowVideo;
    /**
     * Static and public. showKeyboard sets it true; hideKeyboard, onResume and goToQuestionsList
     * set it false; the PlayLayout keyboard listener sets it only while a cell is highlighted.
     * cellClicked reads it to decide whether a tap should open the keyboard.
     */
    public static boolean isClickOpenKeyboard;
    private TextView mHintsCountTextView = null;
    private TextView mQuestionsLeftCountTextView = null;
    private MiralorImageView mBoardView = null;

    /**
     * Adapter of the most recently opened mini-shop dialog, replaced on each openShop. The timer
     * listener refreshes its sale countdown through updateTimers. It stays null until the shop has
     * been opened once.
     */
    private MinishopListAdapter mMinishopListAdapter;

    public static final String ALPHA = "йцукенгшщзхъфывапролджэёячсмитьбю";

    /**
     * Intent extra keys shared with the questions list and finish screens. onCreate throws when
     * EXTRA_SKAN_ID is missing (-1) and the puzzle does have files.
     */
    public static final String EXTRA_SKAN_ID = "cross_id";
    public static final String EXTRA_SET_ID = "set_id";
    public static final String EXTRA_SELETED_QUESTION = "sel_question";
    public static final String EXTRA_MIRALOR_OBJECT = "EXTRA_SCANWORD_OBJECT";
    public static final String EXTRA_SOLVE_STATE_OBJECT = "EXTRA_SOLVE_STATE_OBJECT";
    public static final String EXTRA_SCANWORD_BOXES_OBJECT = "EXTRA_SCANWORD_BOXES_OBJECT";

    /**
     * Logger for the keyboard-hide and layout-height info messages.
     */
    private static final Logger LOG = Logger.getLogger("com.example.wordswithcrosses");

    /**
     * Only logs; all setup happens in onCreate.
     */
    public MiralorGameActivity() {
        Log.v("", "ScanwordGameActivity  constructor");
    }


    /**
     * The puzzle we're playing (passed in by Intent)
     */
    private int mMiralorId;
    /**
     * Puzzle data: either the object serialized in the Intent or the one loaded by id. Its
     * questions are reset to incomplete in onCreate, and it is passed on to the questions list and
     * finish screens.
     */
    private Miralor mMiralor;

    /**
     * The PlayBoard representing the current state of the puzzle
     */
    private static MiralorBoard mBoard;
    /**
     * The last toast shown for a spent hint or for earned points. Each new toast cancels the
     * previous one so they don't queue up, and onPause cancels it as well.
     */
    private Toast mHintToast = null;

    /**
     * Cleared at the end of the first onStart, so the opening ad logic runs once per activity
     * instance even when the activity is stopped and started again.
     */
    private boolean isFirstStart = true;

    /**
     * Set by recalcField once the initial zoom has been applied; after that, later focus changes
     * leave the zoom alone.
     */
    private boolean hasSetInitialZoom = false;

    /**
     * The last height difference the global layout listener saw between the root view and the
     * visible window frame. A change in this value triggers a board refresh. It starts at 0.
     */
    private int heightKeyboard = 0;

    /**
     * The maximum size of a texture dimension, queried once from GL
     */
    private static int[] maxTextureSizes;

    /**
     * Question returned by the questions list through onActivityResult. onResume selects its cell
     * and then clears the field.
     */
    private Miralor.Question mQuestionToOpen = null;
    /**
     * Default SharedPreferences. recalcField reads "initialZoom" from it, so it must be assigned
     * before the first focus change.
     */
    protected SharedPreferences prefs;

    private ProgressDialog loadProgressDialog;

    /**
     * Latched true once the puzzle is finished and seeded from the stored puzzle in onCreate. Once
     * it is true, checkScanwordFinished never launches the finish screen again.
     */
    private boolean mScanwordFinished = false;
    /**
     * Latch for checkKeywordComplete, seeded from the board in initPlayboard.
     */
    private boolean mKeywordGuessed = false;

    /**
     * Custom action bar view holding the hint, video, questions and shop buttons, the video and
     * faq icons, and the two count labels.
     */
    private View mActionBarView;
    /**
     * The game's own keyboard. Whether it is GONE or VISIBLE is what onBackPressed, hideKeyboard
     * and showKeyboard test.
     */
    private View keyboardView;

    /**
     * Filled in onCreate before postPuzzleLoaded runs, because initPlayboard passes it to the
     * board view.
     */
    private DisplayMetrics metrics;
    /**
     * Root game layout. Its keyboard listener and its global layout listener, both attached in
     * initPlayboard, keep the highlighted cell in view.
     */
    private PlayLayout playLayout;
    /**
     * True between onResume and onPause. A completed rewarded video uses it to choose between
     * showing its dialog now and deferring it to onResume.
     */
    private boolean mIsRunning;

    /**
     * Listener instances are kept so onDestroy can remove exactly the objects it added to the
     * dispatcher.
     */
    private EventListener mTimerEventListener;
    private EventListener mUserInfoEventListener;

    private EventListener mTutorialStateListener;

    /**
     * Create the Activity
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each time a puzzle opens, the daily bonus scratch position is reset to 0, provided a
        // bonus exists.
        DailyBonusObject bonusObject = MainDataManager.getInstance(this).getDailyBonus();
        if (bonusObject != null) {
            bonusObject.setScratchedPosition(0);
        }

        // Moves the tutorial from the issue step to the puzzle step. checkTutorialState in onStart
        // then shows the large overlay.
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_ISSUE_OPENED) {
            TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_MIRALOR_OPENED);
        }

        // Must be assigned before onWindowFocusChanged reaches recalcField, which reads the zoom
        // preference from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // Holds -1 when the extra is absent.
        mMiralorId = intent.getIntExtra(EXTRA_SKAN_ID, -1);
        // A Miralor passed in the extras is used as is; the database is read only when it is
        // absent.
        mMiralor = (Miralor) intent.getSerializableExtra(EXTRA_MIRALOR_OBJECT);
        if (mMiralor == null) {
            mMiralor =
                    SmappsScanwords.getDatabaseHelper(this).getFullskanwordData(mMiralorId);
        }

        // Seeds the finished latch from the stored puzzle before any setup runs.
        mScanwordFinished = mMiralor.isFinished();

        // A miralor without its files ends the activity with result 556 before any setup. This
        // check comes before the id check, so a missing id with no files never throws.
        if (!mMiralor.hasFiles()) {
            setResult(MainMenuActivity.RESULT_NO_FILES);
            this.finish();
            return;
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (mMiralorId == -1) {
            throw new RuntimeException("WRONG ID crosswordId = " + mMiralorId);
        }

        // Every question starts this session marked incomplete, whatever flags the loaded object
        // carried.
        for (Miralor.Question q : mMiralor.getQuestions()) {
            q.setComplete(false);
        }

        // Queried only once per process: GLES20 first, then GLES11 only if the first query left 0.
        // As a last resort the value becomes 2048, the board view's own default, so setBoard in
        // initPlayboard never receives 0.
        if (maxTextureSizes == null) {
            maxTextureSizes = new int[1];
            GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSizes, 0);

            if (maxTextureSizes[0] == 0) {
                GLES11.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSizes, 0);
            }

            if (maxTextureSizes[0] == 0) {
                maxTextureSizes[0] = 2048;
            }

        }

        // Keeps the system soft keyboard hidden; letters are typed on the game's own keyboard
        // view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Needed before postPuzzleLoaded, since initPlayboard hands these metrics to the board
        // view.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The result is used without a null check, so the activity's theme must provide an action
        // bar.
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the MATCH_PARENT params set below are what size it inside
        // the action bar.
        mActionBarView = layoutInflater.inflate(R.layout.scanwords_game_action_bar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        mActionBarView.setLayoutParams(lp);

        actionBar.setCustomView(mActionBarView);

        // A tap spends a hint through useHint. Like the other three buttons, a long press shows a
        // short label toast.
        mActionBarView.findViewById(R.id.use_hint_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MiralorGameActivity.this.useHint();

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_playscan_hintsbtn");
            }
        });
        mHintsCountTextView = (TextView) mActionBarView.findViewById(R.id.hints_count_label);
        mActionBarView.findViewById(R.id.use_hint_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showViewToast(view);
                return true;
            }
        });

        // Starts the hint-for-video flow, which handles the offline and no-video cases itself.
        mActionBarView.findViewById(R.id.watchVideoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoForHintDialog();
            }
        });
        mActionBarView.findViewById(R.id.watchVideoButton).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showViewToast(view);
                return true;
            }
        });

        // Opens the question list. The chosen question comes back through onActivityResult.
        mActionBarView.findViewById(R.id.questions_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToQuestionsList();

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_playscan_questionsbtn");
            }
        });
        mActionBarView.findViewById(R.id.questions_list_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showViewToast(view);
                return true;
            }
        });
        mQuestionsLeftCountTextView = (TextView) mActionBarView.findViewById(R.id.questions_count_label);

        // Passing false shows the mini shop directly and skips the "open for video" prompt that
        // useHint can trigger.
        mActionBarView.findViewById(R.id.open_shop_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openShop(false);

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_playscan_openshop");
            }
        });
        mActionBarView.findViewById(R.id.open_shop_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showViewToast(view);
                return true;
            }
        });

        // Shows the video or faq icon once now; after that, the timer listener refreshes them on
        // each tick.
        checkVideoOfferAvailability();

        // Must come before the findViewById calls below and before postPuzzleLoaded, which looks
        // up the board and keyboard views.
        setContentView(R.layout.play);

        setTheme(android.R.style.Theme_Holo);

        ActionBar themedActionBar = getActionBar();
        if (themedActionBar != null) {
            themedActionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle("");

        // Must be set before postPuzzleLoaded, because initPlayboard attaches its listeners to
        // this layout.
        playLayout = (PlayLayout) findViewById(R.id.gameLayout);

        postPuzzleLoaded();

        // Dispatcher events are moved onto the UI thread. The mini-shop countdown is refreshed
        // only while a hints sale is running, but the video icons are refreshed on every tick.
        mTimerEventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(ShopDataManager.ShopProductType.HINTS)) {
                            MiralorGameActivity.this.updateTimers();
                        }

                        checkVideoOfferAvailability();
                    }
                });

            }
        };

        SmappsScanwords.getEventsDispatcher().addListener("APPLICATION_TIMER_EVENT", mTimerEventListener);

        updateHintsCountLabel();

        // Any change to user info refreshes the hints counter in the action bar.
        mUserInfoEventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateHintsCountLabel();
                    }
                });
            }
        };

        SmappsScanwords.getEventsDispatcher().addListener("EVENT_USER_INFO_UPDATE", mUserInfoEventListener);

        // Calls checkTutorialState directly, because that method posts its own view changes to the
        // UI thread.
        mTutorialStateListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                checkTutorialState();
            }
        };
        SmappsScanwords.getEventsDispatcher().addListener("TUTORIAL_STATE_CHANGED", mTutorialStateListener);
    }

    /**
     * Syncs the tutorial overlays with the current step: the large overlay only at
     * TUTORIAL_MIRALOR_OPENED, the small one at the steps listed below, and neither at any other
     * step. View changes go through runOnUiThread, so callers need not be on the UI thread.
     */
    protected void checkTutorialState() {
        boolean showBig = TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_OPENED;
        boolean showSmall = false;

        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_WORD_SELECTED ||
                TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED ||
                TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED_BY_HINT ||
                TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_WORD_ENTERED ||
                TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED ||
                TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_COMPLETE) {
            showSmall = true;
        }

        // Every call at TUTORIAL_MIRALOR_COMPLETE schedules another completion task. The task
        // rechecks the step, so repeated tasks change nothing.
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_COMPLETE) {
            tutorialComplete();
        }

        // The flags are copied into finals for the Runnable. The step is read again inside it, so
        // the texts and images follow the step as it stands when the Runnable runs.
        final boolean fShowBig = showBig;
        final boolean fShowSmall = showSmall;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tutorialView).setVisibility(fShowBig ? View.VISIBLE : View.GONE);
                findViewById(R.id.tutorialViewSmall).setVisibility(fShowSmall ? View.VISIBLE : View.GONE);

                // The small image is hidden only at the word-selected step and shown at every
                // other step.
                findViewById(R.id.tutorialImageSmall).setVisibility(TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_WORD_SELECTED ? View.GONE : View.VISIBLE);

                // Both letter-entered steps share one text. Each later step swaps in its own image
                // and text.
                if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED ||
                        TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED_BY_HINT) {
                    TextView label = (TextView) findViewById(R.id.tutorialTextSmall);
                    label.setText("Правильный ответ будет выделен зеленым.");
                } else if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_WORD_ENTERED) {
                    ImageView imageView = (ImageView) findViewById(R.id.tutorialImageSmall);
                    imageView.setImageResource(R.drawable.tutorial_img_cell_select);

                    TextView label = (TextView) findViewById(R.id.tutorialTextSmall);
                    label.setText("В трудной ситуации выручат\nподсказки. Выберите клетку.");

                } else if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED) {
                    ImageView imageView = (ImageView) findViewById(R.id.tutorialImageSmall);
                    imageView.setImageResource(R.drawable.tutorial_img_hint_use);

                    TextView label = (TextView) findViewById(R.id.tutorialTextSmall);
                    label.setText("Теперь нажмите на иконку с подсказками.");

                } else if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_COMPLETE) {
                    ImageView imageView = (ImageView) findViewById(R.id.tutorialImageSmall);
                    imageView.setImageResource(R.drawable.tutorial_img_complete);

                    TextView label = (TextView) findViewById(R.id.tutorialTextSmall);
                    label.setText("Теперь разгадывать сканворд не составит труда!");

                }
            }
        });
    }

    /**
     * After 3 seconds on the app's scheduled executor, moves TUTORIAL_MIRALOR_COMPLETE to
     * TUTORIAL_COMPLETE, so the completion overlay stays up until then. If the step has already
     * changed by that time, nothing happens.
     */
    private void tutorialComplete() {
        SmappsScanwords.getScheduleExecutorService().schedule(new Runnable() {
            @Override
            public void run() {
                if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_COMPLETE) {
                    TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_COMPLETE);
                }
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Advances the tutorial when a letter goes in. From word-selected, it moves to letter-entered
     * when typed or letter-entered-by-hint when opened by a hint; from letter-entered, only a hint
     * moves it on. For example, at TUTORIAL_WORD_SELECTED with byHint false, the step becomes
     * TUTORIAL_LETTER_ENTERED. Any other combination leaves the step unchanged.
     */
    private void letterEntered(boolean byHint) {
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_WORD_SELECTED ||
                (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED && byHint)) {
            TutorialManager.getInstance().setTutorialStep(byHint ?
                    TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED_BY_HINT :
                    TutorialManager.TutorialStep.TUTORIAL_LETTER_ENTERED);
        }
    }

    /**
     * Spending a hint at the cell-for-hint step moves the tutorial to TUTORIAL_MIRALOR_COMPLETE.
     */
    private void hintTutorialStep() {
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED) {
            TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_MIRALOR_COMPLETE);
        }
    }

    /**
     * Outcomes in priority order: no network shows a message, a ready rewarded video opens the
     * hint-for-video dialog, and otherwise a no-video message appears. Both checks run up front,
     * but the missing connection wins even when a video is ready.
     */
    protected void showVideoForHintDialog() {
        boolean hasOffer = AdsManager.getInstance().hasRewardedVideo();

        boolean hasConnection = MainNetworkManager.getInstance().hasNetworkConnection();

        if (!hasConnection) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Scanword_style_dialog);

            alertDialogBuilder.setMessage("Для получения подсказки необходимо подключение к сети Интернет.")
                    .setPositiveButton("Ок", null);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION,"hfv_dialog_no_network_click");
        } else if (hasOffer) {
            // Choosing the video path at the cell-for-hint step ends the tutorial.
            if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED) {
                TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_COMPLETE);
            }

            // Set before the dialog so onStart holds back its own ads; the video callbacks or
            // cancelling the dialog clear it.
            mIsStartingShowVideo = true;
            HintForVideoDialog.showsDialogInContext(this, new HintForVideoDialog.HintForVideoDialogDelegate() {
                @Override
                public void onWatch() {
                    // The placement tag is "hc" followed by the puzzle id.
                    AdsManager.getInstance().showVideoOffer(MiralorGameActivity.this, new AdsManager.AdsEventsListener() {
                        @Override
                        public void onComplete() {
                            super.onComplete();

                            Log.v("", "onComplete video offer  mIsRunning " + mIsRunning);
                            mIsStartingShowVideo = false;

                            // The free hint is added before any dialog is shown, so it is granted
                            // even if the dialog is deferred.
                            MainDataManager.getInstance().addUserHints(1);

                            // While paused, for instance with the video screen on top, the dialog
                            // is deferred: the static flag lets onResume show it later.
                            if (mIsRunning) {
                                HintForVideoDialog.showCompleteWatchDialogInContext(MiralorGameActivity.this);
                            } else {
                                mHasCompleteWatchDialog = true;

                                Log.v("", "onComplete video offer  mHasCompleteWatchDialog " + mHasCompleteWatchDialog);

                            }
                        }

                        // No ads and a skipped video only clear the starting flag; neither grants
                        // a hint.
                        @Override
                        public void onNoAds() {
                            mIsStartingShowVideo = false;
                            super.onNoAds();
                        }

                        @Override
                        public void onSkipped() {
                            mIsStartingShowVideo = false;
                            super.onSkipped();
                        }
                    }, "hc" + mMiralor.getId(), true);
                }

                @Override
                public void onCancel() {
                    mIsStartingShowVideo = false;
                }
            });
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Scanword_style_dialog);

            alertDialogBuilder.setMessage("В данный момент, к сожалению, нет видео. Попробуйте позже.")
                    .setPositiveButton("Ок", null);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION,"hfv_dialog_no_offer_click");
        }

    }

    /**
     * Hides both icons, then shows at most one: the faq icon when offline, or the new-video icon
     * when online with a rewarded video ready. Neither is shown when online with no video. It
     * touches views, so callers must be on the UI thread, as both of them are.
     */
    protected void checkVideoOfferAvailability() {
        boolean hasOffer = AdsManager.getInstance().hasRewardedVideo();

        boolean hasConnection = MainNetworkManager.getInstance().hasNetworkConnection();

        mActionBarView.findViewById(R.id.newVideoIcon).setVisibility(View.INVISIBLE);
        mActionBarView.findViewById(R.id.faqIcon).setVisibility(View.INVISIBLE);
        if (!hasConnection) {
            mActionBarView.findViewById(R.id.faqIcon).setVisibility(View.VISIBLE);
        } else if (hasOffer) {
            mActionBarView.findViewById(R.id.newVideoIcon).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until the mini shop has been opened at least once.
     */
    private void updateTimers() {
        if (mMinishopListAdapter != null) {
            mMinishopListAdapter.updateTimerView();
        }
    }

    /**
     * Opens the highlighted letter in exchange for a rewarded video instead of a hint, so no hint
     * is subtracted. The placement tag is "oc" followed by the puzzle id. With no ads, an apology
     * dialog is shown and nothing is opened.
     */
    public void openCellForOffer() {
        hideKeyboard();

        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_video_enter");

        AdsManager.getInstance().showVideoOffer(this, new AdsManager.AdsEventsListener() {
            @Override
            public void onComplete() {
                super.onComplete();

                MiralorGameActivity.this.openLetter();

                if (mBoard != null) {
                    Log.v("SkanwordsFunc", "openCellForOffer " + mBoard.isProgressChanged());
                    // Progress is saved right after the free letter rather than waiting for
                    // onPause.
                    saveScanwordState(mBoard.isProgressChanged());
                }

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_video_shown");

            }

            @Override
            public void onNoAds() {
                super.onNoAds();

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_video_nowshown");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MiralorGameActivity.this, R.style.Theme_Scanword_style_dialog);

                alertDialogBuilder.setMessage("Извините, сейчас у нас нет предложений для вас. Пожалуйста, попробуйте позже.")
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        }, "oc" + mMiralor.getId(), true);
    }

    /**
     * Maps each of the four action bar buttons to a short label. Any other view id leaves the text
     * null and shows nothing.
     */
    private void showViewToast(View view) {
        String text = null;

        switch (view.getId()) {
            case R.id.watchVideoButton:
                text = "Бесплатная подсказка";
                break;

            case R.id.use_hint_button:
                text = "Подсказка";
                break;

            case R.id.open_shop_button:
                text = "Магазин";
                break;

            case R.id.questions_list_button:
                text = "Список вопросов";
                break;

            default:
        }

        if (text == null) {
            return;
        }

        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);

        // Places the toast at the button's left edge, below the bar. Both the button's left and 48
        // are scaled by density and rounded by adding 0.5: at density 2.0 with left 100, x is 200
        // and y is 96.
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int) (view.getLeft() * scale + 0.5f), (int)(48 * scale + 0.5f));

        toast.show();
    }

    /**
     * Check if the user has finished the puzzle; if so, open the finish screen
     *
     * @return Whether the user has finished the puzzle
     */
    private boolean checkScanwordFinished() {
        // Once latched, returns true without opening the finish screen a second time.
        if (mScanwordFinished) {
            return true;
        }

        mScanwordFinished = mBoard.getCurrentMiralor().isFinished();

        if (mScanwordFinished) {
            // Request code 99 is matched in onActivityResult, which closes this screen when the
            // finish screen returns OK or next-puzzle.
            Intent intent = new Intent(Intent.ACTION_EDIT, null, this, GameFinishActivity.class);
            intent.putExtra(EXTRA_SKAN_ID, mMiralor.getId());
            intent.putExtra(EXTRA_MIRALOR_OBJECT, mMiralor);
            startActivityForResult(intent, 99);

            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_victory_enter");

            // On finishing, progress is saved and a sync is requested immediately.
            saveScanwordState(mBoard.isProgressChanged());
            MainNetworkManager.getInstance().requestSyncExec();
        }

        return mScanwordFinished;
    }

    /**
     * When called with shouldShowOfferIfNeeded true (from useHint with no hints left) and a
     * rewarded video is ready, asks whether to open the letter for a video instead of showing the
     * shop. Otherwise it shows the mini-shop dialog.
     */
    private void openShop(boolean shouldShowOfferIfNeeded) {
        final boolean offersEnabled = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME").getBoolean("show_hints_offers", false);

        // The offer needs all four conditions: a highlighted cell, that cell not yet guessed, the
        // show_hints_offers flag (default false), and fewer than one hint. The same value decides
        // whether the shop list gets its video row, even when this was called with false.
        boolean showHintVideoOffer = mBoard.getHighlightLetter() != null && !mBoard.isHighlightedBoxGuessed() && offersEnabled && MainDataManager.getInstance().getUserData().getHints() < 1;

        if (AdsManager.getInstance().hasRewardedVideo() && shouldShowOfferIfNeeded && showHintVideoOffer) {
            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_hintuse_show");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Scanword_style_dialog);

            alertDialogBuilder.setMessage("Открыть букву за просмотр видео?")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_hintuse_approve");

                            MiralorGameActivity.this.openCellForOffer();
                        }
                    })
                    .setNegativeButton("Отмена", null)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_hints4video_hintuse_cancel");
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        QustomDialogBuilder alertDialogBuilder = new QustomDialogBuilder(this, R.style.Theme_Scanword_style_dialog)
                .setDividerColor("#8fb815")
                .setTitle("Покупка подсказок")
                .setTitleColor("#000000");
        alertDialogBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_minishop_close");
            }
        });

        View view = inflater.inflate(R.layout.mini_shop_layout, null);
        ListView shopListView = (ListView) view.findViewById(R.id.miniShopList);
        List<ShopDataManager.Shop.ShopItemsSet.ShopItem> shopObjects = MainDataManager.getInstance().getShopDataManager().getShopItemsOfType(ShopDataManager.ShopProductType.MINI_SHOP);

        alertDialogBuilder.setCustomView(view);

        Log.v("SkanwordsFunc", "openShop  " + offersEnabled);

        // show() is evaluated as an argument, so the dialog is already on screen when the adapter
        // is built. The adapter keeps the dialog to dismiss it from the video row, and replaces
        // any earlier adapter for timer updates.
        mMinishopListAdapter = new MinishopListAdapter(this, R.layout.shop_item_row, shopObjects, this, showHintVideoOffer, alertDialogBuilder.show());
        shopListView.setAdapter(mMinishopListAdapter);

        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "playscan_minishop_enter");
    }

    /**
     * Lists mini-shop items in a single section. When offers are enabled, an extra first row opens
     * a letter for a video, and the item positions shift down by one.
     */
    public static class MinishopListAdapter extends ArraySectionedListAdapter<ShopDataManager.Shop.ShopItemsSet.ShopItem> {
        private final Activity mActivity;
        private View mSectionHeaderView;
        private int mResourceId;

        private List<ShopDataManager.Shop.ShopItemsSet.ShopItem> mObjectsList;
        private AlertDialog miniShopDialog;
        private boolean mOffersEnabled;

        public MinishopListAdapter(Context context, int resource, List<ShopDataManager.Shop.ShopItemsSet.ShopItem> objects, Activity activity,
                                   boolean offersEnabled, AlertDialog miniShopDialog) {
            super(context, resource, objects);
            mResourceId = resource;

            mActivity = activity;
            mObjectsList = objects;
            mOffersEnabled = offersEnabled;
            this.miniShopDialog = miniShopDialog;
        }

        /**
         * Posts to the UI thread and does nothing until the sale header has been inflated. The
         * label shows getSaleTimeLeft formatted by Utils.secondsToTimerType.
         */
        private void updateTimerView() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSectionHeaderView != null) {
                        String label = "Акция! Осталось: " + Utils.secondsToTimerType(MainDataManager.getInstance().getShopDataManager().getSaleTimeLeft());

                        TextView setLabelTextView = (TextView) mSectionHeaderView.findViewById(R.id.setLabel);
                        setLabelTextView.setText(label);

                        mSectionHeaderView.invalidate();
                    }
                }
            });

        }

        @Override
        protected View newRowViewInSection(Context context,
                                           int sectionIndex, int positionInSection, ViewGroup parent) {
            return createRowView(parent);
        }

        @Override
        protected void bindRowViewInSection(Context context,
                                            int sectionIndex, int positionInSection, View view) {
            final ShopDataManager.Shop.ShopItemsSet.ShopItem shopObject = getItemInSectionAndRow(sectionIndex, positionInSection);

            rebuildView(view, shopObject);
        }

        @Override
        protected int getNumberOfSections() {
            return 1;
        }

        /**
         * Without a hints sale, the header is an empty View. With a sale, the header layout is
         * inflated once and reused, so updateTimerView writes into the same view this method
         * returns.
         */
        @Override
        protected View newSectionView(Context context,
                                      int sectionIndex, ViewGroup parent) {
            if (!MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(ShopDataManager.ShopProductType.HINTS)) {
                return new View(getContext());
            }

            if (mSectionHeaderView == null) {
                mSectionHeaderView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header, parent, false);
            }
            return mSectionHeaderView;
        }

        /**
         * Fills the countdown immediately instead of waiting for the next timer tick.
         */
        @Override
        protected void bindSectionView(Context context, int sectionIndex, View view) {
            Log.v("", " bindSectionView");
            view.setClickable(true);
            updateTimerView();
        }

        /**
         * A null item with offers enabled builds the video row and returns early; any other item
         * gets its name, sale badge, icon, purchase action and price.
         */
        private void rebuildView(View view, final ShopDataManager.Shop.ShopItemsSet.ShopItem shopItem) {
            Button buyButton = (Button) view.findViewById(R.id.buyButton);

            TextView nameLabel = (TextView) view.findViewById(R.id.itemNameLabel);

            view.setClickable(true);

            nameLabel.setTextColor(Color.BLACK);

            // With offers enabled, the first row (no shop item) opens a letter for a video
            if (shopItem == null && mOffersEnabled) {
                nameLabel.setText("Открыть\nза видео");

                LinearLayout saleLabel = (LinearLayout) view.findViewById(R.id.sale_label);
                saleLabel.setVisibility(View.GONE);

                ((ImageView) view.findViewById(R.id.itemTypeIcon)).setBackgroundResource(R.drawable.icon_open_for_video);

                buyButton.setText("Открыть");
                buyButton.setBackgroundResource(R.drawable.orange_btn_d);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        miniShopDialog.dismiss();
                        ((MiralorGameActivity) mActivity).openCellForOffer();

                        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_minishop_hint4video");
                    }
                });

                return;
            }

            nameLabel.setText(shopItem.getName());

            LinearLayout saleLabel = (LinearLayout) view.findViewById(R.id.sale_label);
            saleLabel.setVisibility(shopItem.isSale() && MainDataManager.getInstance().getShopDataManager().saleEnabled() ? View.VISIBLE : View.GONE);

            ((ImageView) view.findViewById(R.id.itemTypeIcon)).setBackgroundResource(
                    MenuShop.ShopItemsAdapter.getIconId(shopItem, ShopDataManager.ShopProductType.HINTS));

            // Purchases go through InAppManager, tagged with the mini-shop source; results come
            // back via onActivityResult.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InAppManager.getInstance().purchaseProduct(shopItem.getId(), mActivity, InAppManager.PurchaseSource.MINISHOP);
                    SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_minishop_buy_" + shopItem.getId() );
                }
            });

            // An empty price string is replaced by a fixed buy label.
            String buyText = InAppManager.getInstance().getPriceForProductId(shopItem.getId());
            buyText = buyText.equals("") ? "купить" : buyText;

            if (buyText != null) {
                buyButton.setText(buyText);
            }
        }

        private View createRowView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(mResourceId, parent, false);
        }

        /**
         * For example, 3 shop items with offers enabled give 4 rows.
         */
        @Override
        protected int getNumberOfRowsInSection(int sectionIndex) {
            return mObjectsList.size() + (mOffersEnabled ? 1 : 0);
        }

        /**
         * With offers enabled, position 0 returns null (the video row) and position 2 returns list
         * item 1. Without offers, positions map directly to list items.
         */
        @Override
        public ShopDataManager.Shop.ShopItemsSet.ShopItem getItemInSectionAndRow(int sectionIndex, int positionInSection) {
            Log.v("",mOffersEnabled + " getItemInSectionAndRow " + positionInSection);
            if (mOffersEnabled) {
                return positionInSection == 0 ? null : mObjectsList.get(positionInSection - 1);
            }

            return mObjectsList.get(positionInSection);
        }
    }

    /**
     * Singleton method to get the PlayBoard in progress.
     *
     * @return The MiralorBoard
     */
    public static MiralorBoard sGetMiralorBoard() {
        return mBoard;
    }

    /**
     * True while a board exists. Because the board is static, this reflects the most recently
     * created instance until onDestroy nulls it.
     */
    public static boolean isGameActive() {
        return (sGetMiralorBoard() != null);
    }

    public void useHint() {
        // Use an available hint to open the selected letter.  If no
        // letter is selected, pop up an alert box.  If a correctly-guessed
        // letter is selected, no hint is spent and the next letter is opened
        if (MainDataManager.getInstance().getUserData().getHints() <= 0) {
            // No hints left: open the shop
            openShop(true);
        } else if (mBoard.getHighlightLetter() == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Scanword_style_dialog);
            alertDialogBuilder.setMessage("Выберите клетку сканворда, чтобы использовать подсказку.")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else { // Hint available and open letter is selected -- reveal it
            {
                if (!mBoard.isHighlightedBoxGuessed()) {
                    // Subtract one from the player's hints
                    MainDataManager.getInstance().addUserHints(-1);

                    Context context = getApplicationContext();
                    CharSequence text = "-1 подсказка";

                    int duration = Toast.LENGTH_SHORT;

                    if (mHintToast != null) {
                        mHintToast.cancel();
                    }

                    mHintToast = Toast.makeText(context, text, duration);
                    mHintToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    mHintToast.show();

                    updateHintsCountLabel();

                    // The use is reported to UserUpdatesManager after the local count has already
                    // dropped and the label has been updated.
                    UserUpdatesManager.getInstance().usedHint(1);

                    // At the cell-for-hint step, spending a hint moves the tutorial to its
                    // completion step.
                    hintTutorialStep();
                }

                openLetter();
            }
        }
    }

    /**
     * Shared by paid hints and video offers; the caller decides whether a hint is spent. Sound and
     * follow-up go by priority: keyword bonus, then finished miralor, then completed word, then a
     * single letter.
     */
    private void openLetter() {
        // The tutorial is told about a hint-entered letter before the board changes.
        letterEntered(true);
        // Reveal the selected letter
        int wordsCompleted = mBoard.openLetter();
        updateQuestionCountLable(wordsCompleted);

        boolean isKeywordComplete = checkKeywordComplete();

        // The board animates only when a word or the keyword has just been completed.
        render(wordsCompleted > 0 || isKeywordComplete);
        mBoardView.ensureVisible(mBoard.getHighlightLetter());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        updateQuestionTextView();

        // When the keyword completes, the finish check is skipped here; the bonus dialog's
        // callbacks run it once the dialog is closed.
        if (isKeywordComplete) {
            showKeywordBonus();
        } else if (checkScanwordFinished()) {
            SoundsManager.playSound(this, R.raw.win);
        } else if (wordsCompleted > 0) {
            SoundsManager.playSound(this, R.raw.word_correct);
        } else {
            SoundsManager.playSound(this, R.raw.hint_letter);
        }
    }

    /**
     * Shows the keyword bonus dialog for the board's keyword string. Taking or doubling grants one
     * hint and then checks for a finished puzzle. Cancelling only runs the finish check.
     */
    private void showKeywordBonus() {
        KeywordHintBonusDialog.showDialogInContext(this, new HintsBonusDialog.HintsBonusDialogDelegate() {
            @Override
            public void onTake(boolean isSale) {
                showCompl(false, isSale, false);
            }

            // Posts to the UI thread so it can show dialogs whichever thread calls it. One hint is
            // always added locally; isDouble and hasOffer only go to bonusRecieved and the
            // completion dialog. After a video, the finish check waits until that dialog is
            // cancelled.
            private void showCompl(final boolean isDouble, final boolean hasOffer, final boolean causedByAdd) {
                MiralorGameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainDataManager.getInstance().addUserHints(1);

                        UserUpdatesManager.getInstance().bonusRecieved(isDouble, hasOffer, false);

                        if (causedByAdd) {
                            KeywordHintBonusDialog.showCompleteBonusDialogInContext(MiralorGameActivity.this, isDouble, hasOffer, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    checkScanwordFinished();
                                }
                            });
                        } else {
                            checkScanwordFinished();
                        }

                        // A sync is requested after every granted bonus.
                        MainNetworkManager.getInstance().requestSyncExec();
                    }
                });
            }

            @Override
            public void onDouble() {
                // The placement tag is "ck" followed by the puzzle id. Every outcome, including a
                // skip or no ads, grants the bonus with isDouble true; hasOffer is true only when
                // the video completes.
                AdsManager.getInstance().showVideoOffer(MiralorGameActivity.this, new AdsManager.AdsEventsListener() {
                    @Override
                    public void onComplete() {
                        super.onComplete();

                        Log.v("SkanwordsAds", "onComplete listener");
                        showCompl(true, true, true);
                    }

                    @Override
                    public void onSkipped() {
                        super.onSkipped();

                        Log.v("SkanwordsAds", "videoSkipped listener");
                        showCompl(true, false, true);
                    }

                    @Override
                    public void onNoAds() {
                        showCompl(true, false, true);
                        Log.v("SkanwordsAds", "onNoAds listener");
                    }
                }, "ck" + mMiralor.getId(), true);
            }

            @Override
            public void onCancel() {
                Log.v("SkanwordsFunc", "showKeywordBonus onCancel");
                checkScanwordFinished();
            }
        }, mBoard.getKeywordString());
    }

    /**
     * Returns true only on the call where the keyword becomes guessed. The latch is seeded in
     * initPlayboard, so the bonus never fires twice, nor for a keyword solved before this opening.
     * A miralor without a keyword always returns false.
     */
    private boolean checkKeywordComplete() {
        if (mMiralor.getKeyword() == null || mKeywordGuessed) {
            return false;
        }

        mKeywordGuessed = mBoard.isKeywordGuessed();
        return mKeywordGuessed;
    }

    /**
     * A positive count shows a toast such as "+2" followed by the plural form Utils picks for that
     * number. Any nonzero count, including the -1 passed by initPlayboard, recomputes the
     * questions-left label: with 30 questions and 12 finished, it shows 18. A count of 0 changes
     * nothing.
     */
    public void updateQuestionCountLable(int wordsCompleted) {
        if (wordsCompleted > 0) {
            Context context = getApplicationContext();
            CharSequence text = "+" + wordsCompleted + " " +
                    Utils.spellVariantForNumber(wordsCompleted, "очко", "очка", "очков");

            int duration = Toast.LENGTH_SHORT;

            if (mHintToast != null) {
                mHintToast.cancel();
            }

            mHintToast = Toast.makeText(context, text, duration);
            mHintToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mHintToast.show();
        }

        if (wordsCompleted != 0) {

            int questionsLeft = mMiralor.getQuestions().size();
            questionsLeft -= mBoard.getCurrentMiralor().getFinishedQuestionsCount();

            mQuestionsLeftCountTextView.setText("" + questionsLeft);
        }
    }

    /**
     * Shows the current hints count from the user data.
     */
    public void updateHintsCountLabel() {
        mHintsCountTextView.setText("" + MainDataManager.getInstance().getUserData().getHints());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up button hides the keyboard and finishes; onPause then saves progress and
            // requests a sync.
            case android.R.id.home:
                hideKeyboard();
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Does nothing without a board. Every call here passes mBoard.isProgressChanged() as
     * setSolveTimestamp.
     */
    private void saveScanwordState(boolean setSolveTimestamp) {
        if (mBoard != null) {
            MainDataManager.getInstance().getSkanwordsDataManager().saveMiralorState(mBoard.getCurrentMiralor(), setSolveTimestamp);
        }
    }

    /**
     * The board comes first, then the keyboard: a preselected question calls delayshowKeyboard,
     * which needs keyboardView. A question index from the Intent that is in range highlights that
     * question's cell and opens the keyboard 250 ms later; -1 or an out-of-range index leaves the
     * board unselected.
     */
    private void postPuzzleLoaded() {
        initPlayboard();
        initKeyboard();

        int selectedQuestion = this.getIntent().getIntExtra(EXTRA_SELETED_QUESTION, -1);
        if (selectedQuestion >= 0 && selectedQuestion < mMiralor.getQuestions().size()) {
            Miralor.Question question = mMiralor.getQuestions().get(selectedQuestion);

            if (question != null) {
                MiralorBoard.Position pos = new MiralorBoard.Position(question.getQuestionData().getX(), question.getQuestionData().getY());
                mBoard.setHighlightLetter(pos);
                delayshowKeyboard();
            }
        }

    }

    /**
     * If the board or its view is already gone, the activity finishes. A null pos leaves the
     * highlight where it was.
     */
    public void cellClicked(MiralorBoard.Position pos) {
        if (mBoard == null || mBoardView == null) {
            finish();
            return;
        }

        // isOtherCell is true only when a different cell was tapped.
        boolean isOtherCell = pos != null && !pos.equals(mBoard.getHighlightLetter());

        // Tapping the already selected cell only brings the keyboard back
        if (pos != null && !isOtherCell && !isClickOpenKeyboard) {
            showKeyboard();
        } else {
            boolean doShowKeyboard = !isClickOpenKeyboard;
            if (doShowKeyboard) {
                showKeyboard();
            }

            if (pos != null) {
                mBoard.setHighlightLetter(pos);
            }

            mBoardView.zoomIn();
            render(false);

            // When the keyboard was just opened for the same cell, updateBoardViewPosition already
            // schedules the scroll, so none is done here.
            if (!doShowKeyboard || isOtherCell) {
                mBoardView.ensureVisible(mBoard.getHighlightLetter());
            }
        }
        // The question text is refreshed in every case.
        updateQuestionTextView();
    }

    private void initPlayboard() {
        mBoardView = (MiralorImageView) findViewById(R.id.board);
        mBoardView.setDelegate(this);

        Log.v("",  mMiralor + "  " + mMiralor.getImageDir());

        // The board is built for the current screen orientation; a new activity instance replaces
        // the static board.
        mBoard = new MiralorBoard(mMiralor, getResources().getConfiguration().orientation, getAssets());
        // Seeds the keyword latch from the loaded state before any input arrives.
        mKeywordGuessed = mBoard.isKeywordGuessed();

        // The texture size queried in onCreate is passed on so the view can respect the GL limit.
        mBoardView.setBoard(mBoard, metrics, maxTextureSizes[0]);
        registerForContextMenu(mBoardView);

        // Only single taps do anything; double and long clicks are ignored.
        mBoardView.setClickListener(new MiralorImageView.ClickListener() {
            @Override
            public void onDoubleClick(MiralorBoard.Position pos) {
            }

            @Override
            public void onLongClick(MiralorBoard.Position pos) {
            }

            @Override
            public void onClick(MiralorBoard.Position pos) {
                cellClicked(pos);
            }
        });

        playLayout.setOnChangeKeyboadListener(new PlayLayout.IChandeKeyboardViewListener() {
            @Override
            public void onChange(boolean isVisibilityKeyboard) {
                // Keyboard visibility changes are recorded only while a cell is highlighted.
                if (mBoardView == null || mBoard == null || mBoard.getHighlightLetter() == null) {
                    return;
                }

                isClickOpenKeyboard = isVisibilityKeyboard;

            }
        });

        // Compares the root view's height with the visible window frame. Each change in that
        // difference refreshes the board and brings the highlight back into view. For example, a
        // root of 1920 with a visible frame of 1200 gives 720; moving from 0 to 720 triggers a
        // refresh, and returning to 0 triggers another.
        playLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts true so that the first layout pass with a highlight scrolls to it. Each
            // height change sets it again, so the next pass scrolls once more.
            private boolean isChangedKeyboard = true;

            @Override
            public void onGlobalLayout() {
                if (mBoard == null || mBoardView == null) {
                    return;
                }
                Log.v("","onGlobalLayout");
                if (isChangedKeyboard && mBoard.getHighlightLetter() != null) {
                    isChangedKeyboard = false;
                    mBoardView.ensureVisible(mBoard.getHighlightLetter());
                }

                Rect r = new Rect();
                // r receives the part of the window that is still visible
                ViewParent keyboardParent = keyboardView.getParent();
                ((View) keyboardParent).getWindowVisibleDisplayFrame(r);

                ViewParent boardParent = mBoardView.getParent();
                View rootView = ((View) boardParent).getRootView();
                int heightDiff = rootView.getHeight() - (r.bottom - r.top);

                LOG.info("heightDifference2 =" + heightDiff);

                if (heightDiff > 0 && heightKeyboard != heightDiff) {
                    heightKeyboard = heightDiff;

                    if (mBoardView != null && mBoard != null && mBoard.getHighlightLetter() != null) {
                        mBoardView.refresh();
                        mBoardView.ensureVisible(mBoard.getHighlightLetter());
                    }

                    isChangedKeyboard = true;
                }

                if (heightDiff == 0 && heightKeyboard != heightDiff) {
                    heightKeyboard = heightDiff;

                    if (mBoardView != null && mBoard != null) {
                        mBoardView.refresh();

                        if (mBoard.getHighlightLetter() != null) {
                            mBoardView.ensureVisible(mBoard.getHighlightLetter());
                        }
                    }

                    isChangedKeyboard = true;
                }

            }
        });

        // -1 is nonzero but not positive, so the questions-left label is filled without showing a
        // points toast.
        updateQuestionCountLable(-1);

    }

    private void goToQuestionsList() {
        // Leaving for the question list at the cell-for-hint step ends the tutorial.
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED) {
            TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_COMPLETE);
        }

        Intent intent = new Intent(Intent.ACTION_EDIT, null, this, QuestionsActivity.class);
        intent.putExtra(EXTRA_SKAN_ID, mMiralorId);

        if (mMiralor != null) {
            intent.putExtra(EXTRA_MIRALOR_OBJECT, mMiralor);
        }

        isClickOpenKeyboard = false;
        // Request code 1. onActivityResult reads the chosen question from the returned data, and
        // onResume opens its cell.
        startActivityForResult(intent, 1);

        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"playscan_questions_enter");
    }


    /**
     * Initialize the virtual keyboard
     */
    private void initKeyboard() {
        updateKeyboardFromPrefs();
    }

    /**
     * Only looks up the keyboard view and starts it hidden; showKeyboard and hideKeyboard toggle
     * it from then on.
     */
    private void updateKeyboardFromPrefs() {
        keyboardView = findViewById(R.id.playKeyboard);

        // The keyboard starts hidden
        keyboardView.setVisibility(View.GONE);
    }

    /**
     * Callback to recalculate the field width
     *
     * @param hasFocus Whether the activity has focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This is a callback until the bouding box of the drawing space is
        // first complete
        recalcField();
    }

    /**
     * Does its work only on the first focus change, once the view has its size. The initialZoom
     * preference is parsed as a float: "1.5" sets a render scale of 1.5, while "abc", "0" or any
     * value within 0.01 of zero fits the board to the screen.
     */
    private void recalcField() {
        if (!hasSetInitialZoom) {
            // Set here the initial zoom prefence, so we don't scale the
            // TouchImageView until the bounding box of the drawing space is
            // calculated.
            String initialZoomLevel = prefs.getString("initialZoom", "0");
            float zoom;

            try {
                zoom = Float.parseFloat(initialZoomLevel);
            } catch (NumberFormatException e) {
                zoom = 0;
            }

            if (Math.abs(zoom) < 0.01f) {
                mBoardView.fitToScreen();
            } else {
                mBoardView.setRenderScale(zoom);
            }

            hasSetInitialZoom = true;

            // initial redraw is without animation
            render(false);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.v("", requestCode + " ---------onActivityResult---------  " + resultCode);

        // Every result goes to InAppManager first, so mini-shop purchases complete here.
        InAppManager.getInstance().onActivityResult(requestCode, resultCode, data);

        // Code 99 is the finish screen: OK just closes this screen, while next-puzzle passes the
        // code up to the caller and closes.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 99 && resultCode == GameFinishActivity.RESULT_NEXT_SCANWORD) {
            setResult(resultCode);
            finish();
        } else if (data != null && resultCode != RESULT_CANCELED) {
            mQuestionToOpen = (Miralor.Question) data.getExtras().getSerializable(EXTRA_SELETED_QUESTION);
        }
    }

    @Override
    protected void onPause() {
        Log.v("", " ------------------   onPause");
        if (mBoard != null) {

            Log.v("SkanwordsFunc", "onPause saveScanwordState " + mBoard.isProgressChanged());
            // Progress is saved on every pause, and a sync is requested only when the activity is
            // finishing.
            saveScanwordState(mBoard.isProgressChanged());
            if (isFinishing()) {
                MainNetworkManager.getInstance().requestSyncExec();
            }
        }

        // hideKeyboard clears the flag, so the value is kept and restored around the call.
        boolean isKeyPadVisible = isClickOpenKeyboard;
        hideKeyboard();

        if (mHintToast != null) {
            mHintToast.cancel();
        }

        isClickOpenKeyboard = isKeyPadVisible;

        super.onPause();

        // Cleared after super, so a video that completes from now on defers its dialog.
        mIsRunning = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v("", " ------------------   onRestart");
    }

    @Override
    protected void onResume() {
        // Set before super, so a completion callback during resume shows its dialog directly.
        mIsRunning = true;

        super.onResume();

        AdsManager.getInstance().activityResumed(this);

        isClickOpenKeyboard = false;
        // Note onResume() is automatically invoked after the activity is created

        if (mQuestionToOpen != null) {
            cellClicked(new MiralorBoard.Position(mQuestionToOpen.getQuestionData().getX(), mQuestionToOpen.getQuestionData().getY()));

            mQuestionToOpen = null;
        }

        Log.v("", " ----- onResume: mHasCompleteWatchDialog =" + mHasCompleteWatchDialog + " mIsStartingShowVideo =" + mIsStartingShowVideo);

        // Shows a dialog deferred by a video that completed while paused, then clears the flag so
        // it appears only once.
        if (mHasCompleteWatchDialog) {
            mHasCompleteWatchDialog = false;
            HintForVideoDialog.showCompleteWatchDialogInContext(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v("", " -- onStart: mHasCompleteWatchDialog = " + mHasCompleteWatchDialog + " mIsStartingShowVideo =" + mIsStartingShowVideo);

        // The tutorial overlays are synced on every start, not only the first.
        checkTutorialState();

        // isFirstStart limits this block to the first onStart of each activity instance. The first
        // time a miralor is ever opened, showAds runs and the miralor is marked opened; every
        // later opening gets an interstitial instead. Both are skipped while a rewarded video is
        // starting or its completion dialog is still pending, so these ads never stack on top of a
        // video.
        if (isFirstStart) {
            if (!mMiralor.isOpened()) {
                if (!mHasCompleteWatchDialog && !mIsStartingShowVideo) {
                    AdsManager.getInstance().showAds(new AdsManager.AdsEventsListener(), 11, this);
                }

                mMiralor.setOpened(true);
                mMiralor.setChanged(true);

                // Marks progress as changed, so the next save passes true for the opened state.
                mBoard.setProgressChanged(true);
            } else if (!mHasCompleteWatchDialog && !mIsStartingShowVideo) {
                AdsManager.getInstance().showInterstitial(this);
            }

            isFirstStart = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("", " ------------------   onStop");
    }

    @Override
    protected void onDestroy() {
        Log.v("", "onDestroy ----");

        if (mBoard != null) {
            mBoard.getCurrentMiralor();
        }

        // Clears the static board, so isGameActive returns false and any pending posted runnables
        // return early.
        mBoard = null;

        // Detaches the view from this activity and releases its board and bitmap.
        if (mBoardView != null) {
            mBoardView.setDelegate(null);
            mBoardView.setBoard(null);
            mBoardView.setImageBitmap(null);
        }

        mBoardView = null;

        // Closing the screen at the cell-for-hint step ends the tutorial.
        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED) {
            TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_COMPLETE);
        }

        // Records that a game was played, using commit so the write finishes before destruction
        // continues.
        SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putBoolean("game_played", true).commit();

        // Removes the listeners added in onCreate from the dispatcher.
        if (mTimerEventListener != null) {
            SmappsScanwords.getEventsDispatcher().removeListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
        }

        if (mUserInfoEventListener != null) {
            SmappsScanwords.getEventsDispatcher().removeListener("EVENT_USER_INFO_UPDATE", mUserInfoEventListener);
        }

        SmappsScanwords.getEventsDispatcher().removeListener("EVENT_USER_INFO_UPDATE", mUserInfoEventListener);

        if (mTutorialStateListener != null) {
            SmappsScanwords.getEventsDispatcher().removeListener("TUTORIAL_STATE_CHANGED", mTutorialStateListener);
        }

        if (loadProgressDialog != null) {
            loadProgressDialog.dismiss();
            loadProgressDialog = null;
        }

        super.onDestroy();
    }


    /**
     * Render the scanword
     *
     * @param animate true if we should animate, false if not
     */
    private void render(boolean animate) {
        Log.v("","render  Play crossword activity");
        mBoardView.render(animate);
        mBoardView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // The first Back press closes the game keyboard; the second leaves the screen.
        if (keyboardView.getVisibility() != View.GONE) {
            hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Any pan of the board hides the keyboard.
     */
    @Override
    public void scrollStarted() {
        hideKeyboard();
    }

    /**
     * Any zoom of the board hides the keyboard.
     */
    @Override
    public void scaleStarted() {
        hideKeyboard();
    }


    /**
     * The flag is cleared on every call; the view change and repositioning happen only if the
     * keyboard was showing.
     */
    private void hideKeyboard() {
        LOG.info("Keyboard hide");
        isClickOpenKeyboard = false;

        if (keyboardView.getVisibility() != View.GONE) {
            keyboardView.setVisibility(View.GONE);

            updateBoardViewPosition();

            Log.v("SkanwordsGame", "hidekeyboard");
        }


    }

    /**
     * The first keyboard opening at the puzzle-opened step moves the tutorial to word-selected.
     */
    private void showKeyboard() {

        Log.v("SkanwordsFunc", "Keyboard show");

        isClickOpenKeyboard = true;

        if (TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_MIRALOR_OPENED) {
            TutorialManager.getInstance().setTutorialStep(TutorialManager.TutorialStep.TUTORIAL_WORD_SELECTED);
        }

        if (keyboardView.getVisibility() != View.VISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);

            updateBoardViewPosition();

            Log.v("SkanwordsGame", "showkeyboard");
        }


    }

    /**
     * Posted 1 ms later on the main looper, so it runs after the current visibility change has
     * returned. It checks for the board again because onDestroy may have run in between.
     */
    private void updateBoardViewPosition() {
        Handler h = new Handler(Looper.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBoardView == null || mBoard == null) {
                    return;
                }

                mBoardView.ensureVisible(mBoard.getHighlightLetter());
            }
        }, 1);
    }

    /**
     * Opens the keyboard and scrolls to the highlight 250 ms later, once, if the board still
     * exists.
     */
    private void delayshowKeyboard() {

        Handler h = new Handler(Looper.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBoardView == null || mBoard == null) {
                    return;
                }

                showKeyboard();

                mBoardView.ensureVisible(mBoard.getHighlightLetter());
            }
        }, 250);

    }


    /**
     * Show the text of the highlighted question, or a placeholder for picture questions
     */
    private void updateQuestionTextView() {
        // Does nothing without a highlighted question. Picture questions show a fixed placeholder,
        // and text questions show their original text.
        if (mBoard == null || mBoard.getHightlightQuestion() == null) {
            return;
        }

        Log.v("SkanwordsGame", "updateQuestionTextView " + mBoard.getHightlightQuestion().getQuestionData().getQuestionValue().getOriginal());

        String questionString = "Картинка";

        if (mBoard.getHightlightQuestion().getQuestionData().getQuestionValue().isTextQuestion()) {
            questionString = mBoard.getHightlightQuestion().getQuestionData().getQuestionValue().getOriginal();
        }

        AutofitTextView textView = (AutofitTextView) findViewById(R.id.questionText);
        textView.setText(questionString);
    }

    /**
     * Does nothing when no question is highlighted or there is no previous one; otherwise it
     * selects that question's cell through cellClicked.
     */
    public void questionPreviousButtonClicked(View v) {
        if (mBoard.getHightlightQuestion() == null)
            return;

        Miralor.Question question = mMiralor.getPreviousToQuestion(mBoard.getHightlightQuestion());

        if (question == null) {
            return;
        }

        cellClicked(new MiralorBoard.Position(question.getQuestionData().getX(), question.getQuestionData().getY()));
    }

    /**
     * Does nothing when no question is highlighted or there is no next one; otherwise it selects
     * that question's cell through cellClicked.
     */
    public void questionNextButtonClicked(View v) {
        if (mBoard.getHightlightQuestion() == null)
            return;

        Miralor.Question question = mMiralor.getNextToQuestion(mBoard.getHightlightQuestion());

        if (question == null) {
            return;
        }

        cellClicked(new MiralorBoard.Position(question.getQuestionData().getX(), question.getQuestionData().getY()));
    }

    /**
     * Callback to handle keyboard button presses
     *
     * @param v View that called this method (a Button)
     */

    public void keyboardHideButtonClicked(View v) {
        hideKeyboard();
    }

    /**
     * Callback to handle keyboard button presses
     *
     * @param v View that called this method (a Button)
     */

    public void keyboardDeleteButtonClicked(View v) {
        enterLetter(null);
    }

    /**
     * Callback to handle keyboard button presses
     *
     * @param v View that called this method (a Button)
     */

    public void keyboardButtonClicked(View v) {
        Button button = (Button) v;

        String letter = button.getText().toString();
        enterLetter(letter.toUpperCase());
    }

    /**
     * A space is entered the same way as a letter.
     */
    public void keyboardSpaceButtonClicked(View v) {
        enterLetter(" ");
    }


    /**
     * Typed letters, spaces and deletes all end up here, with false as the second argument to
     * inputLetter. The follow-up runs in the same order as openLetter: points and counters,
     * keyword check, render, scroll, question text, then a bonus, a finish check or a sound.
     */
    private void enterLetter(String letter) {
        letterEntered(false);

        int wordsCompleted = mBoard.inputLetter(letter, false);
        updateQuestionCountLable(wordsCompleted);

        boolean isKeywordComplete = checkKeywordComplete();

        render(wordsCompleted > 0 || isKeywordComplete);

        // Unlike openLetter, the scroll is skipped when nothing is highlighted after the input.
        if (mBoard.getHighlightLetter() != null) {
            mBoardView.ensureVisible(mBoard.getHighlightLetter());
        }

        updateQuestionTextView();

        if (isKeywordComplete) {
            showKeywordBonus();
        } else if (checkScanwordFinished()) {
            SoundsManager.playSound(this, R.raw.win);
        } else if (wordsCompleted > 0) {
            SoundsManager.playSound(this, R.raw.word_correct);
        } else {
            SoundsManager.playSound(this, R.raw.hint_letter);
        }
    }

}
