/*
 * The adapter reads every row from the Playlist it holds, and setPlaylist swaps that playlist and
 * redraws all rows. Each holder passes a tap or long press to the two listeners with its current
 * adapter position, so the screen decides what selecting a track or its menu does. Rows are
 * inflated from the layout id given at construction, which must contain row_title, row_description
 * and row_current.
 */
package com.mivorio.dev722938.app833312;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the current-track mark. A tap selects the track; a
 * long press opens the track menu that the screen builds.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int track);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int track);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; the count is then 0, so no row is bound.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		// Unlike onBindViewHolder, this checks the index, so callers may pass any position.
		return (playlist != null && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A track with no title shows its url instead.
		holder.title.setText(item.title == null || item.title.isEmpty() ? item.url : item.title);
		holder.description.setText(item.description);
		// GONE drops the description's space when there is no text.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the mark's space in every row.
		holder.current.setVisibility(playlist.isCurrentTrack(position) ? View.VISIBLE : View.INVISIBLE);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View current;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so it follows inserts and moves; it is
			// RecyclerView.NO_POSITION (-1) if the row has left the data set.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
