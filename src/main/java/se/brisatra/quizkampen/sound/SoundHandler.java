package se.brisatra.quizkampen.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Plays the app's short sounds (res/raw) by number, when the sound setting is on.
 * 1 press, 2 list click, 4-6 correct answers in a row, 8/9 wrong answer, 11-15 lifelines,
 * 25 coins; the lifeline sounds are loaded only for lifeline games (initLifelineSounds).
 */
public class SoundHandler {

    private static final int[] BASE_SOUND_IDS = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 20};
    private static final int[] BASE_SOUND_RES = {
            R.raw.qk_sound_00, R.raw.qk_sound_01, R.raw.qk_sound_02, R.raw.qk_sound_03,
            R.raw.qk_sound_04, R.raw.qk_sound_05, R.raw.qk_sound_06, R.raw.qk_sound_08,
            R.raw.qk_sound_09, R.raw.qk_sound_10, R.raw.qk_sound_20};
    private static final int[] LIFELINE_SOUND_IDS = {11, 12, 13, 14, 15, 25};
    private static final int[] LIFELINE_SOUND_RES = {
            R.raw.qk_sound_11, R.raw.qk_sound_12, R.raw.qk_sound_13, R.raw.qk_sound_14,
            R.raw.qk_sound_15, R.raw.qk_sound_25};

    private static SoundHandler sInstance;

    private final Context mContext;
    private final SoundPool mSoundPool;
    /** Sound number to SoundPool id. */
    private final SparseIntArray mLoaded = new SparseIntArray();
    private boolean mLifelineSoundsLoaded;

    private SoundHandler(Context context) {
        mContext = context.getApplicationContext();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        load(BASE_SOUND_IDS, BASE_SOUND_RES);
    }

    public static synchronized SoundHandler getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new SoundHandler(context);
        }
        return sInstance;
    }

    private void load(int[] ids, int[] res) {
        for (int i = 0; i < ids.length; i++) {
            mLoaded.put(ids[i], mSoundPool.load(mContext, res[i], 1));
        }
    }

    public synchronized void initLifelineSounds() {
        if (!mLifelineSoundsLoaded) {
            mLifelineSoundsLoaded = true;
            load(LIFELINE_SOUND_IDS, LIFELINE_SOUND_RES);
        }
    }

    /**
     * Plays the sound unless sound is off in the settings; an unknown or not loaded number
     * plays nothing.
     */
    public void playSound(@NonNull Context context, int soundId) {
        if (!QkSettingsHelper.isUsingSound(context)) return;
        int poolId = mLoaded.get(soundId, 0);
        if (poolId != 0) {
            mSoundPool.play(poolId, 1f, 1f, 1, 0, 1f);
        }
    }
}
