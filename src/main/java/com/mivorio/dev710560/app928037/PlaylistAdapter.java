/*
 * Shows a Playlist as RecyclerView rows and sends taps and long presses back to the screen as
 * track indices. The playlist field is the only data source: the count, item and bind methods all
 * read it. A null playlist yields zero rows, so binding never runs without one. Each RowHolder
 * wires its row to clickListener and menuListener once, when the row is created. It then reports
 * the row's current adapter position rather than the position it was bound at.
 */
package com.mivorio.dev710560.app928037;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as list rows: each row shows its track's title and description, the current
 * track in bold with what the player does with it. A tap plays the row's track; a long press opens
 * the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int trackIndex);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * The inflated layout must contain row_title, row_description and row_state, because RowHolder
	 * looks up all three ids.
	 */
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Swapping the whole playlist cannot be described row by row, so notifyDataSetChanged
		// rebinds every visible row.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, or null. */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Passing the parent without attaching lets its layout params apply while RecyclerView
		// adds the row itself.
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// RecyclerView binds only positions below getItemCount, so playlist is non-null here.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Only the current row shows a state, and only while the player is not Stopped. Every
		// other row hides the label with GONE so it takes no space.
		boolean playing = current && playlist.playerState != AudioService.PlayerState.Stopped;
		holder.state.setText(playing ? playlist.playerState.name() : "");
		holder.state.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the data changed and
			// layout has not yet run, so listeners may receive -1.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
