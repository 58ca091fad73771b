package io.landaria.player.plugin;

import androidx.annotation.Nullable;

import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Datas.main.AbsAudios;
import io.landaria.player.Datas.models.FragmentHolder;
import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Datas.states.BaseState;
import io.landaria.player.Fragments.BaseFragment;
import io.landaria.player.Fragments.MenuFragment;
import io.landaria.player.Fragments.PrefFragment;
import io.landaria.player.Helpers.CoverImageTagScanner;
import io.landaria.player.Helpers.CoverImageTagWriter;
import io.landaria.player.Services.PlayerCallback;

/**
 * A source of audio (the phone's library, VK). PluginManager keeps the installed ones; each gives
 * its drawer tab, settings block, screens, state and cover tag reader/writer.
 */
public abstract class AbsPlugin<S extends AbsState<?>> {

    /** Unique id of the plugin; PluginManager.findPlugin looks plugins up by it. */
    public abstract String getName();

    /** Orders the plugins (ascending) in PluginManager and so in the drawer. */
    public abstract int getTitleRes();

    public abstract boolean isAvailable();

    /** The plugin's saved state: which of its lists was open last. */
    public abstract S getState();

    public abstract FragmentHolder createFragmentContext();

    public abstract AbsMenuController createMenuTab(MenuFragment menuFragment);

    @Nullable
    public abstract PrefPlugin createPrefPlugin(PrefFragment prefFragment);

    public abstract CoverImageTagScanner createScanner();

    public abstract CoverImageTagWriter createWriter();

    /**
     * The list of this plugin that holds the given audio, to open it there; null when the plugin
     * has none.
     */
    @Nullable
    public PluginContext createAudioContext(AbsAudio audio) {
        return null;
    }

    /** A listener the playback service informs of the playing track, or null. */
    @Nullable
    public PlayerCallback getService() {
        return null;
    }

    /** Called when the file of one of this plugin's audios moved to newPath. */
    public void onAudioPathChanged(AbsAudio audio, String newPath, BaseState state) {
    }

    /** Called when a cached file of this plugin was deleted. */
    public void onPathUpdated(String path, @Nullable Long audioId, long cachedTime) {
    }

    /** A screen of a plugin opened on one of its lists, at the position of an audio. */
    public static class PluginContext extends FragmentHolder {
        public final AbsState<?> state;
        public final AbsAudios<?> audios;
        public final int index;

        public PluginContext(BaseFragment fragment, AbsState<?> state, AbsAudios<?> audios, int index) {
            super(fragment, state);
            this.state = state;
            this.audios = audios;
            this.index = index;
        }
    }
}
