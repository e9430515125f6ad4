/*
 * Holds a feed item together with its place in a franchise (title, footer title, remote id, page
 * number and page count) and saves it to or restores it from a Bundle. Only the item's id and
 * section id are stored for the item itself, and fromBundle looks it up again in the user's
 * sections. Restoring therefore returns null when the section or the item can no longer be found.
 * Both methods use the same keys, so a key change must be made in both.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchiseGroupItem {
	final public FeedItem item;

	String title;
	public String footerTitle;
	/**
	 * -1 marks an unset page position; fromBundle reads the stored ints, and Bundle.getInt gives 0
	 * for a missing key.
	 */
	public int pageInFranchise = -1;
	public int totalPagesInFranchise = -1;
	String remoteId;

	public FranchiseGroupItem(FeedItem item) {
		this.item = item;
	}

	public static FranchiseGroupItem fromBundle(Bundle bundle) {
		String sectionId = bundle.getString("franchiseGroupItemSectionId");
		Section section =  FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
		if (section != null) {
			FeedItem item = section.findItem(bundle.getString("franchiseGroupItemId"));
			if (item != null) {
				FranchiseGroupItem groupItem = new FranchiseGroupItem(item);
				groupItem.pageInFranchise = bundle.getInt("pageInFranchise");
				groupItem.totalPagesInFranchise = bundle.getInt("totalPagesInFranchise");
				groupItem.remoteId = bundle.getString("remoteid");
				groupItem.title = bundle.getString("title");
				groupItem.footerTitle = bundle.getString("footerTitle");
				return groupItem;
			}
		}

		return null;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("franchiseGroupItemId", item.getId());
		b.putString("franchiseGroupItemSectionId", item.getSectionID());
		b.putString("title", title);
		b.putString("footerTitle", footerTitle);
		b.putString("remoteid", remoteId);
		b.putInt("pageInFranchise", pageInFranchise);
		b.putInt("totalPagesInFranchise", totalPagesInFranchise);
		return b;
	}
}
