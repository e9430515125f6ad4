/*
 * Shows a tabbed pager of friend-suggestion lists, with one FindFriendsFragment per source.
 * onCreate reads the user id and navigation origin that newInstance stored in the arguments.
 * onCreateView then picks the sources, builds an adapter that creates each page lazily and caches
 * it by index in pages, and links the pager to the tab strip. It submits a usage event the first
 * time this instance creates its view.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapters.IconPagerAdapter;
import flipboard.activities.FlipboardFragment;
import flipboard.core.R;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapApi2;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class SuggestedUsersFragment extends FlipboardFragment {
	String userId;
	List<String> sources;
	/**
	 * Holds pages keyed by tab index. It is replaced with an empty array on every onCreateView, so
	 * a recreated view builds its pages again.
	 */
	SparseArray<Fragment> pages;
	private String navFrom;
	/**
	 * Stays zero until the first onCreateView finishes. Only that first call submits the show
	 * event, because the field is set after the check.
	 */
	private long lastShownTime = 0;

	public static SuggestedUsersFragment newInstance(String uid, String navFrom) {
		SuggestedUsersFragment fragment = new SuggestedUsersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("argument_user_id", uid);
		bundle.putString("argument_nav_from", navFrom);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		userId = arguments.getString("argument_user_id");
		navFrom = arguments.getString("argument_nav_from");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The contacts-based tab is added only while READ_CONTACTS is granted. The check runs on
		// every view creation, so a later grant adds the tab the next time the view is built.
		if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS,
				getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			sources = Arrays.asList("flipboard", "twitter", FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
		} else {
			sources = Arrays.asList("flipboard", "twitter");
		}
		pages = new SparseArray<>();
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
		ViewPager pager = (ViewPager) view.findViewById(R.id.suggested_users_pager);
		IconPagerAdapter adapter = new IconPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				// Reuses the cached fragment for this index. Otherwise it builds one and caches it
				// so later calls return the same instance.
				Fragment fragment = pages.get(i);
				if (fragment == null) {
					fragment = new FindFriendsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid", userId);
					String source = sources.get(i);
					// The email source gets only a listType. Any other source, such as "twitter",
					// gets SUGGESTED_FOLLOWERS plus its name as serviceId.
					if (source.equals(FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
						bundle.putString("listType", FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
					} else {
						bundle.putString("listType", FlapApi2.FollowType.SUGGESTED_FOLLOWERS.name());
						bundle.putString("serviceId", source);
					}
					fragment.setArguments(bundle);
					pages.put(i, fragment);
				}
				return fragment;
			}

			@Override
			public int getPageIconResId(int i) {
				String source = sources.get(i);
				if ("flipboard".equals(source)) {
					return R.drawable.find_friends_flipboard;
				} else if ("twitter".equals(source)) {
					return R.drawable.find_friends_twitter;
				} else if (FlapApi2.FollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(source)) {
					return R.drawable.find_friends_contacts;
				} else if ("weibo".equals(source)) {
					return R.drawable.find_friends_weibo;
				}
				// Zero means no icon resource for an unrecognised source.
				return 0;
			}

			@Override
			public int getCount() {
				return sources.size();
			}
		};
		pager.setAdapter(adapter);

		SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.suggested_users_tab_strip);
		// The tab strip starts at index 0 and takes its icons from this adapter.
		tabLayout.setViewPager(0, pager, adapter);

		if (lastShownTime == 0) {
			UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
		}

		lastShownTime = SystemClock.elapsedRealtime();
		return view;
	}
}
