/*
 * Binds a Playlist to a RecyclerView, one row per item. Each bind derives the row's status text
 * from the playlist's current index and playbackState plus the item's entry in the shared
 * audio_cache.dat index, so callers refresh rows through setPlaylist or change notifications.
 * Clicks and long presses are resolved to the holder's current adapter position and passed to the
 * screen's listeners. The adapter then appends its own menu items after whatever the screen added.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a playlist screen: one row per playlist item with its title, description and
 * a mark for the playing, paused, downloading or downloaded track. A long press builds the
 * screen's context menu, then adds the playback and download groups 11 to 19.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Every row is redrawn, since the whole list may differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; onBindViewHolder relies on a playlist being present, as
     * getItemCount is 0 without one.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the holder is created, so a
                // recycled holder reports the row it now shows; during a layout change it can be
                // NO_POSITION.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuCreator.onCreateContextMenu(menu, position);
                addPlaybackGroups(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        CacheItem cacheItem = getCacheItem(item);
        int stateResId = 0;
        // The order sets priority: the current row's Playing or Paused mark beats download state,
        // and an active download beats the cached mark, so a playing track that is also downloaded
        // shows only the playing text; zero means an empty label.
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            stateResId = R.string.row_state_playing;
        } else if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            stateResId = R.string.row_state_paused;
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            stateResId = R.string.row_state_downloading;
        } else if (cacheItem.downloaded) {
            stateResId = R.string.row_state_cached;
        }
        holder.state.setText(stateResId != 0 ? context.getString(stateResId) : "");
    }

    /**
     * Groups handled by every screen's onContextItemSelected; the item id is the position.
     */
    private void addPlaybackGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Without a playlist getItem gives null, so the menu keeps only the screen's own items.
        if (item == null) {
            return;
        }
        // Exactly one branch applies, so a row never offers both cancel and delete; downloaded is
        // tested before the state, so a downloaded item still in QUEUED state shows the play and
        // delete items.
        if (item.isCacheable()) {
            CacheItem cacheItem = getCacheItem(item);
            if (cacheItem.downloaded) {
                menu.add(14, position, 0, R.string.audio_context_menu_play_now);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current row gets playback items: Playing offers pause and stop, Paused offers
        // play and stop, and Preparing or Stopped add nothing.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    /** The item's entry in the shared cache index, CacheItem.empty() when none. */
    private static CacheItem getCacheItem(AudioItem item) {
        // A null map means the index is not registered, and every row then shows no download
        // state.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        return map != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        /**
         * The three views are looked up once per holder, so binding does no view search.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            description = (TextView)itemView.findViewById(R.id.row_description);
            state = (TextView)itemView.findViewById(R.id.row_state);
        }
    }
}
