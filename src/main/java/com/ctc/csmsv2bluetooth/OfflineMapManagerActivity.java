/*
 * Lists the cities offered by the offline map SDK and lets the user download, pause, resume,
 * update and delete their map packages. The screen has two ViewPager pages: an expandable city
 * list, and a download manager that holds a downloading list and a downloaded list. All three
 * adapters share the single MKOfflineMap created in onCreate. The SDK reports progress through
 * onGetOfflineMapState, which updates the visible downloading row and, once a task finishes,
 * re-queries both manager lists. offlineMap must be initialised before the pages are built,
 * because the adapters query it when they are constructed.
 */
package com.ctc.csmsv2bluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.ctc.apps.model.CityItem;
import com.ctc.apps.util.ListViewUtil;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 离线地图下载Activity
 *
 */
public class OfflineMapManagerActivity extends BaseActivity implements
		MKOfflineMapListener {

	/**
	 * Created and initialised in onCreate and destroyed in onDestroy; every start, pause, remove
	 * and query in this class goes through this instance.
	 */
	private MKOfflineMap offlineMap = null;
	private TextView cityListTab, downloadManagerTab;
	private ViewPager viewPager;
	private ImageView cursorImage;
	/** 指示条宽度 */
	private int cursorWidth;
	/** 每个指示条间的距离 */
	private int cursorOffset = 0;
	/** ViewPager当前页码 */
	private int currentPage = 0;
	private ListView cityListView, downloadedListView;
	/**
	 * Read by onGetOfflineMapState to find a row's child view, and by
	 * DownloadingAdapter.notifyDataSetChanged to refit the list height.
	 */
	private static ListView downloadingListView;
	/** 可下载城市列表 */
	private CityListAdapter cityAdapter;
	private static DownloadingAdapter downloadingAdapter;
	private DownloadedAdapter downloadedAdapter;
	private View cityListPage, downloadManagerPage;
	/**
	 * Page order fixes the indices used elsewhere: 0 is the city list and 1 is the download
	 * manager, which startDownload and the tab listeners switch to.
	 */
	private List<View> pageViews;

	@Override
	public int getLayoutId() {
		return R.layout.offline_map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.action_offline_map);
		// Initialised before initPages, because the city adapter and getDownloadingTasks read from
		// it while the pages are built.
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		// The cursor is measured before initPages creates MyOnPageChangeListener, which copies
		// cursorWidth and cursorOffset into tabWidth when it is constructed.
		initCursor();
		initTabs();
		initPages();
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy so the SDK stops holding this listener.
		offlineMap.destroy();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void initPages() {
		// Initiate ViewPager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		cityListPage = inflater.inflate(R.layout.city_list, null);
		cityListView = (ListView) cityListPage.findViewById(R.id.city_listView);
		cityAdapter = new CityListAdapter();
		downloadingAdapter = new DownloadingAdapter(getDownloadingTasks());
		cityListView.setAdapter(cityAdapter);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The tag is set in CityListAdapter.getView, so the clicked row's CityItem matches
				// the current list contents even after rows shift on expand or collapse.
				CityItem item = (CityItem) view.getTag(R.id.tag_record);
				boolean expanded = item.expanded;
				ArrayList<CityItem> children = item.children;
				// A group with children toggles open or closed; a leaf row either jumps to the
				// manager page if it is already downloading or starts a new download.
				if (children != null && !expanded) {
					// 显示地名列表
					cityAdapter.insertCities(pos + 1, children);
					cityAdapter.notifyDataSetChanged();
					item.expanded = true;
					// 记忆上次选项
					cityListView.setSelection(pos);
				} else if (children != null && expanded) {
					// 已展开就收缩
					cityAdapter.removeCities(children);
					cityAdapter.notifyDataSetChanged();
					item.expanded = false;
				} else if (item.downloading){
					viewPager.setCurrentItem(1);//该城市已在下载列表中，跳到该页
				} else {
					startDownload(item);
				}
			}
		});
		downloadManagerPage = inflater.inflate(R.layout.download_manager, null);
		downloadingListView = (ListView) downloadManagerPage
				.findViewById(R.id.downloading_listview);
		downloadingListView.setEmptyView(downloadManagerPage
				.findViewById(R.id.empty_view));
		downloadingListView.setAdapter(downloadingAdapter);
		downloadedListView = (ListView) downloadManagerPage
				.findViewById(R.id.downloaded_listview);
		downloadedListView.setEmptyView(downloadManagerPage
				.findViewById(R.id.no_downloaded));

		downloadedAdapter = new DownloadedAdapter(getDownloadedTasks());
		downloadedListView.setAdapter(downloadedAdapter);
		// The downloaded list's height is fitted once here. After that,
		// DownloadedAdapter.notifyDataSetChanged refits it on each change.
		ListViewUtil.fitHeightToContent(downloadedListView);

		// Add items to the List
		pageViews.add(cityListPage);
		pageViews.add(downloadManagerPage);
		viewPager.setAdapter(new MyViewPagerAdapter(pageViews));// Set the
																// current
																// viewpagers
																// content
		viewPager.setCurrentItem(0);// Set current viewpagers item to be 0
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 开始下载
	 * @param item
	 */
	protected void startDownload(CityItem item) {
		// Setting the flag first means the city row's button is disabled on its next bind, and row
		// clicks redirect to the manager page.
		item.downloading = true;
		offlineMap.start(item.cityID);
		// The list is re-queried from the SDK after start, so the new task appears in the
		// downloading list before the page switches to it.
		downloadingAdapter.reload();
		downloadingAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(1);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTabs() {
		cityListTab = (TextView) findViewById(R.id.tv_city_list);
		downloadManagerTab = (TextView) findViewById(R.id.tv_download_manager);
		cityListTab.setOnClickListener(new TabClickListener(0));
		downloadManagerTab.setOnClickListener(new TabClickListener(1));
	}

	/**
	 * 初始化指示条
	 */
	@SuppressWarnings("deprecation")
	private void initCursor() {
		cursorImage = (ImageView) findViewById(R.id.cursor);
		Bitmap cursor = BitmapFactory.decodeResource(getResources(),
				R.drawable.indicator);
		cursorWidth = cursor.getWidth();//calculate the width
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the cursor within half the screen width. With a 1080 px screen and a 100 px
		// indicator, the offset is (540 - 100) / 2 = 220.
		cursorOffset = ((screenW / 2) - cursorWidth) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(cursorOffset, 0);
		// The image matrix shifts the drawn cursor, so the translate animations in
		// MyOnPageChangeListener start from this offset.
		cursorImage.setImageMatrix(matrix);// Set animation initial position
	}

	/**
	 * ViewPager分页事件
	 */
	private class TabClickListener implements View.OnClickListener {
		/**
		 * The page index this tab selects: 0 for the city list and 1 for the download manager.
		 */
		private int tabIndex = 0;

		public TabClickListener(int i) {
			this.tabIndex = i;
		}

		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	/**
	 * ViewPager滑动事件
	 */
	public class MyOnPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
		/**
		 * One tab's width in pixels. With the numbers from initCursor, this is 220 * 2 + 100 =
		 * 540, exactly half the screen.
		 */
		int tabWidth = cursorOffset * 2 + cursorWidth;

		public void onPageSelected(int pos) {
			// Animates from the previous page's slot to the new one, for example from 0 to 540
			// when moving from page 0 to page 1. currentPage is updated right after so the next
			// move starts from here.
			Animation animation = new TranslateAnimation(tabWidth * currentPage, tabWidth * pos, 0, 0);
			currentPage = pos;
			// Fill-after keeps the cursor at its end position instead of snapping back when the
			// animation finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursorImage.startAnimation(animation);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
		public void onPageScrollStateChanged(int state){}
	}

	/**
	 * ViewPager适配器，布局切换
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> pages;

		public MyViewPagerAdapter(List<View> list) {
			pages = list;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is returned as the key object, which is why isViewFromObject
			// can compare by identity.
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 离线地图下载状态变化事件
	 * type 0：下载进度更新，6：新增离线包
	 */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case 0:
			// For type 0, state carries the city ID whose progress changed.
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			// 处理下载进度更新提示
			if (update != null) {
				// The row of the city the callback names, or -1 when it has none. Its child view
				// is counted from the first row the list shows.
				int index = downloadingAdapter.findDownloadingIndex(state);
				// ViewGroup.getChildAt returns null for out-of-range indices, so rows that are
				// scrolled off screen, and an index of -1, skip the update below.
				View item = downloadingListView.getChildAt(index - downloadingListView.getFirstVisiblePosition());
				if (item != null && downloadingAdapter.items.size() > 0) {
					DownloadingAdapter.DownloadingViewHolder holder = (DownloadingAdapter.DownloadingViewHolder) item.getTag();
					holder.progressBar.setProgress(update.ratio);
					holder.ratioText.setText(String.format("%d%%", update.ratio));
					// The stored ratio is changed only for a row that is laid out; off-screen rows
					// show the SDK's value after the next reload.
					downloadingAdapter.items.get(index).ratio = update.ratio;
					// A finished download, or one with status 4, is moved out of the downloading
					// list by re-querying both lists.
					if (update.ratio == 100 || update.status == 4) {
						refreshLists();
					}
				}
			}
			break;
		case 6:
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

	private void refreshLists() {
		// Both lists are rebuilt from fresh SDK queries, so a completed city leaves the
		// downloading list and appears in the downloaded list.
		downloadingAdapter.items = getDownloadingTasks();
		downloadedAdapter.items = getDownloadedTasks();
		downloadingAdapter.notifyDataSetChanged();
		downloadedAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取下载中任务
	 */
	public ArrayList<MKOLUpdateElement> getDownloadingTasks() {
		// The SDK returns every known package. Completed ones are stripped here, leaving those
		// below 100 percent that do not have status 4.
		ArrayList<MKOLUpdateElement> total = offlineMap.getAllUpdateInfo();
		if (total == null)
			return null;
		Iterator<MKOLUpdateElement> it = total.iterator();
		while (it.hasNext()) {
			MKOLUpdateElement element = it.next();
			// An element with status 4 but a ratio below 100 is removed here and also filtered out
			// of getDownloadedTasks, so it shows in neither list.
			if ((element.ratio == 100 || element.status == 4))
				it.remove();
		}
		return total;
	}

	/**
	 * 查询已下载的城市
	 */
	public ArrayList<MKOLUpdateElement> getDownloadedTasks() {
		ArrayList<MKOLUpdateElement> total = offlineMap.getAllUpdateInfo();
		if (total == null)
			return null;
		Iterator<MKOLUpdateElement> it = total.iterator();
		while (it.hasNext()) {
			MKOLUpdateElement element = it.next();
			// Only packages at exactly 100 percent are kept as downloaded.
			if (element.ratio != 100)
				it.remove();
		}
		return total;
	}

	/**
	 * 下载中列表
	 *
	 */
	class DownloadingAdapter extends BaseAdapter {

		private DownloadingViewHolder holder;
		private ArrayList<MKOLUpdateElement> items = new ArrayList<MKOLUpdateElement>();

		public DownloadingAdapter(ArrayList<MKOLUpdateElement> data) {
			super();
			items = data;
		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The row ID is the city ID rather than the position.
			return items.get(position).cityID;
		}

		/**
		 * A linear scan that returns the first row whose city ID matches, or -1 when none does or
		 * the list is null.
		 */
		public int findDownloadingIndex(int cityID) {
			if(items == null){
				return -1;
			}
			for (int i = 0; i < items.size(); i++) {
				MKOLUpdateElement el = items.get(i);
				if (el.cityID == cityID) {
					return i;
				}
			}
			return -1;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(OfflineMapManagerActivity.this,
						R.layout.list_item_downdoading, null);
				holder = new DownloadingViewHolder();
				holder.pauseButton = (ImageButton) convertView.findViewById(R.id.pause);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
				holder.sizeText = (TextView) convertView.findViewById(R.id.data_size);
				holder.statusText = (TextView) convertView.findViewById(R.id.status_download);
				holder.ratioText = (TextView) convertView.findViewById(R.id.ratio);
				holder.nameText = (TextView) convertView.findViewById(R.id.city_name);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar_downloading);
				convertView.setTag(holder);
			}
			// Read back from the tag so that both freshly inflated and recycled views bind through
			// the same holder.
			holder = (DownloadingViewHolder) convertView.getTag();
			final MKOLUpdateElement element = this.items.get(position);
			holder.nameText.setText(element.cityName);
			holder.sizeText.setText(formatSize(element.serversize));
			holder.ratioText.setText(String.format("%d%%", element.ratio));
			holder.statusText.setText(statusText(element.status));
			holder.progressBar.setProgress(element.ratio);
			//删除下载中的城市
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The city is made downloadable again in the city list, then its transfer is
					// paused and removed in the SDK.
					cityAdapter.clearDownloadingFlag(element.cityID, false);
					offlineMap.pause(element.cityID);
					offlineMap.remove(element.cityID);
					// Only the local list entry is removed; the SDK is not re-queried here.
					items.remove(position);
					notifyDataSetChanged();
					cityAdapter.notifyDataSetChanged();
				}
			});
			//暂停/开始 下载按钮
			holder.pauseButton
					.setImageResource(element.status == 1 ? R.drawable.pause
							: R.drawable.start);
			holder.pauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 状态 1：正在下载，3：已暂停
					switch (element.status) {
					case 1:
						offlineMap.pause(element.cityID);
						element.status = 3;
						break;
					case 3:
						offlineMap.start(element.cityID);
						element.status = 1;
						break;
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// After every data change the list height is refit through ListViewUtil, matching what
			// initPages does for the downloaded list.
			ListViewUtil.fitHeightToContent(downloadingListView);
		}

		/**
		 * 重载数据
		 */
		public void reload() {
			// The list is replaced by a fresh SDK query. Callers must then call
			// notifyDataSetChanged themselves, as startDownload does.
			items = getDownloadingTasks();
		}

		/**
		 * Maps status 1, 2 and 3 to their labels; any other status yields an empty string.
		 */
		private CharSequence statusText(int status) {
			String text = "";
			switch (status) {
			case 1:
				text = "正在下载";
				break;
			case 2:
				text = "等待下载";
				break;
			case 3:
				text = "已暂停";
				break;
			default:
				break;
			}
			return text;
		}

		class DownloadingViewHolder {
			ImageButton pauseButton, deleteButton;
			TextView nameText, sizeText, statusText, ratioText;
			ProgressBar progressBar;
		}
	}

	/**
	 * 已下载列表
	 *
	 */
	public class DownloadedAdapter extends BaseAdapter {

		private DownloadedViewHolder holder;
		private ArrayList<MKOLUpdateElement> items;

		public DownloadedAdapter(ArrayList<MKOLUpdateElement> data) {
			super();
			items = data;
		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return getTask(position);
		}

		public long getItemId(int position) {
			// Unlike the downloading list, the row ID here is just the position.
			return position;
		}

		public MKOLUpdateElement getTask(int position) {
			return items.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			MKOLUpdateElement element = getTask(position);
			if (convertView == null) {
				view = View.inflate(OfflineMapManagerActivity.this,
						R.layout.list_item_downloaded, null);
				holder = new DownloadedViewHolder();
				holder.removeButton = (ImageButton) view.findViewById(R.id.remove);
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.updateButton = (ImageButton) view.findViewById(R.id.update);
				view.setTag(holder);
			} else {
				view = convertView;
			}
			bindView(view, element);
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Keeps the downloaded list's height fitted after each data change.
			ListViewUtil.fitHeightToContent(downloadedListView);
		}

		void bindView(View view, final MKOLUpdateElement element) {
			holder = (DownloadedViewHolder) view.getTag();
			holder.titleView.setText(element.cityName);
			// The update button is shown only when the SDK marks a newer package for this city.
			if (element.update) {
				holder.updateButton.setVisibility(View.VISIBLE);
			} else {
				holder.updateButton.setVisibility(View.GONE);
			}
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offlineMap.remove(element.cityID);
					// The city can be downloaded again from the city list.
					cityAdapter.clearDownloadingFlag(element.cityID, false);
					// The list is re-queried after removal, so the row disappears without needing
					// its position.
					items = getDownloadedTasks();
					notifyDataSetChanged();
					cityAdapter.notifyDataSetChanged();
				}
			});
			holder.updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts an update through the SDK only; progress then arrives through
					// onGetOfflineMapState.
					offlineMap.update(element.cityID);
				}
			});
		}

		class DownloadedViewHolder {
			public ImageButton updateButton;
			public ImageButton removeButton;
			public TextView titleView;
		}
	}

	/**
	 * 可下载城市列表
	 *
	 */
	class CityListAdapter extends BaseAdapter {
		private CityViewHolder holder;
		private ArrayList<CityItem> cities = new ArrayList<CityItem>();

		public CityListAdapter() {
			super();
			// Every SDK record becomes a collapsed top-level CityItem. Child rows are added to
			// cities only when a group is expanded.
			ArrayList<MKOLSearchRecord> list = offlineMap.getOfflineCityList();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				MKOLSearchRecord r = list.get(i);
				// 去掉这两个城市的多级列表信息
				if (r.cityID == 2912 || r.cityID == 2911) {
					// With childCities cleared, these two records are treated like any other city
					// without children.
					r.childCities = null;
				}
				CityItem item = new CityItem(r);
				item.expanded = false;
				item.isChild = false;
				cities.add(item);
			}
		}

		public int getCount() {
			return cities.size();
		}

		public Object getItem(int position) {
			return cities.get(position);
		}

		public long getItemId(int position) {
			return cities.get(position).cityID;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(OfflineMapManagerActivity.this,
						R.layout.list_item_city, null);
				holder = new CityViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.city_name);
				holder.sizeText = (TextView) convertView.findViewById(R.id.data_size);
				holder.downloadButton = (ImageView) convertView.findViewById(R.id.downoad);
				convertView.setTag(holder);
			}
			// Reading the holder back from the tag works for both new and recycled views.
			holder = (CityViewHolder) convertView.getTag();
			final CityItem cityItem = this.cities.get(position);
			holder.nameText.setText(cityItem.cityName);
			holder.sizeText.setText(formatSize(cityItem.size));
			// The item is stored under its own key so onItemClick can find which city a row shows.
			convertView.setTag(R.id.tag_record, cityItem);
			if (cityItem.children != null) {
				// 多级地名城市
				holder.sizeText.setVisibility(View.INVISIBLE);
				int iconID;
				if(cityItem.expanded){
					iconID = R.drawable.down;
				} else {
					iconID = R.drawable.right;
				}
				holder.downloadButton.setBackgroundResource(iconID);
			} else {
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.downloadButton.setBackgroundResource(R.drawable.download);
			}
			// Child rows are indented 40 px. Top-level rows are set to 0, which clears the indent
			// on a recycled view that last showed a child.
			convertView.setPadding((cityItem.isChild ? 2 : 0) * 20, 0, 0, 0);
			// Re-evaluated on every bind, so recycled views do not keep another city's disabled
			// state.
			holder.downloadButton.setEnabled(!cityItem.downloading);
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled at once, before startDownload sets the flag, so a
					// second tap does nothing.
					v.setEnabled(false);
					startDownload(cityItem); // start dowoload task
				}
			});
			return convertView;
		}

		public void insertCities(int pos, ArrayList<CityItem> cities) {
			// The list's own insert, shifting later rows; the callers in onItemClick call
			// notifyDataSetChanged afterwards.
			this.cities.addAll(pos, cities);
		}

		public void removeCities(ArrayList<CityItem> cities) {
			this.cities.removeAll(cities);
		}

		public void clearDownloadingFlag(int cityID, boolean flag) {
			// Stops at the first top-level match. Otherwise it also checks each group's children,
			// because a collapsed group's cities are absent from the list.
			for (CityItem cityItem : cities) {
				if (cityItem.cityID == cityID) {
					cityItem.downloading = false;
					break;
				}
				// A collapsed group's cities are not in the list, only in its children.
				if (cityItem.children != null) {
					for (CityItem child : cityItem.children) {
						if (child.cityID == cityID) {
							child.downloading = false;
						}
					}
				}
			}

		}

		class CityViewHolder {
			TextView nameText, sizeText;
			ImageView downloadButton;
		}
	}

	/**
	 * 将字节表示转为合适表达，字节数不小于1M，显示为M为单位，否则显示为KB
	 * @param size size of offline map data
	 */
	public String formatSize(int size) {
		String str;
		// Sizes of at least 1 MiB are shown in megabytes with one decimal, so 1572864 bytes gives
		// "1.5M".
		if (size >= (1024 * 1024)) {
			str = String.format(Locale.getDefault(), "%.1fM", size / 1048576.0);
		} else {
			// Smaller sizes use integer kilobytes, truncated. For example, 500000 / 1024 gives
			// "488K".
			str = String.format(Locale.getDefault(), "%dK", size / 1024);
		}
		return str;
	}

}
