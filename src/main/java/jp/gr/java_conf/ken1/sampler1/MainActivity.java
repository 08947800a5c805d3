/*
 * Runs a grid of sample pads: each button plays a short sample through one shared SoundPool or,
 * for pads set to long sound, through one of a few MediaPlayer channels. Per-pad state lives in
 * parallel arrays indexed by pad number, which is the button's view id minus ID_BTN0IDX; these
 * arrays are sized to BTN_CNT and rebuilt on every onResume by loadFromPref, initComponents,
 * loadPlaybackMode and sndInit, in that order. onPause saves pad files, modes and styles to
 * preferences and releases both players, so preferences are what survives between resumes. Pad
 * changes arrive from the context menu, the pad settings dialog, file and media pickers, the
 * recording activity and the image picker, while nested dialog fragments handle confirmation,
 * help, news, list choice and folder browsing.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnTouchListener, PadSettingsListener{

    /**
     * Request code for the storage permission asked before the file browser opens;
     * onRequestPermissionsResult treats both permission codes alike and only logs the outcome.
     */
    private static final int                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the storage permission asked before the media list opens.
     */
    private static final int                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_FOR_OPEN_MEDIA = 2;
    /**
     * Preference key holding the version code of the last launch, compared in onCreate to decide
     * whether to show the what's new dialog.
     */
    static final String                     PREF_KEY_LAST_LAUNCHED_VERSION = "lastver";
    /**
     * Request codes for startActivityForResult; onActivityResult matches only their low 8 bits,
     * which lets the image request carry a pad index in the higher bits.
     */
    static final int                        RC_RECORDING_ACTIVITY = 1;
    static final int                        RC_RECORDING_ACTIVITY_VIA_FRAGMENT = 2;
    static final int                        RC_OPEN_IMAGE_FILE = 3;
    /**
     * Item ids of the pad context menu, added in onCreateContextMenu and switched on in
     * onContextItemSelected; the pad itself is not encoded here but kept in
     * contextMenuSelectedButtonId.
     */
    static final int                        MNU_ITEM_ID_LOAD = 0;
    static final int                        MNU_ITEM_ID_RECORD = 1;
    static final int                        MNU_ITEM_ID_RESTORE = 2;
    static final int                        MNU_ITEM_ID_LONG_SOUND = 3;
    static final int                        MNU_ITEM_ID_LOAD_MEDIA = 5;
    static final int                        MNU_ITEM_ID_LOOP_MODE_ONESHOT = 6;
    static final int                        MNU_ITEM_ID_LOOP_MODE_HOLD = 7;
    static final int                        MNU_ITEM_ID_LOOP_MODE_TOGGLE = 8;
    /**
     * Base view id of the pads: pad index 0 gets id 1000, pad 5 gets 1005, and every touch or menu
     * handler subtracts this to get back the array index.
     */
    static int                              ID_BTN0IDX =  1000;
    /**
     * Lengths in milliseconds of the eight preset sounds, used as the blink time of a one-shot
     * press; sndInit and presetDuration copy them into soundDurations.
     */
    static final int                        SoundDuration_default0 = 113;
    static final int                        SoundDuration_default1 = 110;
    static final int                        SoundDuration_default2 = 264;
    static final int                        SoundDuration_default3 = 298;
    static final int                        SoundDuration_default4 = 97;
    static final int                        SoundDuration_default5 = 285;
    static final int                        SoundDuration_default6 = 171;
    static final int                        SoundDuration_default7 = 1555;

    /**
     * Results of loadMediaPlayerSource; anything but OK is shown to the user as a numeric error
     * code by onTouch.
     */
    static final int                        LoadMPSourceResult_OK = 0;
    static final int                        LoadMPSourceResult_InvalidChNo = -1;
    static final int                        LoadMPSourceResult_FileNotFound = -2;
    static final int                        LoadMPSourceResult_IllegalArgument_Exception = -3;
    static final int                        LoadMPSourceResult_IllegalState_Exception = -4;
    static final int                        LoadMPSourceResult_IO_Exception = -5;
    static final int                        LoadMPSourceResult_IllegalState_Exception_On_Prepare = -6;
    static final int                        LoadMPSourceResult_IO_Exception_On_Prepare = -7;

    /**
     * Number of MediaPlayer channels, read from the MPChannels setting in initMediaPlayer and kept
     * at least 1 there.
     */
    private int                             MPChannelCount = 1;
    /**
     * Set to BTN_CNT at the end of sndInit; onDestroy uses it as the number of sample entries to
     * stop and unload.
     */
    private int                             countOfSounds = 0;
    /**
     * An empty string marks a pad that plays its preset sound; isPresetSound relies on this.
     */
    private String[]                        filenames;              // サウンドファイル名
    private SoundPool sp;
    /**
     * A value of 0 means the pad has no stream running, which is what the toggle branch of onTouch
     * and panic test for.
     */
    private int[]                           Streams;                // 現在のストリームID
    /**
     * Raw resource ids of the preset sounds, not SoundPool sample ids; those are kept in SEs.
     */
    private int[]                           sndIDs;                 // サウンドID
    /**
     * Blink time in milliseconds of a one-shot press; 0 means the pad does not blink at all.
     */
    private int[]                           soundDurations;
    public int[]                            SEPlaybackMode;  // 0 = SoundPool, 1 = long sound (MediaPlayer)
    public int[]                            SEPlaybackStyle; // 0 = normal, 1 = loop hold, 2 = loop toggle
    /**
     * MediaPlayer channel each pad plays on, assigned in initMediaPlayer as pad index modulo
     * MPChannelCount.
     */
    public int[]                            SEPlaybackChannel;
    /**
     * Per-pad left and right volumes in the 0.0 to 1.0 range that SoundPool.play and
     * MediaPlayer.setVolume take, defaulting to 1.0 in loadPlaybackMode.
     */
    public float[]                          leftSoundVolume;
    public float[]                          rightSoundVolume;
    /**
     * Folder the file browser last used or should start in, updated by dialogResultListener and
     * callFileOpenDialog.
     */
    public String                           currentPath = "";
    /**
     * One player per channel; an entry can be null after releaseMediaPlayer or a failed load, so
     * every use checks it first.
     */
    private MediaPlayer[]                   mp;
    /**
     * Becomes true for a pad only when the SoundPool load-complete listener reports its sample id
     * as loaded; onTouch refuses to play a SoundPool pad until then.
     */
    public boolean[]                        SEReadyFlags;
    /**
     * SoundPool sample ids returned by load, one per pad, matched against sampleId in the
     * load-complete listener.
     */
    public int[]                            SEs;
    public boolean                          MPReadyFlag;
    /**
     * For each channel, the pad currently sounding on it, or -1 when the channel is silent; toggle
     * and hold logic use it to decide which pad owns the channel.
     */
    private int[]                           MPPlayingPad;
    private Button[]                        buttons;
    /**
     * When true every touch down first calls panic, so only one pad sounds at a time.
     */
    private boolean                         SoloMode;
    private String[]                        labels;
    /**
     * Whether long-pressing a pad opens its context menu; read from settings in loadFromPref and
     * written back in saveToPref.
     */
    boolean                                 useContextMenuForPadSetup = true;
    /**
     * Theme index applied in onCreate; onResume compares it with the stored value to detect a
     * theme change made in settings.
     */
    private int                             iTheme = 0;
    private int                             BTN_COL = 2;
    private int                             BTN_ROW = 4;
    /**
     * Recomputed in loadFromPref from the stored column and row counts; every per-pad array is
     * sized from it.
     */
    private int                             BTN_CNT = BTN_COL * BTN_ROW;
    private int                             iLabelOfPad = 0; // ボタンに表示するラベル
    private float                           fLabelSize = 0; // 設定したラベルのフォントサイズ：デフォルトは0で、0の場合は指定しない

    /**
     * Read from settings in loadFromPref; when false setButtonAppearance does nothing at all,
     * neither starting nor clearing animations.
     */
    private boolean                         enablePadAnimation;
    private int                             animationSpeed;
    /**
     * While true, pad touches open the pad settings dialog instead of playing sound; entered from
     * the options menu and left by the done item or the back key.
     */
    boolean                                 setupMode = false;
    private int iBtnIdForPermissionResult;              //Androidパーミッションにて使用
    /**
     * Pad whose context menu was opened last, set in onCreateContextMenu and read in
     * onContextItemSelected, because a menu item's id only says which action was picked.
     */
    int                                     contextMenuSelectedButtonId = -1;




    /**
     * The theme is chosen before super.onCreate so that the views created afterwards use it; theme
     * 0 selects the light style and any other value the dark one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inform("onCreate");

        // apply Settings : 表示設定 (SharedPreferenceから)
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        iTheme = prefs.getInt("Theme", 0);

        if (prefs.getInt("Theme", 0) == 0) {
            setTheme(R.style.AppTheme);
        }else{
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the music stream the pads play on, even when
        // nothing is sounding.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Pads whose sound load never finished last time go back to their presets before
        // onResume loads them.
        checkErrorInLoadingSounds();

        //前回起動したバージョンが古い場合のみ呼ばれる
        if (prefs.getInt(PREF_KEY_LAST_LAUNCHED_VERSION, 0) < BuildConfig.VERSION_CODE) {
            // Shown once per version code: after the dialog the current version is stored, so the
            // comparison fails on every later launch of the same build.
            callWhatsNewDialog();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_KEY_LAST_LAUNCHED_VERSION, BuildConfig.VERSION_CODE);
            editor.apply();
        }
    }

    /**
     * 新機能ダイアログを表示
     */
    void callWhatsNewDialog() {
        WhatsNewDialogFragment whatsNewDialog = new WhatsNewDialogFragment();
        whatsNewDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Silences everything: MediaPlayers are released and left null, which loadMediaPlayerSource
     * handles by creating new ones, every running SoundPool stream is stopped and cleared to 0,
     * and all pad animations are cleared.
     */
    void panic(){
        releaseMediaPlayer();
        Arrays.fill(MPPlayingPad, -1);
        // Only nonzero streams are stopped because 0 is the marker for a pad with nothing playing.
        for (int i=0; i<Streams.length; i++) {
            if (Streams[i] != 0) {
                sp.stop(Streams[i]);
                Streams[i] = 0;
            }
        }

        //全ボタンのアニメーションを停止
        for (int i=0; i<buttons.length; i++){
            setButtonAppearance(i, false);
        }
    }

    /**
     * Pad settings are saved before the players are released, and onResume rebuilds both players
     * through sndInit, so sound objects never outlive a pause.
     */
    @Override
    public void onPause(){
        super.onPause();

        saveToPref();

        sp.release();
        releaseMediaPlayer();
    }

    /**
     * Activityを再起動する
     * 表示に関する設定が変更された場合など
     */
    void reloadActivity(){
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * ボタンのアニメーションを実行するかをボタンごとに切り替える
     * @param idx                       ボタンIndex
     * @param playing                   trueであればPlayingアニメーションを実行
     *                                  falseであれば停止
     */
    void setButtonAppearance(final int idx, final boolean playing){

        if (!enablePadAnimation) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bounds check keeps a stale index from reaching buttons after the grid has
                // been rebuilt with fewer pads.
                if (idx < buttons.length) {
                    if (playing) {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.playing);
                        // The playing animation runs for animationSpeed milliseconds per cycle,
                        // taken from the PadAnimDuration setting with 500 as default.
                        anim.setDuration(animationSpeed);
                        buttons[idx].startAnimation(anim);
                    } else {
                        buttons[idx].clearAnimation();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        inform("onResume");
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A theme changed in settings while this activity was away restarts it through
        // reloadActivity; the rest of onResume still runs on the instance being finished.
        if (iTheme != prefs.getInt("Theme", 0)){
            reloadActivity();
        }

        super.onResume();

        loadFromPref();
        inform("loadFromPref finished.");

        initComponents();            // init screen

        enableButtonContextMenu(useContextMenuForPadSetup);

        inform("componentsInit finished.");

        loadPlaybackMode();

        inform("playbackMode has set.");

        sndInit();

        inform("sndInit finished.");

    }

    @Override
    public void onDestroy(){
        for(int i=0; i<countOfSounds; i++){
            sp.stop(SEs[i]);
            sp.unload(SEs[i]);
        }

        sp.release();

        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();
        inform("check if cache files exists(WIP)");
        checkAndStoreRecordedSoundFile();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Reads display and behaviour settings from the settings preferences; every later step of
     * onResume depends on BTN_CNT computed here.
     */
    private void loadFromPref(){
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        SoloMode = settings.getBoolean("Solo", false);

        iLabelOfPad = settings.getInt("LoP", 0);            // LabelOfPad
        BTN_COL = settings.getInt("NoC", 2);
        BTN_ROW = settings.getInt("NoR", 4);
        BTN_CNT = BTN_COL * BTN_ROW;
        // The label size is stored as an int but kept as a float; 0 means the button keeps its
        // default text size.
        fLabelSize = settings.getInt("SzL", 0);

        labels = new String[BTN_CNT];
        // Label keys are 1-based while the array is 0-based: labels[0] reads sLoP1 and labels[7]
        // reads sLoP8; a missing key gives an empty label.
        for(int i=1; i<=labels.length;i++){
            labels[i - 1] = settings.getString("sLoP" + i, "");
        }

        useContextMenuForPadSetup = settings.getBoolean("UseContextMenuForPadSettings", true);

        enablePadAnimation = settings.getBoolean("PadAnim", true);
        animationSpeed = settings.getInt("PadAnimDuration", 500);
    }

    /**
     * Writes each pad's file name, playback mode and style to the Sounds preferences, plus the
     * context menu switch to settings; volumes are saved separately in onPadSettingsFinished.
     */
    private void saveToPref(){
        //設定ファイルに書き込む
        SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
        SharedPreferences.Editor editor = sounds.edit();

        // filenames is created in sndInit with BTN_CNT entries, so this loop depends on sndInit
        // having run since the last change of BTN_CNT.
        for(int i=0; i<BTN_CNT; i++){
            editor.putString("SE" + i, filenames[i]);
        }

        for(int i=0; i<SEPlaybackMode.length; i++){
            editor.putInt("SEPM" + i, SEPlaybackMode[i]);
        }

        for(int i=0; i<SEPlaybackStyle.length; i++){
            editor.putInt("SEPS" + i, SEPlaybackStyle[i]);
        }

        editor.apply();


        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        editor = settings.edit();
        editor.putBoolean("UseContextMenuForPadSettings", useContextMenuForPadSetup);
        editor.apply();


    }

    /**
     * パッドの数などを反映させて再作成を行う
     */
    private void initComponents(){
        //設定ファイルを読み込み
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        //レイアウトを作る
        LinearLayout ll = new LinearLayout(this);
        // The root is a vertical column that gets one horizontal row per BTN_ROW, each row holding
        // BTN_COL buttons.
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp_fwh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 on a single shared LayoutParams makes every row and every button in a row take
        // an equal share of the space.
        lp_fwh.weight = 1;


        //以下、設定に従いレイアウトを作り、メインレイアウトをセットして終了
        buttons = new Button[BTN_CNT];

        // counter advances in step with the pad index y * BTN_COL + i, so it names the same pad
        // when looking up its image.
        int counter = 0;
        for(int y=0; y < BTN_ROW; y++){
            LinearLayout rowLL = new LinearLayout(this);
            rowLL.setOrientation(LinearLayout.HORIZONTAL);
            rowLL.setGravity(Gravity.CENTER);
            for (int i = 0; i < BTN_COL; i++) {
                // Pads are numbered row by row: with 2 columns, row 1 column 0 is index 2, gets
                // view id 1002 and shows label 3 in numbered mode.
                buttons[(y * BTN_COL) + i] = new Button(this);

                buttons[(y * BTN_COL) + i].setId(ID_BTN0IDX + (y * BTN_COL) + i);

                // Label mode 0 shows 1-based pad numbers, mode 2 shows the custom labels, and any
                // other mode leaves the buttons blank.
                if (iLabelOfPad == 0){
                    buttons[(y * BTN_COL) + i].setText("" + ((y * BTN_COL) + i + 1));
                }else if(iLabelOfPad == 2){
                    // Custom labels exist only for BTN_CNT pads as read in loadFromPref, so any
                    // pad without one shows N/A.
                    if ((y * BTN_COL) + i < labels.length){
                        buttons[(y * BTN_COL) + i].setText(labels[((y * BTN_COL) + i)]);
                    }else{
                        buttons[(y * BTN_COL) + i].setText("N/A");
                    }
                }else{
                    buttons[(y * BTN_COL) + i].setText("");
                }
                if (fLabelSize != 0){
                    buttons[(y * BTN_COL) + i].setTextSize(fLabelSize);
                }
                buttons[(y * BTN_COL) + i].setOnTouchListener(this);
                // The view's own click sound is switched off so only the pad's sample is heard.
                buttons[(y * BTN_COL) + i].setSoundEffectsEnabled(false);

                // Must come after the button is created because the image is set as that button's
                // background.
                tryToLoadImageFileForPad(counter++);

                rowLL.addView(buttons[(y * BTN_COL) + i], lp_fwh);          //ll has Row

                buttons[(y * BTN_COL) + i].setAllCaps(false);

                // Text colour keys are 1-based like the labels, for example CoL3R, CoL3G and CoL3B
                // for pad index 2; missing components default to 0, giving black text.
                int R = settings.getInt("CoL" + ((y * BTN_COL) + i + 1) + "R", 0);
                int G = settings.getInt("CoL" + ((y * BTN_COL) + i + 1) + "G", 0);
                int B = settings.getInt("CoL" + ((y * BTN_COL) + i + 1) + "B", 0);
                buttons[(y * BTN_COL) + i].setTextColor(Color.rgb(R,G,B));
            }

            ll.addView(rowLL, lp_fwh);//MainLLにrowLL追加
        }

        // Replacing the content view discards the previous buttons, so anything registered on
        // them, such as context menus, has to be registered again afterwards.
        setContentView(ll);
    }

    /**
     * Looks in internal storage for a file whose name starts with image followed by the pad index
     * in three digits, so pad 4 looks for image004 with any extension, and uses the first regular
     * file found as the button background.
     */
    private void tryToLoadImageFileForPad(int iIndexOfTargetPad){
        //prepare scanning
        File internalFileStorage = new File(getFilesDir() + "/");

        //scan
        File[] directryContents = internalFileStorage.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("image" + String.format(Locale.ENGLISH,"%03d", iIndexOfTargetPad));             //名前が"image"+Indexではじまるファイル
            }
        });
        // listFiles returns null when the folder cannot be listed; the pad then simply keeps its
        // default background.
        if (directryContents == null){
            return;
        }

        //みつけたものをPadに登録
        for (File child : directryContents) {
            if (child.isFile()) {

                Drawable d = Drawable.createFromPath(child.getAbsolutePath());
                buttons[iIndexOfTargetPad].setBackground(d);

                break;
            }
        }

    }

    /**
     * Registering a button makes a long press on it open onCreateContextMenu; unregistering stops
     * that, letting the options menu switch turn the feature on and off.
     */
    private void enableButtonContextMenu(boolean b){
        if(b){
            for (Button button : buttons) {
                registerForContextMenu(button);
            }
        }else{
            for (Button button : buttons) {
                unregisterForContextMenu(button);
            }
        }
    }

    /**
     * In setup mode the pad index is worked out as in onTouch, and a touch down opens that pad's
     * settings dialog.
     */
    private boolean onTouchSetupMode(@NonNull View v, @NonNull MotionEvent event){
        int iBtnIdx = v.getId() - ID_BTN0IDX;

        if (iBtnIdx >= 0 && iBtnIdx <= BTN_CNT) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                //パッドセットアップ
                openPadSettingFragment(iBtnIdx);
            }
        }

        // Returning false leaves the event unconsumed so the button still handles it normally.
        return false;
    }

    /**
     * Passes the pad's current file, mode, style, channel and volumes to the settings dialog, and
     * sets this activity as listener so onPadSettingsFinished receives the result.
     */
    private void openPadSettingFragment(final int iBtnIdx){
        PadSettingsFragment padSettingFragment = PadSettingsFragment.newInstance(
                iBtnIdx,
                filenames[iBtnIdx],
                SEPlaybackMode[iBtnIdx],
                SEPlaybackStyle[iBtnIdx],
                SEPlaybackChannel[iBtnIdx],
                leftSoundVolume[iBtnIdx],
                rightSoundVolume[iBtnIdx]
        );
        padSettingFragment.setListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        padSettingFragment.show(transaction, "dialog");
    }

    /**
     * 画面タッチ時の処理
     *
     * @param v
     * @param event
     * @return
     */
    @Override
    public boolean onTouch(@NonNull View v, @NonNull MotionEvent event){

        //設定モードへ入った際には、2度以上タッチしても設定モードへ入り直すわけでもないので、特にフラグは用意しない
        if (setupMode){
            // In setup mode no sound is played at all; every touch goes to the pad settings path.
            return onTouchSetupMode(v, event);
        }



        // The pad index comes from the view id, for example id 1003 gives pad 3.
        int btnIdx = v.getId() - ID_BTN0IDX;

        if(btnIdx >= 0 && btnIdx <= BTN_CNT) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Solo mode silences every other pad before this one starts.
                if(SoloMode){
                    panic();
                }

                // Only pads with their own file and long-sound mode go through MediaPlayer; a
                // preset pad always plays through SoundPool whatever its stored mode.
                if (!isPresetSound(btnIdx) && SEPlaybackMode[btnIdx] != MyUtils.PLAYBACK_MODE_SOUND_POOL) {
                    // Several pads can share a channel: with 3 channels pads 1, 4 and 7 all use
                    // channel 1, and starting one of them stops whichever is sounding there.
                    int ch = SEPlaybackChannel[btnIdx];
                    boolean mustPlay = true;

                    //同じchのlong soundが演奏中であれば一旦停止して処理を終えるか実行するか判断
                    if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE) {  //if toggle
                        // For toggle style a playing channel is stopped in every case; mustPlay
                        // stays true only if another pad owned the channel, so a second tap on the
                        // same pad just stops it while a tap on a different pad switches over.
                        if (mp[ch] != null && mp[ch].isPlaying()) {   //mpが準備済みでありかつ演奏中の場合
                            //ほかのボタンで演奏中であれば再生し、同じボタンであればトグル動作で停止する
                            mustPlay = MPPlayingPad[ch] != btnIdx;
                            mp[ch].pause();
                            setButtonAppearance(MPPlayingPad[ch], false);
                            MPPlayingPad[ch] = -1;
                        }
                    } else {
                        // For one-shot and hold styles whatever is on the channel is paused so the
                        // new press starts cleanly.
                        if (mp[ch] != null) {
                            mp[ch].pause();                 //演奏中の音源を黙らせた後で、ファイルが見つからないかエラーが発生する場合があることに注意
                        }
                        if (MPPlayingPad[ch] >= 0) {
                            setButtonAppearance(MPPlayingPad[ch], false);
                        }
                        MPPlayingPad[ch] = -1;
                    }

                    //止めた後必要であれば以下の処理で音を再生する
                    if (mustPlay) {
                        //ファイルが未設定の場合はモードを初期値に戻す
                        String filename = filenames[btnIdx];
                        if ("".equals(filename)) {
                            SEPlaybackMode[btnIdx] = MyUtils.PLAYBACK_MODE_SOUND_POOL;
                        } else {
                            // loadMediaPlayerSource releases the channel's player and builds a
                            // new, prepared one for this file, so every press starts the sound
                            // from the beginning.
                            int iErrorCode = loadMediaPlayerSource(new File(filename), ch);          //MediaPlayerの参照先を変更
                            if (iErrorCode == LoadMPSourceResult_OK) {
                                // Hold and toggle styles loop until stopped; only trigger style
                                // plays once and ends through the completion listener.
                                mp[ch].setLooping(SEPlaybackStyle[btnIdx] != MyUtils.PLAYBACK_STYLE_TRIGGER);
                                // The listener has to be attached again because the player on this
                                // channel was just replaced.
                                setMPCompletionListener(ch);
                                mp[ch].start();
                                mp[ch].setVolume(leftSoundVolume[btnIdx], rightSoundVolume[btnIdx]);
                                // Recording the owner lets a later toggle tap, a hold release or
                                // the completion listener know which pad this channel belongs to.
                                MPPlayingPad[ch] = btnIdx;
                            } else {
                                showToast("Failed to playback.\nError Code: " + iErrorCode);
                                // On failure the channel is already silent and MPPlayingPad is -1,
                                // and returning here means the pad does not start blinking.
                                return false;               //ここでButtonのアニメーションを行わないことを意図
                            }
                        }

                        setButtonAppearance(btnIdx, true);
                    }
                } else {                  //以下はSoundPoolで再生する場合
                    // A SoundPool pad plays only once its sample has finished loading; otherwise
                    // the user gets a not-ready toast.
                    if (SEReadyFlags[btnIdx]) {

                        if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE) { // if toggle
                            // Toggle style uses the stored stream id as its on/off state: nonzero
                            // means looping, so this press stops it and clears the id.
                            if (Streams[btnIdx] != 0) {
                                sp.stop(Streams[btnIdx]);
                                Streams[btnIdx] = 0;
                                setButtonAppearance(btnIdx, false);
                            } else {
                                // A loop count of -1 makes SoundPool repeat the sample until it is
                                // stopped; priority 0 and rate 1 play it at normal speed.
                                Streams[btnIdx] = sp.play(SEs[btnIdx], leftSoundVolume[btnIdx], rightSoundVolume[btnIdx], 0, -1, 1);

                                setButtonAppearance(btnIdx, true);
                            }

                        } else if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_HOLD) { // if loop-hold
                            // Hold style restarts the pad's loop on each press; the ACTION_UP
                            // branch below stops it when the finger lifts.
                            sp.stop(Streams[btnIdx]);
                            Streams[btnIdx] = sp.play(SEs[btnIdx], leftSoundVolume[btnIdx], rightSoundVolume[btnIdx], 0, -1, 1);

                            setButtonAppearance(btnIdx, true);

                        } else {                    // if normal

                            // Stopping the pad's previous stream first means a quick repeat press
                            // restarts the sample instead of layering a second copy on it.
                            sp.stop(Streams[btnIdx]);
                            Streams[btnIdx] = sp.play(SEs[btnIdx], leftSoundVolume[btnIdx], rightSoundVolume[btnIdx], 0, 0, 1);

                            // The pad blinks for as long as the sample lasts, for example 113 ms
                            // for preset pad 1; a length of 0 means no blink.
                            if (soundDurations[btnIdx] > 0) {
                                //再生時間の間はアニメーションを行う。
                                setButtonAppearance(btnIdx, true);

                                //再生時間の経過後にアニメーションを停止する
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        setButtonAppearance(btnIdx, false);
                                    }
                                }, soundDurations[btnIdx]);
                            }
                        }
                    } else {
                        showToast(getResources().getString(R.string.toast_sound_not_ready));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                /*
                  画面から指を離したときに点灯アニメーションを中断するのは、
                  ボタンがLoopHoldモードである場合のみ。
                 */
                if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_HOLD){
                    // For SoundPool pads the looping stream is stopped only if the sample was
                    // loaded; otherwise no stream was ever started.
                    if (isPresetSound(btnIdx) || SEPlaybackMode[btnIdx] == MyUtils.PLAYBACK_MODE_SOUND_POOL){
                        //ループ再生の音を止めて消灯する。
                        if (SEReadyFlags[btnIdx]){
                            sp.stop(Streams[btnIdx]);
                        }
                        setButtonAppearance(btnIdx, false);
                    }else{ //長音の場合も一律でアニメーションを終了させる。
                        int ch = SEPlaybackChannel[btnIdx];
                        // The owner check keeps a release from stopping a sound that another pad
                        // has since started on the same channel.
                        if (mp[ch] != null && mp[ch].isPlaying() && MPPlayingPad[ch] == btnIdx){
                            mp[ch].pause();
                            MPPlayingPad[ch] = -1;
                        }
                        setButtonAppearance(btnIdx, false);

                    }
                }
            }
        }else{
            inform("onTouch: invalid btn idx!");
        }
        // Returning false leaves the event unconsumed, so the button's own handling, such as the
        // long press that opens the context menu, still runs.
        return false;
    }

    /**
     * 以前のバージョンによるキャッシュディレクトリ内に録音ファイルが存在した場合、内部領域にコピーする。
     * ●処理方針
     * 全ボタン分チェックして、キャッシュディレクトリ上のもののみを内部領域に合わせて修正
     * コピー後、キャッシュディレクトリ上のファイルを削除
     *
     */
    private void checkAndStoreRecordedSoundFile(){
        // One-time move of recordings kept in the cache folder to internal storage, guarded by the
        // 2007checked flag so it runs once per install.
        SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
        boolean checked = sounds.getBoolean("2007checked", false);
        if (checked){
            inform("Old data is already checked.");
            return;
        }

        SharedPreferences.Editor editor = sounds.edit();
        // A fixed 16 pad keys, SE0 to SE15, are examined regardless of the current grid size.
        for (int i=0; i < 16; i++){
            final String key = "SE" + i;
            String val = sounds.getString(key, "");
            if (val.startsWith(getCacheDir().toString())){      //臨時ディレクトリにある場合のみチェック対象とする。
                // The cache folder prefix is replaced by the files folder, so cacheDir/rec3.wav
                // becomes filesDir/rec3.wav.
                String newPath = val.replaceFirst(getCacheDir().toString(), getFilesDir().toString());
                inform("Cached file has found: " + val);
                inform("copy to: " + newPath);

                //ファイルが存在しなければデフォルトに戻すしかない
                File cacheFile = new File(val);
                // A missing cached file cannot be moved, so the pad falls back to its preset by
                // storing an empty name.
                if (!cacheFile.exists()){
                    inform("File not exists.");
                    editor.putString(key, "");
                    continue;
                }

                File newFile = new File(newPath);
                if (newFile.exists()){
                    inform("File already exists. However try copy.");
                }

                //ファイルをコピーし、成功したら保存
                try {
                    // The copy goes ahead even when the target exists, overwriting it; the pad key
                    // is repointed and the cached file deleted only after a successful copy.
                    MyUtils.copy(cacheFile, newFile);
                    inform("1 file copied.");
                    editor.putString(key, newPath);
                    cacheFile.delete();
                } catch (IOException e) {
                    // A failed copy also resets the pad to its preset.
                    editor.putString(key, "");
                }
            }
        }

        // The flag is set even if some pads were reset, so the migration never runs a second time.
        editor.putBoolean("2007checked", true);
        editor.apply();
    }

    /**
     * Builds a pad's long-press menu: a header naming the pad and its file, load, media, record
     * and restore items, a long-sound check item for pads with their own file, and an exclusive
     * group of playback style items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info){

        // Only plain Button views are handled, so long presses on other views get no menu.
        if (view.getClass() == Button.class){

            int btnIdx = view.getId() - ID_BTN0IDX;

            if (btnIdx >= 0 && btnIdx <= BTN_CNT){
                // Stored because onContextItemSelected only learns which action was picked, not
                // which pad the menu belonged to.
                contextMenuSelectedButtonId = btnIdx;

                String title = getResources().getString(R.string.pad) + (btnIdx + 1);//"Pad"を取得して利用、"パッド"(日)

                // The header adds the file's last path segment, for example kick.wav for
                // /sdcard/Music/kick.wav, or Recorded Sound when the file is this pad's own
                // recording in internal storage.
                if (!filenames[btnIdx].equals("")) {
                    String[] strings = filenames[btnIdx].split("/");
                    String filename;

                    if (strings.length > 0) {
                        if (filenames[btnIdx].equals(getFilesDir() + "/rec" + btnIdx + ".wav")) {
                            filename = "Recorded Sound";
                            title += ": " + filename;
                        }else{
                            filename = strings[strings.length - 1];
                            title += ": " + filename;
                        }

                    }
                }

                menu.setHeaderTitle(title);

                // The pad index is used as the group id of these items, while the style items
                // below share group 20.
                MenuItem menuItem = menu.add(btnIdx, MNU_ITEM_ID_LOAD, 0, getResources().getString(R.string.context_load_media));
                //groupId, itemId, orderId, title

                menuItem = menu.add(btnIdx, MNU_ITEM_ID_LOAD_MEDIA, 0, getResources().getString(R.string.context_load_media_another)); // opening media


                menu.add(btnIdx, MNU_ITEM_ID_RECORD, 0, getResources().getString(R.string.context_record));
                menu.add(btnIdx, MNU_ITEM_ID_RESTORE, 0, getResources().getString(R.string.context_restore));

                //ロングサウンドの設定　現在のPadから
                if (!isPresetSound(btnIdx)) {

                    // The channel is shown 1-based, so a pad on channel 0 reads Ch.1.
                    String title2 = MPChannelCount > 1 ? " (Ch." + (SEPlaybackChannel[btnIdx] + 1) + ")" : " (Ch.1)";
                    title = getResources().getString(R.string.settings_long_sound) + title2;
                    menuItem = menu.add(btnIdx, MNU_ITEM_ID_LONG_SOUND, 0, title);
                    menuItem.setCheckable(true);
                    // The item shows as checked when the pad is in long-sound mode;
                    // onContextItemSelected flips the mode from this state.
                    menuItem.setChecked(SEPlaybackMode[btnIdx] == MyUtils.PLAYBACK_MODE_MEDIA_PLAYER);
                }

                MenuItem menuItem1 = menu.add(20, MNU_ITEM_ID_LOOP_MODE_ONESHOT, 0, getResources().getString(R.string.settings_playback_mode_one_shot));//これは、「一度再生」
                MenuItem menuItem2 = menu.add(20, MNU_ITEM_ID_LOOP_MODE_HOLD, 0, getResources().getString(R.string.settings_playback_mode_loop_hold));
                MenuItem menuItem3 = menu.add(20, MNU_ITEM_ID_LOOP_MODE_TOGGLE, 0, getResources().getString(R.string.settings_playback_mode_loop_toggle));//これも、「ループ」

                menuItem1.setCheckable(true);
                menuItem2.setCheckable(true);
                menuItem3.setCheckable(true);
                // Group 20 is exclusive, so checking one playback style unchecks the others. In such
                // a group setChecked checks the item whatever its argument, so only the pad's own
                // style is set.
                menu.setGroupCheckable(20, true, true);

                if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE){
                    menuItem3.setChecked(true);
                }else if (SEPlaybackStyle[btnIdx] == MyUtils.PLAYBACK_STYLE_LOOP_HOLD){
                    menuItem2.setChecked(true);
                }else{
                    menuItem1.setChecked(true);
                }
            }else{
                inform("onCreateContextMenu: invalid btn idx!");
            }
        }
    }

    /**
     * Out-of-range indexes return false, so such a pad counts as having its own file rather than a
     * preset.
     */
    private boolean isPresetSound(int btnIdx) {
        if (!(btnIdx >= 0 && btnIdx < filenames.length)){
            inform("PS ERR.");
            return false;
        } else {
            return "".equals(filenames[btnIdx]);            //ファイル名なし→プリセットサウンド扱い
        }
    }

    /**
     * Only the outcome is logged; the user has to repeat the menu action after granting, since the
     * file or media dialog is not opened from here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            inform("permission has granted.\nplease retry.");
        }else{
            inform("permission has denied.");
        }
    }

    /**
     * Acts on the pad remembered in contextMenuSelectedButtonId and always reports the item as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int iBtnIdx = contextMenuSelectedButtonId;

        if (iBtnIdx < 0 || iBtnIdx >= countOfSounds){
            inform("onContextItemSelected Error: Invalid ButtonId");
        }

        switch (item.getItemId()){
            case MNU_ITEM_ID_LOAD_MEDIA:    //Media
                checkPermissionAndCallMediaOpenDialog(iBtnIdx);
                break;
            case MNU_ITEM_ID_LOAD:        //File
                checkPermissionAndCallFileOpenDialog(iBtnIdx);
                break;
            case MNU_ITEM_ID_RECORD:        //RecFile
                // Recordings go to rec followed by the pad index and .wav in internal storage, the
                // same name that onCreateContextMenu recognises and initialize deletes.
                String filename = getFilesDir() + "/rec" + iBtnIdx + ".wav";
                Intent intent = new Intent(this, RecordingActivity.class);
                intent.putExtra("filename", filename);

                intent.putExtra("buttonid", iBtnIdx);
                startActivityForResult(intent, RC_RECORDING_ACTIVITY);
                break;
            case MNU_ITEM_ID_RESTORE:
                // Passing target makes the confirmation dialog reset only this pad instead of all
                // of them.
                ClearConfirmDialogFragment dialog = new ClearConfirmDialogFragment();
                Bundle arg = new Bundle();
                arg.putInt("target", iBtnIdx);
                dialog.setArguments(arg);
                dialog.show(getSupportFragmentManager(), "dialog");
                break;
            case MNU_ITEM_ID_LONG_SOUND:
                // The mode is flipped from the item's current checked state: checked means long
                // sound, so selecting it returns the pad to SoundPool, and the check mark is then
                // inverted to match.
                if (item.isChecked()){
                    SEPlaybackMode[iBtnIdx] = MyUtils.PLAYBACK_MODE_SOUND_POOL;
                }else{
                    SEPlaybackMode[iBtnIdx] = MyUtils.PLAYBACK_MODE_MEDIA_PLAYER;
                }
                item.setChecked(!item.isChecked());
                break;
            // Style changes are kept in memory only; onPause writes them out through saveToPref.
            case MNU_ITEM_ID_LOOP_MODE_ONESHOT:
                SEPlaybackStyle[iBtnIdx] = MyUtils.PLAYBACK_STYLE_TRIGGER;
                break;
            case MNU_ITEM_ID_LOOP_MODE_HOLD:
                SEPlaybackStyle[iBtnIdx] = MyUtils.PLAYBACK_STYLE_LOOP_HOLD;
                break;
            case MNU_ITEM_ID_LOOP_MODE_TOGGLE:
                SEPlaybackStyle[iBtnIdx] = MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE;
                break;
        }

        return true;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the pad as LOADING in the SELoading preferences before a user file is loaded; the
     * load-complete listener later writes FINISHED, so a LOADING mark left behind means the app
     * stopped mid-load.
     */
    private void informLoadStartWithPref(int iBtnIdx){
        SharedPreferences soundLoading = getSharedPreferences("SELoading", MODE_PRIVATE);
        SharedPreferences.Editor editor = soundLoading.edit();
        String keyName = "SOUND_LOADSTATE" + iBtnIdx;
        String valueLoading = "LOADING";
        editor.putString(keyName, valueLoading);
        editor.apply();
    }

    private void informLoadFinishedWithPref(int iBtnIdx){
        SharedPreferences soundLoading = getSharedPreferences("SELoading", MODE_PRIVATE);
        SharedPreferences.Editor editor = soundLoading.edit();
        String keyName = "SOUND_LOADSTATE" + iBtnIdx;
        String valueNotLoad = "FINISHED";
        editor.putString(keyName, valueNotLoad);
        editor.apply();
    }

    /**
     * Run in onCreate: every pad still marked LOADING gets a toast and has its stored file
     * cleared, so sndInit loads its preset instead of the file that failed to finish.
     */
    private void checkErrorInLoadingSounds(){
        SharedPreferences soundLoading = getSharedPreferences("SELoading", MODE_PRIVATE);
        for (int i = 0; i < MyUtils.MaxButtonCount; i++){
            if ("LOADING".equals(soundLoading.getString("SOUND_LOADSTATE" + i, ""))){
                inform("Sound loading error has detected.");
                showToast(getResources().getString(R.string.toast_loading_err_detected) + " (Pad " + (i+1) + ")");
                SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
                SharedPreferences.Editor editor = sounds.edit();
                editor.putString("SE" + i, "");
                editor.apply();
            }
        }
    }


    /**
     * Sound Effect のセット
     * filename を変数に設定する。
     * @param iBtnIdx           sndIndex
     * @param file              target file
     */
    public void loadSE(int iBtnIdx, @NonNull File file){
        // The LOADING mark is written before anything else, so it covers the whole load of this
        // file.
        informLoadStartWithPref(iBtnIdx);
        informMemoryUsage("Available Memory before loadSE");

        if(!file.exists()){
            showToast("No such file: " + file.getAbsolutePath());
        } else {

            //ロード中のものがあるならアンロード
            if (SEReadyFlags[iBtnIdx]){
                sp.unload(SEs[iBtnIdx]);
            }
            SEReadyFlags[iBtnIdx] = false;

            // load returns at once with a new sample id and decodes in the background; the file
            // name is stored here because sndInit clears filenames before calling this.
            SEs[iBtnIdx] = sp.load(file.getAbsolutePath() ,1);
            filenames[iBtnIdx] = file.getAbsolutePath();

            inform("load. SEs ID is " + SEs[iBtnIdx]);
            // Sample ids keep growing with each load; past 200 the pool is released, the settings
            // including this new file are saved first, and sndInit rebuilds the pool and reloads
            // every pad from preferences.
            if (SEs[iBtnIdx] > 200){
                inform("release... idx was " + SEs[iBtnIdx]);
                sp.release();
                saveToPref(); //安全のため現在の設定を保存
                sndInit();  //再度読み込む
            }
        }

        informMemoryUsage("Available Memory after loadSE");
    }

    /**
     * long sound（MediaPlayer）のセット
     * @param file                  target file
     * @param ch                    playback channel
     */
    public int loadMediaPlayerSource(@NonNull File file, int ch){
        // Rejects negative channels and channels above MPChannelCount with an error code instead
        // of indexing the player array.
        if (ch < 0 || ch > MPChannelCount){
            inform("invalid chNum.");
            showToast("<error> Invalid channel number.");
            return LoadMPSourceResult_InvalidChNo;
        }

        inform("loading MP Source.");

        if (!file.exists()){
            showToast("No such file: " + file.getAbsolutePath());
            return LoadMPSourceResult_FileNotFound;
        }

        // MPReadyFlag is false for the whole load and becomes true only after prepare succeeds.
        MPReadyFlag = false;
        try {
            // The channel's previous player is released before a new one is created, so each
            // channel holds one player at a time.
            if (mp[ch] != null) {
                mp[ch].release();
                mp[ch] = null;
            }

            mp[ch] = new MediaPlayer();

            mp[ch].setDataSource(file.getAbsolutePath());
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            return LoadMPSourceResult_IllegalArgument_Exception;
        }catch (IllegalStateException e){
            e.printStackTrace();
            return LoadMPSourceResult_IllegalState_Exception;
        }catch (IOException e){
            inform("Failed to load: " + file.getAbsolutePath());
            // On an I/O failure the new player is released and the slot set to null, leaving the
            // channel with no player.
            mp[ch].release();
            mp[ch] = null;
            e.printStackTrace();
            return LoadMPSourceResult_IO_Exception;
        }
        try {
            // prepare runs synchronously, so on a successful return the caller can start playback
            // immediately.
            mp[ch].prepare();
        }catch (IllegalStateException e){
            e.printStackTrace();
            return LoadMPSourceResult_IllegalState_Exception_On_Prepare;
        }catch (IOException e){
            e.printStackTrace();
            return LoadMPSourceResult_IO_Exception_On_Prepare;
        }
        inform("MPSource has loaded.");

        MPReadyFlag = true;

        return LoadMPSourceResult_OK;
    }

    /**
     * Builds the per-pad mode, style and volume arrays from the Sounds preferences, sized to the
     * current BTN_CNT.
     */
    private void loadPlaybackMode(){
        int btnCnt = BTN_CNT;
        SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);

        SEPlaybackMode = new int[btnCnt];
        for (int i=0; i < btnCnt; i++){
            SEPlaybackMode[i] = sounds.getInt("SEPM" + i , 0);
            // Any stored value other than long sound, including a missing key, is turned into
            // SoundPool mode.
            if (SEPlaybackMode[i] != MyUtils.PLAYBACK_MODE_MEDIA_PLAYER){
                SEPlaybackMode[i] = MyUtils.PLAYBACK_MODE_SOUND_POOL;
            }
        }

        SEPlaybackStyle = new int[btnCnt];
        for (int i=0; i < btnCnt; i++){
            // Styles are taken as stored; in the SoundPool path any value other than toggle or
            // hold plays as a one-shot.
            SEPlaybackStyle[i] = sounds.getInt("SEPS" + i , 0);
        }

        //volume
        leftSoundVolume = new float[btnCnt];
        rightSoundVolume = new float[btnCnt];

        for (int i=0; i<btnCnt; i++){
            // Missing volumes default to 1.0, full level on both sides.
            leftSoundVolume[i] = sounds.getFloat("SndVolL" + i, 1.0f);
            rightSoundVolume[i] = sounds.getFloat("SndVolR" + i, 1.0f);
        }


    }

    /**
     * Creates a new SoundPool, loads each pad's preset or saved file, measures file lengths for
     * the blink, and finally sets up the MediaPlayer channels; it is called on every resume and
     * again by loadSE when sample ids run high.
     */
    private void sndInit() {

        informMemoryUsage("Available Memory before sndInit");

        int btnCnt = BTN_CNT;



        // The builder API exists from Android 5.0; older devices use the constructor, which takes
        // the stream count and the music stream directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()//sdk21
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            sp = new SoundPool.Builder()//sdk21
                    .setAudioAttributes(attr)
                    .setMaxStreams(btnCnt)
                    .build();
        } else {
            sp = new SoundPool(btnCnt, AudioManager.STREAM_MUSIC, 0);
        }

        // The listener is set before any load is started, so no completion is missed; status 0
        // means success, and the pad whose sample id matches is marked ready and its LOADING mark
        // cleared.
        sp.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            if (status == 0) {
                for (int i = 0; i < btnCnt; i++) {
                    if (sampleId == SEs[i]) {
                        SEReadyFlags[i] = true;
                        inform("LoadComplete: " + i);

                        informLoadFinishedWithPref(i);
                    }
                }
            } else {
                inform("Failed to Load Sound. ID: " + sampleId + ", stat: " + status);
            }
        });

        // New arrays drop every sample and stream id from an earlier pool, which matches the
        // freshly created SoundPool.
        SEs = new int[btnCnt];
        Streams = new int[btnCnt];

        SEReadyFlags = new boolean[btnCnt];
        for (int i=0; i < btnCnt ; i++){
            SEReadyFlags[i] = false;
        }

        // filenames starts empty and loadSE fills it in only for pads whose saved file is found.
        filenames = new String[btnCnt];
        soundDurations = new int[btnCnt];




        //ロードするサウンドIDをセット
        sndIDs = new int[btnCnt];

        // The first eight pads each get their own preset sound and length; the guards skip entries
        // beyond the grid size.
        sndIDs[0] = R.raw.snd0;
        soundDurations[0] = SoundDuration_default0;
        if (btnCnt > 1) {
            sndIDs[1] = R.raw.snd1;
            soundDurations[1] = SoundDuration_default1;
        }

        if (btnCnt > 2){
            sndIDs[2] = R.raw.snd2;
            soundDurations[2] = SoundDuration_default2;
        }

        if (btnCnt > 3){
            sndIDs[3] = R.raw.snd3;
            soundDurations[3] = SoundDuration_default3;
        }

        if (btnCnt > 4){
            sndIDs[4] = R.raw.snd4;
            soundDurations[4] = SoundDuration_default4;
        }

        if (btnCnt > 5){
            sndIDs[5] = R.raw.snd5;
            soundDurations[5] = SoundDuration_default5;
        }

        if (btnCnt > 6){
            sndIDs[6] = R.raw.snd6;
            soundDurations[6] = SoundDuration_default6;
        }

        if (btnCnt > 7){
            sndIDs[7] = R.raw.snd7;
            soundDurations[7] = SoundDuration_default7;
        }

        //9番目以降のパッドにはsnd0を割り当てる
        for (int i=8; i<btnCnt; i++){
            sndIDs[i] = R.raw.snd0;
            soundDurations[i] = SoundDuration_default0;
        }

        //設定ファイルから各パッドのファイル名を読み込み、設定に従い音色をロード
        String[] filenamePref = new String[btnCnt];//設定ファイルから読み取ったファイル名をここに格納
        SharedPreferences prefs = getSharedPreferences("Sounds", MODE_PRIVATE);
        String not_found_filenames = "";
        for (int i = 0; i < btnCnt; i++) {
            // The in-memory name stays empty unless loadSE succeeds in setting it.
            filenames[i] = "";
            filenamePref[i] = prefs.getString("SE" + i, "");
            inform("SE" + i + ": " + filenamePref[i]);
            if ("".equals(filenamePref[i])) {
                inform("file load to " + i + ", default.");
                SEs[i] = sp.load(getApplicationContext(), sndIDs[i], 1);
            } else {
                File tmp = new File(filenamePref[i]);

                inform("file load to " + i + ", filename: " + tmp.getAbsolutePath());

                // A saved file that no longer exists makes the pad play its preset and its name
                // stays empty, so the next saveToPref forgets the missing path; the pad number is
                // added to one combined toast.
                if (!tmp.exists()) {
                    not_found_filenames = not_found_filenames + " File Not Found for Pad" + (i + 1);
                    inform("not found. use default.");
                    SEs[i] = sp.load(getApplicationContext(), sndIDs[i], 1);
                } else {
                    inform("load se.");
                    loadSE(i, tmp);                 //新しい音をロード

                    // A temporary MediaPlayer reads the file's length in milliseconds for the
                    // one-shot blink and is released in the finally block whether or not it could
                    // be prepared.
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(tmp.getAbsolutePath());
                        mediaPlayer.prepare();
                        soundDurations[i] = mediaPlayer.getDuration();
                    } catch (IOException e) {
                        e.printStackTrace();
                        inform("Failed to get duration of sound [" + i + "]");
                        soundDurations[i] = 0;
                    }finally {
                        mediaPlayer.release();
                    }
                }
            }
        }

        if (!not_found_filenames.equals("")) {
            showToast(not_found_filenames);
        }

        // Records how many sample entries this pool has, which onDestroy uses.
        countOfSounds = btnCnt;

        // Runs after all SoundPool loads have been started; it also recreates the channel
        // assignments the long-sound path needs.
        initMediaPlayer();

        informMemoryUsage("Available Memory end of sndInit");
    }

    /**
     * When a channel's player finishes, the blink stops only if the pad that owns the channel uses
     * trigger style, since looping players run until stopped.
     */
    private void setMPCompletionListener(final int ch){
        inform("set listener to ch" + ch + ".");

        mp[ch].setOnCompletionListener(player -> {
            inform("MP ch" + ch + " OnCompletion.");
            inform("Pad No: " + MPPlayingPad[ch]);

            // The owner is -1 once the channel has been stopped, and the range check also guards
            // against a style array rebuilt with fewer pads.
            if (MPPlayingPad[ch] >= 0 && MPPlayingPad[ch] < SEPlaybackStyle.length && SEPlaybackStyle[MPPlayingPad[ch]] == MyUtils.PLAYBACK_STYLE_TRIGGER) {

                //アニメーションの停止
                setButtonAppearance(MPPlayingPad[ch], false);
            }
        });
    }

    //MPを使用する場合にここでバッファを設定する
    private void initMediaPlayer() {

        // Releases any existing players, reads the channel count, creates one idle player per
        // channel, and assigns pads to channels.
        inform("initializing MPs.");
        int btnCnt = BTN_CNT;

        //ためしにリリースを掛ける
        releaseMediaPlayer();

        MPReadyFlag = false;

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        MPChannelCount = settings.getInt("MPChannels", 1);
        if (MPChannelCount < 1){
            MPChannelCount = 1;
        }

        mp = new MediaPlayer[MPChannelCount];
        MPPlayingPad = new int[MPChannelCount];
        for (int i=0; i < mp.length; i++){
            // These idle players are placeholders; loadMediaPlayerSource replaces them with
            // prepared ones on each long-sound press.
            mp[i] = new MediaPlayer();
            MPPlayingPad[i] = -1;               //演奏中のパッドIDは-1で未演奏。
        }

        SEPlaybackChannel = new int[btnCnt];
        for (int i = 0; i < SEPlaybackChannel.length; i++ ){                        //モジュラス計算を行いChannel割当を行う。
            // Pads are dealt round-robin: with 2 channels, pads 0, 2 and 4 use channel 0 and pads
            // 1, 3 and 5 use channel 1.
            SEPlaybackChannel[i] = i % MPChannelCount;
        }
        inform("created mps.");


    }

    /**
     * Entries are set to null after release so that the null checks elsewhere skip players that
     * can no longer be used.
     */
    private void releaseMediaPlayer(){
        inform("release MP.");
        if (mp != null) {
            for (int i = 0; i < mp.length; i++) {
                if (mp[i] != null) {
                    mp[i].release();
                    mp[i] = null;
                }
            }
        }
    }

    /**
     * 全てのパッドをプリセットSEに戻す
     * ステータスをリセットする。
     */
    public void initialize(){
        for (int i=0; i < BTN_CNT; i++){
            initialize(i);
        }
    }

    /**
     * 特定のパッドをプリセットSEに戻す
     * ステータスをリセットする。
     */
    public void initialize(int target){
        // Indexes outside the grid are ignored.
        if (target < 0 || target >= BTN_CNT){
            return;
        }
        // Only the file, sample, its length and mode are reset; playback style and volumes stay as
        // they were.
        this.filenames[target] = "";
        // The preset is loaded into the current pool under a new sample id, and its length
        // restored for the blink.
        SEs[target] = sp.load(getApplicationContext(), sndIDs[target], 1);
        soundDurations[target] = presetDuration(target);
        SEPlaybackMode[target] = MyUtils.PLAYBACK_MODE_SOUND_POOL;
        //録音ファイルも削除する
        String recordingPath =  getFilesDir() + "/rec" + target + ".wav";
        File recordingFile = new File(recordingPath);
        if(recordingFile.exists()){
            recordingFile.delete();
        }
    }

    /**
     * The length of a pad's preset sound, as sndInit sets it: pads from the ninth on play snd0.
     */
    private static int presetDuration(int target) {
        int[] durations = {SoundDuration_default0, SoundDuration_default1, SoundDuration_default2, SoundDuration_default3,
                SoundDuration_default4, SoundDuration_default5, SoundDuration_default6, SoundDuration_default7};
        // Pads past the eighth use the first preset's length: target 3 gives 298, while target 9
        // is beyond the eight entries and gives 113.
        return target < durations.length ? durations[target] : SoundDuration_default0;
    }

    /**
     * Applies the result of the pad settings dialog: each value that differs from the current one
     * is updated in memory and preferences, then the follow-up action is started, and finally the
     * grid is rebuilt to show any new image.
     */
    @Override
    public void onPadSettingsFinished(int iPadIndex, String filePathAndName, int iLoopModePref, int iLoopStylePref, int iDesiredAction, float leftVolume, float rightVolume) {

        //ここでパッド設定を保存する

        SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
        SharedPreferences.Editor editor = sounds.edit();

        // A new non-empty path is only stored here and its sample is loaded the next time sndInit
        // runs; an empty path loads the preset immediately and deletes the pad's recording.
        if (!filenames[iPadIndex].equals(filePathAndName)){

            editor.putString("SE" + iPadIndex, filePathAndName);
            filenames[iPadIndex] = filePathAndName;
            if (filePathAndName.isEmpty()) {
                SEs[iPadIndex] = sp.load(getApplicationContext(), sndIDs[iPadIndex], 1);
                soundDurations[iPadIndex] = presetDuration(iPadIndex);
                String recordingPath = getFilesDir() + "/rec" + iPadIndex + ".wav";
                File recordingFile = new File(recordingPath);
                if (recordingFile.exists()) {
                    recordingFile.delete();
                }
            }

        }

        //モードの比較と保存
        if (SEPlaybackMode[iPadIndex] != iLoopModePref) {
            editor.putInt("SEPM" + iPadIndex, iLoopModePref);
            SEPlaybackMode[iPadIndex] = iLoopModePref;
        }

        //スタイルの比較と保存
        if (SEPlaybackStyle[iPadIndex] != iLoopStylePref) {
            editor.putInt("SEPS" + iPadIndex, iLoopStylePref);
            SEPlaybackStyle[iPadIndex] = iLoopStylePref;
        }

        // The first batch is applied before the follow-up action may start another activity; the
        // same editor is reused for the volumes and applied again below.
        editor.apply();


        // Action 1 asks how to pick a sound: choice 0 opens the media list, any other choice the
        // file browser.
        if (iDesiredAction == 1){
            MyListDialogFragment dlg = MyListDialogFragment.newInstance(
                    getResources().getString(R.string.open_file_title),
                    getResources().getStringArray(R.array.open_file_dialog_style),
                    choiceIndex -> {
                        if (choiceIndex == 0){
                            checkPermissionAndCallMediaOpenDialog(iPadIndex);
                        }else{
                            checkPermissionAndCallFileOpenDialog(iPadIndex);
                        }
                    });

            dlg.show(getSupportFragmentManager(), "TAG");
        }else if (iDesiredAction == 2){

            String filename = getFilesDir() + "/rec" + iPadIndex + ".wav";
            Intent intent = new Intent(this, RecordingActivity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("buttonid", iPadIndex);
            // The via-fragment request code tells onActivityResult to reopen the settings dialog
            // once recording ends.
            startActivityForResult(intent, RC_RECORDING_ACTIVITY_VIA_FRAGMENT);
        }else if (iDesiredAction == 3){
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // The pad index is packed above the low 8 bits: pad 5 gives (5 << 8) + 3 = 1283, and
            // onActivityResult masks 1283 with 255 to get 3 and shifts it right by 8 to get 5.
            startActivityForResult(intent, (iPadIndex << 8) + RC_OPEN_IMAGE_FILE);
        }




        //音量の保存
        if (leftSoundVolume[iPadIndex] != leftVolume){
            editor.putFloat("SndVolL" + iPadIndex, leftVolume);
            leftSoundVolume[iPadIndex] = leftVolume;
        }
        if (rightSoundVolume[iPadIndex] != rightVolume){
            editor.putFloat("SndVolR" + iPadIndex, rightVolume);
            rightSoundVolume[iPadIndex] = rightVolume;
        }

        editor.apply();

        //画像などの更新のためレイアウトを再作成する
        initComponents();
        // The rebuilt buttons are new views, so the context menu has to be registered on them
        // again.
        enableButtonContextMenu(useContextMenuForPadSetup);
    }

    /**
     * In setup mode the action bar shows only a done item, which onOptionsItemSelected recognises
     * by its title.
     */
    boolean onCreateOptionsMenu_SetupMode(Menu menu){
        MenuItem closeMenuItem = menu.add(R.string.action_setup_mode_done);     //do not register listeners. this process will handle in onOptionsItemSelected
        closeMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.done, null));
        closeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Items are added without ids; onOptionsItemSelected tells them apart by comparing titles with
     * string resources.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (setupMode){
            return onCreateOptionsMenu_SetupMode(menu);
        }

        MenuItem menuItem;
        menuItem = menu.add(R.string.action_panic);
        menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.panic1s, null));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(R.string.action_help);
        menu.add(R.string.action_whatsNew);
        menuItem = menu.add(R.string.action_settings);
        menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.settings, null));
        menuItem = menu.add(R.string.action_setup_mode);
        menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.volume_settings, null));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        String sTitle = getResources().getString(R.string.action_use_context_menu);

        menuItem = menu.add(sTitle);
        menuItem.setCheckable(true);
        menuItem.setChecked(useContextMenuForPadSetup);
        // The click listener flips the check mark, stores the choice and re-registers the pad
        // menus; returning true consumes the click, so onOptionsItemSelected is not called for
        // this item.
        menuItem.setOnMenuItemClickListener(menuItem1 -> {
            menuItem1.setChecked(!menuItem1.isChecked());
            useContextMenuForPadSetup = menuItem1.isChecked();
            enableButtonContextMenu(useContextMenuForPadSetup);
            return true;
        });


        menu.add(R.string.action_clear);

        return true;
    }

    /**
     * Dispatch goes by title text, so each menu title has to stay distinct.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Resources res = getResources();

        if (item.getTitle().equals(res.getString(R.string.action_help))){

            HelpDialogFragment dialog = new HelpDialogFragment();
            dialog.show(getSupportFragmentManager(), "dialog");
        }else if (item.getTitle().equals(res.getString(R.string.action_whatsNew))){
            callWhatsNewDialog();
        }else if (item.getTitle().equals(res.getString(R.string.action_clear))) {

            final ClearConfirmDialogFragment dialog = new ClearConfirmDialogFragment();
            dialog.show(getSupportFragmentManager(), "dialog");
        }else if( item.getTitle().equals(res.getString(R.string.action_settings))){

            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        }else if(item.getTitle().length() > 4 && item.getTitle().subSequence(0,4).equals("[Pad")){

            checkPermissionAndCallFileOpenDialog(item.getItemId());

        }else if(item.getTitle().equals(res.getString(R.string.action_panic))){

            panic();
        }else if(item.getTitle().equals(res.getString(R.string.action_setup_mode))){

            // Entering setup mode first silences all pads and saves settings, then sets the flag
            // and rebuilds the menu so only the done item shows.
            panic();
            saveToPref();
            setupMode = true;
            setTitle(getString(R.string.title_setup_mode));
            invalidateOptionsMenu();
        }else if(item.getTitle().equals(res.getString(R.string.action_use_context_menu))){
            //handled by the click listener set in onCreateOptionsMenu
        }else if(item.getTitle().equals(res.getString(R.string.action_setup_mode_done))){

            endSetupMode();
        }
        return true;
    }

    /**
     * Clears the flag, restores the app title and rebuilds the options menu so the normal items
     * return.
     */
    private void endSetupMode() {
        setupMode = false;
        setTitle(getResources().getString(R.string.app_name));
        invalidateOptionsMenu();            //if use supportActionBar, use supportInvalidateOptionsMenu()
    }

    @Override
    public void onBackPressed() {

        // Back leaves setup mode first; only a back press outside setup mode goes to the default
        // handling.
        if (setupMode){
            endSetupMode();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Receives a chosen file from the pickers: the file's folder becomes the browser's next start,
     * the sample is loaded with loadSE and the blink length measured.
     */
    public void dialogResultListener(String type, String path, int iBtnIdx){
        if (type.equals("openfile") || type.equals("openmedia")) {
            inform("ファイル名: " + path + ", ボタン: " + iBtnIdx);
            File file = new File(path);
            if (!file.exists()) {
                inform("file not found!");
            } else {
                currentPath = file.getParent();

                loadSE(iBtnIdx, file);
                // The one-shot blink lasts as long as the new sound; 0 when its length is unknown.
                MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file));
                soundDurations[iBtnIdx] = mediaPlayer == null ? 0 : mediaPlayer.getDuration();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            }
        }else{
            inform("dialogResult: invalid result");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        inform("onActivityResult. req: " + requestCode + ", res: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        inform("switch..");

        // Only the low 8 bits identify the request; the image request carries the pad index in the
        // bits above.
        switch (requestCode & 255) {
            case RC_RECORDING_ACTIVITY_VIA_FRAGMENT:
            case RC_RECORDING_ACTIVITY: {
                inform("rec ac.");

                if (data == null) {
                    inform("data is null.");
                    break;
                }

                final int iBtnIdx = data.getIntExtra("buttonid", -1);
                final String filePathAndName = data.getStringExtra("filename");

                // The recorded file name is stored only in memory, and only when the pad index and
                // the name are both valid.
                if (iBtnIdx >= 0 && filenames != null && iBtnIdx < filenames.length && filePathAndName != null) {
                    inform("set filename.");
                    filenames[iBtnIdx] = filePathAndName;

                }

                // A recording started from the settings dialog reopens that dialog for the same
                // pad.
                if (requestCode == RC_RECORDING_ACTIVITY_VIA_FRAGMENT && this.filenames != null && filePathAndName != null) {
                    openPadSettingFragment(iBtnIdx);
                }
                break;
            }
            case RC_OPEN_IMAGE_FILE:
                // ACTION_OPEN_DOCUMENT is available from Android 4.4, so older devices ignore the
                // image result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    int iBtnIdx = requestCode >> 8;
                    if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                        boolean error = true;

                        //既存の画像を削除
                        //prepare scanning
                        File internalFileStorage = new File(getFilesDir() + "/");

                        //scan
                        File[] directryContents = internalFileStorage.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.startsWith("image" + String.format(Locale.ENGLISH,"%03d", iBtnIdx));             //名前が"image"+Indexではじまるファイル
                            }
                        });

                        if (directryContents != null) {

                            //削除処理
                            for (File child : directryContents) {
                                if (child.exists()) {
                                    child.delete();
                                }
                            }

                        }

                        Uri documentUri = data.getData();
                        String srcPath = documentUri.getPath();

                        //URIから拡張子を取得
                        String origin_extension = MyUtils.getExtension(srcPath);

                        //保存
                        InputStream inputStream = null;
                        try {
                            inputStream = getContentResolver().openInputStream(documentUri);
                            if (inputStream != null) {
                                OutputStream file = new FileOutputStream(getFilesDir() + "/image" + String.format(Locale.ENGLISH,"%03d", iBtnIdx) + origin_extension);
                                try {
                                    int amount = 0;
                                    byte[] buf = new byte[1024];
                                    // Copies in 1 KB chunks until read reports the end of the
                                    // stream.
                                    while ((amount = inputStream.read(buf)) > 0) {
                                        file.write(buf, 0, amount);
                                    }
                                } finally {
                                    file.close();
                                }
                                // error is cleared only after the whole copy has gone through and
                                // the output is closed; a failure to close the input sets it
                                // again.
                                error = false;
                            }
                        } catch (IOException e) {
                            //エラーとして扱う
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    error = true;
                                }
                            }
                        }

                        if (error) {
                            showToast(getString(R.string.error_IO_error));
                        } else {
                            // Rebuilding the grid loads the new background image.
                            initComponents();
                        }
                    }
                }
                break;
        }
    }

    /**
     * iIndexOfTargetPad must be between 0 and btnCnt
     * @param iIndexOfTargetPad
     */
    private void callFileOpenDialog(int iIndexOfTargetPad){

        // Rejects pad indexes outside the current grid with a toast instead of opening the
        // browser.
        if (iIndexOfTargetPad < 0 || iIndexOfTargetPad >= BTN_CNT) {
            inform("Invalid pad index.");
            showToast("<error> Invalid pad index.");
        }else{
            FileOpenDialogFragment dialog = new FileOpenDialogFragment();

            Bundle args = new Bundle();
            args.putInt("idx", iIndexOfTargetPad);

            // The browser starts in the folder of the pad's current file, unless that file is its
            // own recording; otherwise the last used folder is kept.
            if (!filenames[iIndexOfTargetPad].equals("")){
                if (!filenames[iIndexOfTargetPad].equals(getFilesDir() + "/rec" + iIndexOfTargetPad + ".wav")) {
                    File tmpFile = new File(filenames[iIndexOfTargetPad]);
                    currentPath = tmpFile.getParent();
                }
            }

            // getParent can return null, so the path is normalised to empty here.
            if (currentPath == null){
                currentPath = "";
            }

            //存在しないフォルダは参照できないので初期フォルダは空に
            if (!"".equals(currentPath)){
                File file = new File(currentPath);
                // A start folder that no longer exists or is not a directory is dropped.
                if (!(file.exists() && file.isDirectory())){
                    currentPath = "";
                }
            }

            // With no usable folder the browser starts in the public Music folder.
            args.putString("path", currentPath.equals("") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() : currentPath);
            dialog.setArguments(args);

            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    private void checkPermissionAndCallFileOpenDialog(int iIndexOfTargetPad){
        // From Android 6.0 storage access needs a runtime grant; without it the permission is
        // requested and the browser is not opened, so the user has to try again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {              //API >= 23
            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                this.iBtnIdForPermissionResult = iIndexOfTargetPad;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }else{
                callFileOpenDialog(iIndexOfTargetPad);      // Only if permission is granted
            }
        }else{
            callFileOpenDialog(iIndexOfTargetPad);      // if API below 23, call directly.
        }
    }

    private void callMediaOpenDialog(int iIndexOfTargetPad){

        // Opens the media list for the pad, passing its index and the title Media as arguments.
        MediaListDialogFragment dialog = new MediaListDialogFragment();

        Bundle args = new Bundle();
        args.putInt("idx", iIndexOfTargetPad);
        args.putString("title", "Media");
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), "dialog");

    }

    private void checkPermissionAndCallMediaOpenDialog(int iIndexOfTargetPad) {
        // Same permission pattern as for the file browser, using the media request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {              //API >= 23
            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                this.iBtnIdForPermissionResult = iIndexOfTargetPad;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_FOR_OPEN_MEDIA);
            }else{
                callMediaOpenDialog(iIndexOfTargetPad);      // Only if permission is granted
            }
        }else{
            callMediaOpenDialog(iIndexOfTargetPad);      // if API below 23, call directly.
        }
    }

    /**
     * Has an empty body, so the log messages passed in throughout the activity have no effect.
     */
    private void inform(String txt){
    }

    /**
     * Has an empty body, so the memory checkpoints around loading produce nothing.
     */
    private void informMemoryUsage(String stage){
    }






    /**
     * Asks for confirmation before restoring presets; a target argument limits the reset to one
     * pad, while no argument resets all pads.
     */
    public static class ClearConfirmDialogFragment extends DialogFragment{

        int iTargetIdx = -1;

        @Override
        public void onStart(){
            super.onStart();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getArguments() != null){
                // target defaults to -1 when absent, which happens when the dialog is opened from
                // the options menu.
                iTargetIdx = getArguments().getInt("target", -1);
            }

            final AlertDialog.Builder ald = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.init_dialog_title)
                    .setMessage(R.string.init_dialog_msg)
                    .setNegativeButton(R.string.btn_dialog_no, (dialog, which) -> dialog.cancel())
                    .setPositiveButton(R.string.btn_dialog_yes, (dialog, which) -> {
                // -1 resets every pad, any other index only that pad.
                if (iTargetIdx == -1){
                    ((MainActivity) getActivity()).initialize();
                }else{
                    ((MainActivity) getActivity()).initialize(iTargetIdx);
                }
            });

            return ald.create();
        }
    }

    /**
     * Shows the help text with a single OK button that just closes the dialog.
     */
    public static class HelpDialogFragment extends DialogFragment{

        @Override
        public void onStart(){
            super.onStart();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder ald = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.help_dialog_title)
                    .setMessage(R.string.help_dialog_msg)
                    .setPositiveButton(R.string.btn_dialog_ok, (dialog, which) -> {

                    });

            return ald.create();
        }
    }

    /**
     * Shows the what's new text; onCreate opens it once per new version code, and the options menu
     * can open it again.
     */
    public static class WhatsNewDialogFragment extends DialogFragment{

        @Override
        public void onStart(){
            super.onStart();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.whatsNew_title)
                    .setMessage(R.string.whatsNew_msg)
                    .setPositiveButton(R.string.btn_dialog_ok, (dialog, which) -> {

                    }).create();

        }
    }

    /**
     * A simple list chooser: the title and items travel in the arguments and the chosen row's
     * index is passed to the listener.
     */
    public static class MyListDialogFragment extends DialogFragment {

        interface MyListDialogListener {
            void onDialogResult(Integer choice);
        }

        public static final String arrayKey = "array";
        public static final String titleKey = "title";
        /**
         * The listener is kept only in this field, set by newInstance, not in the arguments
         * bundle.
         */
        MyListDialogListener mListener = null;

        public static MyListDialogFragment newInstance(String title, String[] array, MyListDialogListener listener) {

            MyListDialogFragment dialg = new MyListDialogFragment();
            Bundle args = new Bundle();

            args.putString(titleKey, title);
            args.putStringArray(arrayKey, array);

            dialg.setArguments(args);

            dialg.setListener(listener);
            return dialg;
        }

        private void setListener(MyListDialogListener receiver) {
            mListener = receiver;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString(titleKey, "");
            String[] items = getArguments().getStringArray(arrayKey);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setItems(items, (dialog, choice) -> mListener.onDialogResult(choice)).create();
        }



    }

    /**
     * A folder browser for sound files: it lists folders and .ogg, .mp3 and .wav files, goes up
     * with the first row, and hands a picked file to MainActivity.dialogResultListener for the pad
     * in idx.
     */
    public static class FileOpenDialogFragment extends DialogFragment{

        /**
         * idx is the target pad, path the folder shown, dView the inflated layout holding the
         * list, and fileList the files in the same order as the list rows after the first.
         */
        int idx;
        String path;
        View dView;
        File[] fileList;

        @Override
        public void onStart(){
            super.onStart();
        }

        /**
         * Hidden and unreadable entries are left out, every readable folder is shown, and files
         * must end in .ogg, .mp3 or .wav; the match is case-sensitive, so a name ending in .WAV is
         * not listed.
         */
        public FilenameFilter getFilter(){
            return (dir, filename) -> {
                File tmp = new File(dir.getAbsolutePath() + "/" + filename);
                if(tmp.isHidden()){
                    return false;
                }
                if(!tmp.canRead()){
                    return false;
                }
                if(tmp.isDirectory()){
                    return true;
                }

                return ((filename.endsWith(".ogg")) ||
                        (filename.endsWith(".mp3")) ||
                        (filename.endsWith(".wav")));

            };
        }

        public void close(){
            this.dismiss();
        }

        public void changeTitle(){
            getDialog().setTitle(path);
        }

        public void openDir(String name)
        {
            // fList holds the displayed names and stays null if the folder cannot be listed.
            String[] fList = null;

            //dirから取得可能なファイルの一覧（名前：実データ）を作る
            File [] fileArray;
            try {
                // listFiles returns null for a path that is not a readable directory; the browser
                // then keeps showing the previous folder.
                fileArray = new File(name).listFiles(getFilter());
                if(fileArray != null){
                    fList = new String[fileArray.length];
                    for (int i = 0 ; i < fList.length ; i++) {
                        fList[i] = fileArray[i].getName();
                        // Folders get a trailing slash so they stand out from files in the list.
                        if(fileArray[i].isDirectory())
                            fList[i] += "/";
                    }
                    // fileList is kept in the same order as the names, so a list row maps directly
                    // to its file.
                    fileList = fileArray.clone();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "open error", Toast.LENGTH_SHORT).show();
            }

            if(fList == null) return;

            //ListViewに表示するための準備
            path = name; //新しいpathを取得
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            // Row 0 is always the parent entry, which shifts every real entry down by one.
            adapter.add("../");
            for (String aFList : fList) {
                adapter.add(aFList);
            }

            //ListViewに表示するアクションを登録
            ListView listView = dView.findViewById(R.id.ofd_listfile);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if(position == 0){
                    // getParent is null at the root, so the parent row does nothing there.
                    String parentPath = new File(path).getParent();
                    if(parentPath != null){
                        openDir(parentPath);
                        changeTitle();
                    }
                }else {
                    // Undoes the shift from the parent row: list row 3 is fileList[2].
                    position--;
                    if (fileList[position].isDirectory()) {
                        if (fileList[position].exists()) {
                            openDir(fileList[position].getAbsolutePath());
                            changeTitle();
                        }
                    } else {
                        ((MainActivity) getActivity()).dialogResultListener("openfile", fileList[position].toString(), idx);
                        close();
                    }
                }
            });


            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                //アイテムが選択された時
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id){

                }
                //アイテムが選択されなかった時
                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });

        }

        //onCreateDialog()では、表示するダイアログの内容を記述する
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The pad index defaults to 0 when absent.
            this.idx = getArguments().getInt("idx", 0);
            // The layout is inflated before openDir runs, because openDir looks up the list view
            // inside it.
            this.dView = getActivity().getLayoutInflater().inflate(R.layout.openfiledialog, null);

            final AlertDialog.Builder ald = new AlertDialog.Builder(getActivity()).setView(dView);

            //初期opendir
            this.path = getArguments().getString("path");
            // If the given folder is missing, the data folder is tried when external storage is
            // mounted and the system root folder otherwise, then the external storage folder.
            if(path == null || !new File(path).exists()) {
                String storageState = Environment.getExternalStorageState();
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getActivity(), "<opening dataDir>", Toast.LENGTH_SHORT).show();
                    path = Environment.getDataDirectory().getAbsolutePath();
                } else {
                    Toast.makeText(getActivity(), "<opening rootDir>", Toast.LENGTH_SHORT).show();
                    path = Environment.getRootDirectory().getAbsolutePath();
                }
            }
            if(!new File(path).exists()) {
                Toast.makeText(getActivity(), "ugh...", Toast.LENGTH_SHORT).show();
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            if(!new File(path).exists()) {
                Toast.makeText(getActivity(), "I/O error", Toast.LENGTH_SHORT).show();
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
                // When even the last fallback folder does not exist, null is returned and no
                // dialog is built.
                return null;
            }
            // The first folder is listed before the dialog is created, so the list is filled when
            // it shows.
            openDir(path);


            final AlertDialog dlg = ald.create();
            // The title shows the current folder; changeTitle updates it after each navigation
            // step.
            dlg.setTitle(path);

            return dlg;
        }

    }








}
