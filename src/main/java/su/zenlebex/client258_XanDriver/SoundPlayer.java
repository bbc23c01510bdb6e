/*
 * Plays the app's notification sounds through three MediaPlayer instances: a primary player shared
 * by one-shot sounds and resource playlists, a forced player that ignores the playlist, and a
 * looping player. Playlists advance through the primary player's completion listener, which calls
 * playNextInPlaylist, which calls playResource again. While playlistActive is true, one-shot
 * requests are dropped instead of queued. The phone listener registered in the constructor lowers
 * the volume of playing players during a call and restores it when the line is idle. Players
 * created while the audio mode is in-call start at the lowered volume. getSoundUri turns a sound
 * preference into a URI string or null, meaning silence.
 */
package su.zenlebex.client258_XanDriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.settings.SoundIds;
import su.zenlebex.client258_XanDriver.speech.ArmenianSpeaker;
import su.zenlebex.client258_XanDriver.speech.CurrencySpeaker;
import su.zenlebex.client258_XanDriver.speech.EnglishSpeaker;
import su.zenlebex.client258_XanDriver.speech.GeorgianSpeaker;
import su.zenlebex.client258_XanDriver.speech.HindiSpeaker;
import su.zenlebex.client258_XanDriver.speech.UkrainianSpeaker;
import su.zenlebex.client258_XanDriver.speech.UzbekSpeaker;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.LocaleManager;

public class SoundPlayer {

    /**
     * Preference keys that name configurable sounds. The anonymous ArrayList subclass initializer
     * leaves the list itself modifiable despite the final field.
     */
    public static final List<String> SOUND_KEYS = new ArrayList<String>() {{
        add("orderSound");
        add("foSound");
        add("roSound");
        add("newRoSound");
        add("disconnectSound");
    }};

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Chosen in the constructor from the locale setting, and given this SoundPlayer so it can play
     * through it.
     */
    public CurrencySpeaker speaker;

    // Главный плеер
    private MediaPlayer primaryPlayer;

    // Плеер для принудительного воспроизведения, не зависит от плейлиста
    private MediaPlayer forcedPlayer;

    // Плеер, играющий звук зацикленно
    private MediaPlayer loopPlayer;

    // Значение текущей позиции в плейлисте
    private int playlistIndex = 0;

    // Текущий плейлист
    private List<Integer> playlist;

    // Статус - играет ли плейлист
    private boolean playlistActive = false;

    // Слушатель звонков телефона
    private final PhoneStateListener phoneListener = new CallStateListener(this);

    /**
     * Возвращает uri для звука или null, если установлено "Нет звука"
     */
    public static String getSoundUri(Context ctx, String soundKey) {
        // A null key means no sound, and preferences are not read at all.
        if (soundKey == null) return null;
        SharedPreferences sp = App.getPreferences(ctx);

        // An absent key reads as "default", so a sound never set by the user falls through to the
        // bundled resource below. A value that CommonUtils.isEmpty rejects means the user chose no
        // sound.
        String value = sp.getString(soundKey, "default");
        if (CommonUtils.isEmpty(value)) {
            CrashlyticsLogger.logWarning("SoundPlayer",
                    String.format(Locale.US, "Value for sound '%s' is set to empty", soundKey));
            // Значение пустое, звука нет
            return null;
        }
        else if (!value.equals("default")) {
            // Any other stored value is returned unchanged, and callers pass it to Uri.parse as a
            // ready URI.
            CrashlyticsLogger.logDebug("SoundPlayer",
                    String.format(Locale.US, "Value for sound '%s' from settings is '%s'", soundKey, value));
            // Значение уже уточнено
            return value;
        }
        else {
            // Значение "по умолчанию" - берем его из ресурсов приложения
            Integer resId = SoundIds.getSounds().get(soundKey);
            // resId is null when SoundIds has no bundled sound for this key, which is also treated
            // as silence.
            if (resId != null) {
                CrashlyticsLogger.logDebug("SoundPlayer",
                        String.format(Locale.US, "Value for sound '%s' is default", soundKey));
                return "android.resource://" + ctx.getPackageName() + "/" + resId;
            } else {
                CrashlyticsLogger.logWarning("SoundPlayer",
                        String.format(Locale.US, "Value for sound '%s' is not set", soundKey));
                return null;
            }
        }
    }

    /**
     * Static nested class that holds an explicit owner reference, so the listener carries no
     * implicit outer-instance link.
     */
    private static class CallStateListener extends PhoneStateListener {

