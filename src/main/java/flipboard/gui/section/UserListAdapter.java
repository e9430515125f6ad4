/*
 * Lists users for a FindFriendsFragment by reading its items and hasMore fields directly rather
 * than keeping a copy. Positions below items.size() are user rows (type 0). When hasMore is set,
 * one extra trailing position shows a loading row (type 1). The owner must call refresh after
 * changing either field. Tapping a user row opens that user's section, and each row's follow
 * button is tied to the matching section of the current user.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.core.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;
import app.feed.text.UiUtils;

class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private FindFriendsFragment fragment;
	private String navFrom;

	public UserListAdapter(FindFriendsFragment fragment, String navFrom) {
		this.fragment = fragment;
		this.navFrom = navFrom;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// Loading rows (type 1) have nothing to bind.
		switch (holder.getItemViewType()) {
		case 0:
			FeedSectionLink item = getItem(position);
			((UserViewHolder) holder).bind(item);
			break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 0:
			return new UserViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row, parent, false));
		case 1:
			return new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));
		}
		// Reached only for a view type other than 0 or 1, which getItemViewType never returns.
		return null;
	}

	/**
	 * Returns null past the end of the list, which is the loading row's position.
	 */
	private FeedSectionLink getItem(int position) {
		if (position < fragment.items.size()) {
			return fragment.items.get(position);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		// For example, 20 items with hasMore set gives 21 rows, and position 20 is the loading
		// row.
		int count = fragment.items.size();
		if (fragment.hasMore) {
			count++;
		}
		return count;
	}

	/** Shows the fragment's current users again; call after its list or hasMore changed. */
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, so an item's id changes when the list shifts.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < fragment.items.size()) {
			return 0;
		} else {
			return 1;
		}
	}

	class LoadingViewHolder extends RecyclerView.ViewHolder {

		public LoadingViewHolder(View itemView) {
			super(itemView);
		}
	}

	class UserViewHolder extends RecyclerView.ViewHolder {
		FeedSectionLink link;
		UsernameTextView title;
		TextView description;
		ImageView avatar;
		FollowButton followButton;

		public UserViewHolder(View itemView) {
			super(itemView);
			title = (UsernameTextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
			avatar = (ImageView) itemView.findViewById(R.id.avatar_image);
			followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
			followButton.setInverted(false);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// link is null until bind has run for this holder.
					if (link != null) {
						SectionLauncher.from(link).launchSection(itemView.getContext(), navFrom);
					}
				}
			});
		}

		void bind(FeedSectionLink link) {
			this.link = link;
			this.title.setText(link.title);
			this.title.setVerifiedType(link.verifiedType);
			UiUtils.setTextOrHide(this.description, link.description);
			ImageLoader.with(avatar.getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(link.image).into(avatar);
			// The button follows or unfollows the current user's section for this link, and
			// records navFrom as the origin.
			followButton.setSection(FlipboardManager.getInstance().getUser().getSectionForLink(link));
			followButton.setFrom(navFrom);
		}
	}
}
