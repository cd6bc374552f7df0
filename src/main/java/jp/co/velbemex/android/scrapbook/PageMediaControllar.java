/*
 * Plays, pauses and stores the sound attached to a page, keeping a sound icon's visibility and
 * play/stop image in step with a MediaPlayer. setMedia creates the player and shows the icon. Taps
 * and onPause toggle playback, completion resets the icon, and removeMedia or onDestroy release
 * the player. The sound URI can be kept in the activity's preferences across a restart and copied
 * into a page's data folder as sound.3gp.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PageMediaControllar implements MediaPlayer.OnCompletionListener, Constants, View.OnClickListener {

    private Activity                activity        = null;
    /**
     * Stays set only if a player could be created from it. hasMedia tests this field, while
     * hasSound tests the player.
     */
    private Uri                     soundUri        = null;
    private MediaPlayer             mp              = null;
    private Animation               anim_btn_state_change     = null;
    private Animation               anim_btn_tovisible    = null;

    private ImageView               icon_sound      = null;
    
    public PageMediaControllar(Activity activity, ImageView icon_sound) {
        this.activity = activity;
        this.icon_sound = icon_sound;

        anim_btn_state_change = AnimationUtils.loadAnimation(activity, R.anim.btn_state_change);
        anim_btn_tovisible = AnimationUtils.loadAnimation(activity, R.anim.btn_visivility_tovisible);
    }
    
    /**
     * If creating the player fails, the URI is cleared and the icon stays hidden, so hasMedia
     * reports false.
     */
    public void setMedia(Uri soundUri) {
        this.soundUri = soundUri;
        if (createMediaPlayer()) {
            setSoundIconVisible();
        }
        else {
            // データURIは間違っている場合の対応
            this.soundUri = null;
        }
    }

    public boolean hasSound() {
        return mp != null;
    }
    
    public void removeMedia() {
        soundUri = null;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        changeStateOfSoundIcon(false);
        setSoundIconInvisible();
    }
    
    /**
     * Toggles playback and then sets the icon from the new playing state. Without a player it only
     * shows an error toast, posted to the UI thread so the method can be called from any thread.
     */
    public void playAndStopSound() {
        if (mp == null) {
            // データをセットする前にこの関数が呼ばれることはないと思うが、一応
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.sErrorLoadSound, Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            if (mp.isPlaying() == false) {
                mp.start();
            }
            else {
                mp.pause();
            }
            changeStateOfSoundIcon(mp.isPlaying());
        }
    }
    
    public Uri getSoundUri() {
        return soundUri;
    }

    public boolean hasMedia() {
        return soundUri != null;
    }
    
    public int getCurrentPosition() {
        // Returns 0 when no player exists; otherwise returns the position in milliseconds as
        // MediaPlayer reports it.
        return mp == null ? 0 : mp.getCurrentPosition();
    }
    
    public void setSeekPosition(int position) {
        if (mp != null) mp.seekTo(position);
    }

    public void onPause() {
        // Goes through the toggle so that the icon also switches back to the play image.
        if (mp != null && mp.isPlaying()) {
            playAndStopSound();
        }
    }
    
    /**
     * Unlike removeMedia, this leaves the URI and the icon untouched.
     */
    public void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
    
    /**
     * Only a set URI is written. loadTempSoundUri restores it through setMedia and then deletes
     * the key, so a saved URI is used once.
     */
    public void saveTempSoundUri() {
        if (soundUri != null) {
            SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
            editor.putString("PrefKey_TempSavedMusicUri", soundUri.toString());
            editor.commit();
        }
    }
    
    public void loadTempSoundUri() {
        String temp = activity.getPreferences(Activity.MODE_PRIVATE).getString("PrefKey_TempSavedMusicUri", null);
        if (temp != null) {
            setMedia(Uri.parse(temp));
            // 一度読み込んだら、保存されたURIは削除
            SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
            editor.remove("PrefKey_TempSavedMusicUri");
            editor.commit();
        }
    }
    
    // ページのコピー先に音声データを保存 (不要な音声を削除)
    public void saveSound(Diarypage page) {
        // With no sound set, the page's existing sound.3gp is deleted so the page keeps no
        // leftover sound.
        File dstFile = new File(page.getDatadir(), "sound.3gp");
        if (soundUri != null) {
            OutputStream os = null;
            InputStream  is = null;
            try {
                is = activity.getContentResolver().openInputStream(soundUri);
                os = new FileOutputStream(dstFile);
                // available() may report less than the whole sound, so it is read to the end.
                byte[] bytes= new byte[4096];
                int len;
                while ((len = is.read(bytes)) >= 0) {
                    os.write(bytes, 0, len);
                }
                is.close();
                os.close();
            } catch (Exception e) {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (IOException e1) {
                }
            } finally {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (IOException e) {
                }
            }
        }
        else if (dstFile.exists()) {
            dstFile.delete();
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called when playback ends; isPlaying is then false, so the play image returns.
        changeStateOfSoundIcon(mp.isPlaying());
    }


    private boolean createMediaPlayer() {
        boolean rc = false;
        // MediaPlayer.create returns null when the URI cannot be prepared, which is the failure
        // signal checked below.
        mp = MediaPlayer.create(activity, soundUri);
        if (mp != null) {
            mp.setOnCompletionListener(this);
            rc = true;
        }
        else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.sErrorLoadSound, Toast.LENGTH_LONG).show();
                }
            });
        }
        return rc;
    }

    private void changeStateOfSoundIcon(boolean is_playing) {
        if (is_playing) {
            // The change animation runs only when switching to the stop image.
            icon_sound.startAnimation(anim_btn_state_change);
            icon_sound.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_musicstop));
        }
        else {
            icon_sound.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_musicplay));
        }
    }

    private void setSoundIconVisible() {
        icon_sound.startAnimation(anim_btn_tovisible);
        icon_sound.setVisibility(View.VISIBLE);
    }
    
    private void setSoundIconInvisible() {
        // GONE also frees the icon's space in the layout.
        icon_sound.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        playAndStopSound();
    }
}
