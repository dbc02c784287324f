/*
 * Binds each playlist row from two shared sources. The Playlist gives the text, the current index
 * and the player state; the cache map registered as audio_cache.dat in AudioCacheService gives the
 * download state. Listeners are attached once per holder in onCreateViewHolder and read
 * holder.position, which each bind rewrites, so a recycled row reports the track it now shows. A
 * long press runs addRowActions and then the screen's ContextMenuListener on the same menu.
 */
package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title, description and its offline-copy
 * and playing state, with the current track marked (activated). A tap goes to the item listener;
 * a long press builds the row's context menu: the download, play and copy actions (groups 11-19)
 * that the row's state allows, then the screen's own items.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	/** The cache file every screen selects, so its offline copies are shown here. */
	private static final String SHARED_CACHE = "audio_cache.dat";

	/**
	 * The group id tells the screen which action was picked, and each item's item id is the row
	 * position, so the handler gets both the action and the track from one MenuItem.
	 */
	static final int GROUPID_DOWNLOAD_AND_PLAY = 11;
	static final int GROUPID_DOWNLOAD = 12;
	static final int GROUPID_CANCEL_DOWNLOAD = 13;
	static final int GROUPID_PLAY_AND_RESTART = 14;
	static final int GROUPID_PLAY = 15;
	static final int GROUPID_PAUSE = 16;
	static final int GROUPID_STOP = 17;
	static final int GROUPID_REPLAY = 18;
	static final int GROUPID_DELETE = 19;

	interface ItemClickListener
	{
		void onItemClick(int position);
	}

	interface ContextMenuListener
	{
		void onRowCreateContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final TextView status;
		/**
		 * Rewritten on every bind; the click and menu listeners read it when they fire rather than
		 * capturing a position.
		 */
		int position;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			status = (TextView) row.findViewById(R.id.status);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int layoutResId;
	/**
	 * May be null, which reads as an empty list: getItemCount gives 0 and getItem gives null.
	 */
	private Playlist playlist;

	AudioListAdapter(Context context, ItemClickListener itemClickListener,
					 ContextMenuListener contextMenuListener, Playlist playlist, int layoutResId)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is redrawn, because a new playlist can differ in size, order and current
		// track.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position)
	{
		// Null for a missing playlist or an out-of-range position, so binding and menu building
		// skip that row.
		return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated without attaching to the parent, because RecyclerView adds the row itself.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (itemClickListener != null)
					itemClickListener.onItemClick(holder.position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Row actions are added first, so the screen's own items follow them in the menu.
				addRowActions(menu, holder.position);
				if (contextMenuListener != null)
					contextMenuListener.onRowCreateContextMenu(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		holder.position = position;
		AudioItem item = getItem(position);
		if (item == null)
			return;
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The description line collapses when it is null or empty, so the row shrinks to the
		// title.
		holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);

		StringBuilder state = new StringBuilder();
		AudioService.PlayerState playerState = getPlayerState(position);
		if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing))
			state.append(context.getString(R.string.audio_row_playing));
		else if (playerState == AudioService.PlayerState.Paused)
			state.append(context.getString(R.string.audio_row_paused));
		// Example: a playing track that also has a kept copy shows the playing text, a middle dot,
		// then the cached text; with neither, the status line is hidden.
		int cacheState = getCacheStateText(getCacheItem(item));
		if (cacheState != 0)
			state.append((state.length() > 0) ? " \u00b7 " : "").append(context.getString(cacheState));
		holder.status.setText(state);
		holder.status.setVisibility((state.length() > 0) ? View.VISIBLE : View.GONE);
		// Marks the current track's row; playlist is non-null here because getItem returned an
		// item.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	/** The player state of the playlist's current track; null for the other rows. */
	private AudioService.PlayerState getPlayerState(int position)
	{
		// Only the current row has a player state, so every other row shows no playing or paused
		// text.
		return ((playlist != null) && (position == playlist.getCurrentIndex())) ? playlist.playerState : null;
	}

	private static CacheItem getCacheItem(AudioItem item)
	{
		// An unregistered map or a null uri falls back to an empty item, so callers need no null
		// check.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE);
		CacheItem cacheItem = ((cacheMap != null) && (item.uri != null)) ? cacheMap.getItem(item.uri) : null;
		return (cacheItem != null) ? cacheItem : CacheItem.empty();
	}

	private static int getCacheStateText(CacheItem cacheItem)
	{
		// A kept copy outranks any status, so a flagged item reads as cached even while it has a
		// status; a null status shows nothing.
		if (cacheItem.flagged)
			return R.string.audio_row_cached;
		if (cacheItem.status == null)
			return 0;
		switch (cacheItem.status)
		{
			case QUEUED:
				return R.string.audio_row_queued;
			case DOWNLOADING:
				return R.string.audio_row_downloading;
			case ERROR:
				return R.string.audio_row_download_failed;
			default:
				return 0;
		}
	}

	/** Adds the groups 11-19 that the row's offline copy and playing state allow. */
	void addRowActions(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
			return;
		boolean live = item.streamInfo.isLive();
		if (item.isDownloadable() && !live)
		{
			CacheItem cacheItem = getCacheItem(item);
			// The row gets one download choice: cancel while queued or downloading, delete when a
			// copy is kept, otherwise download-and-play plus download.
			if ((cacheItem.status == CacheItem.Status.QUEUED) || (cacheItem.status == CacheItem.Status.DOWNLOADING))
			{
				menu.add(GROUPID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.flagged)
			{
				menu.add(GROUPID_DELETE, position, 0, R.string.audio_context_menu_delete);
			} else
			{
				menu.add(GROUPID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUPID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}

		// Example: the current row while stopped gets PLAY_AND_RESTART, the current row while
		// paused gets PLAY, and any other row gets PLAY because its player state is null.
		AudioService.PlayerState playerState = getPlayerState(position);
		boolean current = (playlist != null) && (position == playlist.getCurrentIndex());
		if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing))
		{
			menu.add(GROUPID_PAUSE, position, 0, R.string.audio_context_menu_pause);
		} else if (playerState == AudioService.PlayerState.Paused)
		{
			menu.add(GROUPID_PLAY, position, 0, R.string.audio_context_menu_play);
		} else
		{
			menu.add(current ? GROUPID_PLAY_AND_RESTART : GROUPID_PLAY, position, 0, R.string.audio_context_menu_play);
		}
		// Stop and rewind appear only while the current track is open; rewind is left out for live
		// streams.
		if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing)
				|| (playerState == AudioService.PlayerState.Paused))
		{
			menu.add(GROUPID_STOP, position, 0, R.string.audio_context_menu_stop);
			if (!live)
				menu.add(GROUPID_REPLAY, position, 0, R.string.audio_context_menu_rewind);
		}
	}
}