        SoundPlayer owner;

        public CallStateListener(SoundPlayer owner) {
            this.owner = owner;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the idle state restores full volume. Every other call state, such as ringing or
            // off-hook, lowers the volume.
            if (state == TelephonyManager.CALL_STATE_IDLE)
                owner.restoreVolume();
            else
                owner.duck();
        }
    }

    /**
     * Registers for call-state updates as part of construction, so volume handling is active from
     * the moment the object exists.
     */
    public SoundPlayer(final Context ctx) {
        context = ctx;
        prefs = App.getPreferences();

        // Создание синтезатора для языка из настроек
        switch (prefs.getString("locale", LocaleManager.resolveLanguage(ctx))) {
                // Поддерживаются английский, хинди, армянский, грузинский, украинский и узбекский
            case "uk":
                speaker = new UkrainianSpeaker(ctx, this);
                break;

            case "uz":
                speaker = new UzbekSpeaker(ctx, this);
                break;

            case "ka":
                speaker = new GeorgianSpeaker(ctx, this);
                break;

            case "hi":
                speaker = new HindiSpeaker(ctx, this);
                break;

            case "hy":
                speaker = new ArmenianSpeaker(ctx, this);
                break;

            case "en":
                speaker = new EnglishSpeaker(ctx, this);
                break;

            default:
                // Any locale code other than the six listed falls back to the base
                // CurrencySpeaker.
                speaker = new CurrencySpeaker(ctx, this);
        }

        // Получаем TelephonyManager для слушания событий телефона
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Подписываемся на обновление состояния телефона
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Checked when a player is created, because the call-state listener only adjusts players that
     * are already playing.
     */
    private boolean isInCallMode() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    private void applyDuckVolume(MediaPlayer player) {
        if (player == null) return;
        // With la = 100 the volume is 1 - ln 90 / ln 100 = 1 - 4.4998 / 4.6052 ≈ 0.023, about 2.3%
        // of full volume on both channels.
        float la = 100;

        // Во время звонков сильно понижаем громкость
        float vol = (float)(1 - (Math.log(90) / Math.log(la)));
        player.setVolume(vol, vol);
    }

    /**
     * Runs from the primary player's completion listener after each playlist item ends. It moves
     * to the next item, or ends the playlist so one-shot sounds are accepted again.
     */
    private synchronized void playNextInPlaylist() {
        playlistIndex++;
        // For a three-item list, finishing the third item raises the index to 3, which equals the
        // size. The flag is cleared and the index is reset to 0.
        if (playlistIndex >= playlist.size()) {
            CrashlyticsLogger.logDebug("skat", "Плейлист воспроизведения закончен, снимаем блокировку");
            playlistActive = false;
            playlistIndex = 0;
        }
        else {
            CrashlyticsLogger.logDebug("skat", "Проигрываем следующий звук в списке, позиция: " + playlistIndex);
            Integer resourceId = playlist.get(playlistIndex);
            // A null entry ends the playlist early. Here the index is not reset, but playPlaylist
            // resets it on the next list.
            if (resourceId == null) {
                CrashlyticsLogger.logDebug("skat", "Список воспроизведения закончился");
                playlistActive = false;
                return;
            }
            playResource(resourceId);
        }
    }

    /**
     * Воспроизведение ресурса, по завершении переходит к следующему звуку плейлиста
     */
    private synchronized void playResource(int resource) {
        CrashlyticsLogger.logDebug("skat", "Воспроизводим звук " + resource);
        if (primaryPlayer != null) {
            CrashlyticsLogger.logDebug("skat", "Убиваем старый плеер");
            try {
                primaryPlayer.release();
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("skat", e.getLocalizedMessage());
            }
            primaryPlayer = null;
        }
        primaryPlayer = MediaPlayer.create(context, resource);
        // If the player cannot be created, the playlist flag is cleared so one-shot sounds are not
        // blocked. The remaining items are skipped.
        if (primaryPlayer == null) {
            CrashlyticsLogger.logDebug("skat", "Ошибка создания плеера для " + resource);
            playlistActive = false;
            return;
        }
        if (isInCallMode())
            applyDuckVolume(primaryPlayer);
        // Releases through the field rather than mp, then chains to the next item. Any exception
        // ends the playlist instead of leaving the flag stuck at true.
        primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (primaryPlayer != null) {
                        try {
                            primaryPlayer.release();
                        } catch (Exception e) {
                            CrashlyticsLogger.logDebug("skat", e.getLocalizedMessage());
                        }
                    }
                    primaryPlayer = null;

                    playNextInPlaylist();
                } catch (Exception e) {
                    CrashlyticsLogger.logError("skat", "Проблемы при воспроизведении звука");
                    playlistActive = false;
                }
            }
        });
        primaryPlayer.start();
    }

    /**
     * Restores both channels to 1.0, the MediaPlayer maximum, undoing applyDuckVolume.
     */
    private void applyFullVolume(MediaPlayer player) {
        if (player == null) return;
        player.setVolume(1.0f, 1.0f);
    }

    /**
     * Понизить громкость воспроизведения, если используется
     */
    public void duck() {
        // Each player has its own try block, so an IllegalStateException from one player's
        // isPlaying does not stop the others from being lowered. Only players that are currently
        // playing are changed.
        try {
            if (primaryPlayer != null)
                if (primaryPlayer.isPlaying())
                    applyDuckVolume(primaryPlayer);
        }
        catch (IllegalStateException e) {

        }
        try {
            if (forcedPlayer != null)
                if (forcedPlayer.isPlaying())
                    applyDuckVolume(forcedPlayer);
        }
        catch (IllegalStateException e) {

        }
        try {
            if (loopPlayer != null)
                if (loopPlayer.isPlaying())
                    applyDuckVolume(loopPlayer);
        }
        catch (IllegalStateException e) {

        }
    }

    /**
     * A null URI means the sound is disabled or unknown, so nothing plays. Playback goes through
     * playOneShotUri and is therefore dropped while a playlist is active.
     */
    public void playSound(String soundKey) {
        CrashlyticsLogger.logDebug("SoundPlayer", "Play sound " + soundKey);
        String sound = getSoundUri(context, soundKey);
        if (sound != null)
            playOneShotUri(sound);
    }

    public synchronized void playLoopingSound(String soundKey) {
        CrashlyticsLogger.logDebug("SoundPlayer", "Play infinite sound " + soundKey);
        // Stopping the previous loop first keeps at most one looping player alive. Without it, the
        // old player would keep looping with no reference left to stop it.
        stopLoopingSound();

        // Получаем uri звука
        String soundValue = getSoundUri(context, soundKey);
        if (soundValue == null) return;

        // Проигрываем зацикленный звук
        loopPlayer = MediaPlayer.create(context, Uri.parse(soundValue));
        if (loopPlayer == null) {
            CrashlyticsLogger.logWarning("SoundPlayer", "Infinite player is not created");
            return;
        }
        // No completion listener is set. The sound repeats until stopLoopingSound is called.
        loopPlayer.setLooping(true);
        if (isInCallMode())
            applyDuckVolume(loopPlayer);
        loopPlayer.start();
    }

    /**
     * Воспроизводит список из id ресурсов, последовательно, останавливается по готовности
     */
    public synchronized void playPlaylist(List<Integer> resources) {
        // The flag is set before the size check, and an empty list clears it again straight away.
        playlistActive = true;
        playlist = resources;
        if (playlist.size() == 0) {
            playlistActive = false;
            return;
        }

        // The index is reset because stopMainPlayer ends a playlist without resetting it, so it
        // may hold a stale position.
        playlistIndex = 0;
        CrashlyticsLogger.logDebug("skat", "Воспроизводим список длиной в " + resources.size());
        // Only the first item is started here. Each later item is started by the completion
        // listener set in playResource.
        playResource(resources.get(0));
    }

    /**
     * Воспроизвести одиночный звук, если не играет плейлист
     */
    public synchronized void playOneShotResource(int resource) {
        CrashlyticsLogger.logDebug("skat", "Воспроизводим одиночный звук " + resource);
        if (playlistActive) {
            CrashlyticsLogger.logDebug("skat", "игнорируем воспроизведение, проигрывается список");
            return;
        }

        if (primaryPlayer != null) {
            CrashlyticsLogger.logDebug("skat", "Убиваем старый плеер");
            try {
                primaryPlayer.release();
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("skat", e.getLocalizedMessage());
            }
            primaryPlayer = null;
        }
        primaryPlayer = MediaPlayer.create(context, resource);
        if (primaryPlayer == null) return;
        if (isInCallMode())
            applyDuckVolume(primaryPlayer);

        // The listener releases mp but leaves the field pointing at the released player. This is
        // why later release calls and isPlaying checks on primaryPlayer sit inside try blocks.
        primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Закончили проигрывать - убиваем плеер
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        CrashlyticsLogger.logError("skat", "Проблемы при воспроизведении одиночного звука");
                    }
                }
            }
        });
        try {
            primaryPlayer.start();
        } catch (Exception e) {
            CrashlyticsLogger.logError("skat", "Проблемы при началом воспроизведении одиночного звука");
        }
    }

    /**
     * Воспроизвести одиночный звук по uri, если не играет плейлист
     */
    public synchronized void playOneShotUri(String uri) {
        CrashlyticsLogger.logDebug("skat", "Воспроизводим одиночный звук " + uri);
        if (playlistActive) {
            CrashlyticsLogger.logDebug("skat", "игнорируем воспроизведение, проигрывается список");
            return;
        }

        if (primaryPlayer != null) {
            CrashlyticsLogger.logDebug("skat", "Убиваем старый плеер");
            try {
                primaryPlayer.release();
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("skat", e.getLocalizedMessage());
            }
            primaryPlayer = null;
        }
        try {
            primaryPlayer = MediaPlayer.create(context, Uri.parse(uri));
        } catch (IllegalStateException e) {
            CrashlyticsLogger.logWarning("SoundPlayer", "Проблемы при воспроизведении одиночного звука: "
                    + e.toString());
        }
        // MediaPlayer.create returns null when the URI cannot be opened. In that case the call
        // ends quietly.
        if (primaryPlayer == null) return;
        if (isInCallMode())
            applyDuckVolume(primaryPlayer);

        primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Закончили проигрывать - убиваем плеер
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        CrashlyticsLogger.logError("skat", "Проблемы при воспроизведении одиночного звука");
                    }
                }
            }
        });
        try {
            primaryPlayer.start();
        } catch (Exception e) {
            CrashlyticsLogger.logError("skat", "Проблемы при началом воспроизведении одиночного звука");
        }
    }

    /**
     * Воспроизведение ресурса в форсированном режиме
     */
    public synchronized void playForced(int resource) {
        CrashlyticsLogger.logDebug("skat", "Воспроизводим звук (принудительно) " + resource);

        forcedPlayer = MediaPlayer.create(context, resource);
        if (forcedPlayer == null) {
            CrashlyticsLogger.logDebug("skat", "Ошибка созднаия плеера");
            return;
        }
        forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Закончили проигрывать - убиваем плеер
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashlyticsLogger.logError("skat", "Ошибка при удалении плеера");
                    }
                }
            }
        });
        // The lowered volume is set before start, so a forced sound during a call never starts at
        // full volume.
        if (isInCallMode())
            applyDuckVolume(forcedPlayer);
        forcedPlayer.start();
    }

    /**
     * Остановить главный плеер
     */
    public synchronized void stopMainPlayer() {
        if (primaryPlayer == null) return;

        try {
            if (primaryPlayer.isPlaying()) {
                primaryPlayer.stop();
                try {
                    // The method is synchronized, so other playback calls wait during this 50 ms
                    // pause.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (IllegalStateException e) {

        }

        try {
            primaryPlayer.release();
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("SoundPlayer", e.getLocalizedMessage());
        }
        primaryPlayer = null;
        // Cleared even when the player was not playing, so an interrupted playlist cannot leave
        // one-shot sounds blocked.
        playlistActive = false;
    }

    /**
     * Остановить плеер, зацикленно проигрывающий звук
     */
    public synchronized void stopLoopingSound() {
        if (loopPlayer == null) return;
        if (loopPlayer.isPlaying()) {
            loopPlayer.stop();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        loopPlayer.release();
        loopPlayer = null;
    }

    /**
     * Mirror of duck, called when the call state returns to idle. Only players still playing are
     * set back to full volume, each in its own try block.
     */
    public void restoreVolume() {
        try {
            if (primaryPlayer != null)
                if (primaryPlayer.isPlaying())
                    applyFullVolume(primaryPlayer);
        }
        catch (IllegalStateException e) {

        }
        try {
            if (forcedPlayer != null)
                if (forcedPlayer.isPlaying())
                    applyFullVolume(forcedPlayer);
        }
        catch (IllegalStateException e) {

        }
        try {
            if (loopPlayer != null)
                if (loopPlayer.isPlaying())
                    applyFullVolume(loopPlayer);
        }
        catch (IllegalStateException e) {

        }
    }
}
