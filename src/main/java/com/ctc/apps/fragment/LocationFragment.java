/*
 * Shows the device's own position on a Baidu map and lets the user locate, report, share and mark
 * positions, request another terminal's position, measure distances and follow a navigation
 * target. Fixes reach the screen through the LocationCallback registered with MyApplication in
 * initLocationCallback, which refreshes the info texts and the map marker, recenters when a flag
 * asks for it, and updates the distance to a navigation target. Broadcasts handled in
 * handleReceive add markers for others' and SOS positions, lock buttons during a countdown and
 * replay GPS updates into the same callback. The lifecycle order matters: onCreate caches the
 * activity and application, onCreateView builds the views and the map controller, and
 * onActivityCreated then initializes the offline map, the map state and the callback. The static
 * fields locateAllowed, isCallingOthers and locationMode are shared by every instance and outlive
 * a single fragment.
 */
package com.ctc.apps.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.ctc.apps.model.Contact;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.map.MapControl;
import com.ctc.apps.map.TrackMapView;
import com.ctc.apps.map.TrackNavigator;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.PermissionUtil;
import com.ctc.apps.util.ToastUtil;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.HistoryCallLocationRecordActivity;
import com.ctc.csmsv2bluetooth.MarkRecordActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.OfflineMapManagerActivity;
import com.ctc.csmsv2bluetooth.ReceivedLocationRecordActivity;
import com.ctc.csmsv2bluetooth.SendMsgActivity;
import com.ctc.csmsv2bluetooth.TrackRecordActivity;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Locale;

public class LocationFragment extends BaseFragment implements MapControl.MapReadyListener,
		TrackNavigator.DistanceCallback, PermissionUtil.PermissionCallback {
	/**
	 * Last fix handed to the map; set by initMapState, by the location callback and by the
	 * GPS-update broadcast.
	 */
	MyLocationData locationData = null;
	/**
	 * needCenter stays true until the first fix that is centered; showing another terminal's or an
	 * SOS position clears it so later fixes do not pull the view away. needRelocate is set by
	 * requestLocate so the next fix recenters once.
	 */
	boolean needCenter = true, needRelocate = false;
	MapView mapView = null;
	private BaiduMap baiduMap;
	private TrackNavigator mapController;
    private ConfigStore configStore;
    /**
     * Preference key for the coordinate format; onCreate reads it with a default of true, so
     * degrees-minutes-seconds is shown until the user switches.
     */
    private final String useDmsKey = "locationUseDMS";
    private boolean useDms;
	private MKOfflineMap offlineMap = null;// 百度离线地图管理类
    /**
     * Static, so it outlives the fragment; startLocateLockout sets it false for 60 seconds after a
     * BD fix, and while it is false refreshInfo shows this fragment's chosen mode instead of the
     * application's.
     */
    public static boolean locateAllowed = true;
	/**
	 * Static, so a recreated fragment still knows a repeated position request is running;
	 * getCallButtonText and the call button's click handler read it.
	 */
	public static boolean isCallingOthers = false;
	/**
	 * Static and empty until the first onCreate fills in the GPS mode string;
	 * showLocationModeDialog overwrites it with the user's choice.
	 */
	public static String locationMode = "";
	private Resources resources;
	MyApplication.LocationCallback locationCallback;
	/**
	 * A Location goes into the bundle under "location" and a Track under "track"; any other
	 * non-null object yields an empty bundle, and null leaves the fragment without arguments.
	 */
	public static LocationFragment newInstance(Object item) {
		LocationFragment locationFragment = new LocationFragment();
		if (item != null) {
			Bundle bundle = new Bundle();
			if(item instanceof MessageStore.Location) {
				bundle.putSerializable("location", (MessageStore.Location) item);
			}else if(item instanceof Track) {
				bundle.putSerializable("track", (Track) item);
			}

			locationFragment.setArguments(bundle);
		}
		return locationFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back the keys written by newInstance; receivedLocation and pendingTrack are later
		// drawn in onMapReady.
		Bundle bundle = getArguments();
		if (bundle != null) {
			Object obj = bundle.getSerializable("location");
			if (obj != null)
				receivedLocation = (MessageStore.Location) obj;
			obj = bundle.getSerializable("track");
            if(obj != null)
                pendingTrack = (Track) obj;
		}
		// Cached here because createView, run next by onCreateView, already uses app to seed the
		// map with the current fix.
		activity = getActivity();
		app = (MyApplication) activity.getApplication();
		resources = getResources();
        // Only filled when empty, so a mode picked in an earlier instance survives because the
        // field is static.
        if(TextUtils.isEmpty(locationMode))
          locationMode = getString(R.string.location_mode_gps);
        configStore = ConfigStore.getInstance(getContext());
        useDms = configStore.getBoolean(useDmsKey, true);
	}

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //延迟显示地图控件
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.setVisibility(View.VISIBLE);
            }
        }, 300);
        // initMapState uses baiduMap and mapController built in createView, and
        // loadRecentLocations posts to mapView, so these calls depend on onCreateView having run.
        initOfflineMap();
        initMapState();
        loadRecentLocations();
        initLocationCallback();
        updateMapState();
        // When the permission is granted, onPermissionGranted imports offline data through
        // offlineMap, which initOfflineMap has just created.
        PermissionUtil.requestPermissions(this, 0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are created before bindListeners because every listener is attached to a field
        // that createView assigns.
        View view = createView();
        bindListeners();
        return view;
    }

    int lastClickedId;
    boolean locationFlag = false;
    private TextView lngLatView, altitudeView, speedView, directionView; //经纬度，速度，高度，方向
	private CheckBox satelliteToggle;//卫星图开关
	private Button callOthersButton, reportButton, shareButton;//调位，报位，分享
	private Button markButton, moreButton;//标注，更多
	private LinearLayout naviLayout; //导航框
    private TextView distanceToDestView; //到目的地距离
    private Button clearNaviButton; //清除导航
    private ImageButton myLocationButton; //我的位置
    private TextView locateModeView, locateTimeView;//定位方式，定位时间
    private LinearLayout normalLayout, distanceLayout;
    private Button backButton, cancelButton, clearButton;//返回，取消，清除
    private TextView distanceView;//距离
    /**
     * Set by requestLocate when a non-GPS request is sent, and cleared by the location callback
     * when the answering fix arrives.
     */
    private boolean bdLocatePending = false;
    /**
     * The mode label comes from the application while locating is allowed and from this fragment's
     * own mode during the lockout; time, coordinates, speed, altitude and direction all come from
     * app.locationData.
     */
    private void refreshInfo() {
        if (locateAllowed)
            locateModeView.setText(String.format("定位方式：%s", app.locationMode));
        else
            locateModeView.setText(String.format("定位方式：%s", locationMode));
        locateTimeView.setText(String.format("定位时间：%s", app.locationData.time));
        updateLngLatText(useDms);
        speedView.setText(String.format(Locale.getDefault(), "速度：%.1f米/秒", app.locationData.speed));
        altitudeView.setText(String.format(Locale.getDefault(), "高程：%.1f米", app.locationData.altitude));
        directionView.setText(String.format(Locale.getDefault(), "方向：%.1f", app.locationData.direction));
	}

    /**
     * Takes the format as a parameter rather than reading the field so the click handler can
     * render the toggled format before flipping useDms.
     */
    private void updateLngLatText(boolean useDms) {
        if (useDms)
            lngLatView.setText(String.format(Locale.getDefault(), "经度：%s\n纬度：%s",
                    CoordinateUtil.formatDms(app.locationData.longitude), CoordinateUtil.formatDms(app.locationData.latitude)));
        else
            lngLatView.setText(String.format(Locale.getDefault(), "经度：%.6f\n纬度：%.6f",
                    app.locationData.longitude, app.locationData.latitude));
    }

    /**
     * A MyLocationData argument is used as is; any other object makes the fragment rebuild the
     * data from the application, and only that path can end a pending BD request.
     */
    private void initLocationCallback() {
        locationCallback = new MyApplication.LocationCallback() {
            @Override
            public void onLocation(Object locationData) {
                if (locationData instanceof MyLocationData) {
                    LocationFragment.this.locationData = (MyLocationData) locationData;
                } else {
                    LocationFragment.this.locationData = app.buildMyLocationData();
                    // A BD fix that arrives while a BD request is pending starts the 60 s lockout
                    // in startLocateLockout; the request is then answered.
                    if (locationMode.equalsIgnoreCase(getString(R.string.location_mode_bd))
                            && bdLocatePending) {
                        startLocateLockout();
                        bdLocatePending = false;
                    }
                }
                refreshInfo();
                if (mapView != null) {
                    // Read before the new fix is set, so the check reflects whether the map was
                    // still following the previous position.
                    boolean centered = mapController.isCenteredOnLocation();
                    baiduMap.setMyLocationData(LocationFragment.this.locationData);
                    // Recenters on an explicit request, on the first fix, or when the map was
                    // already following the user; both flags are cleared so a forced recenter
                    // happens once.
                    if ((needRelocate || needCenter || centered) && app.hasLocation()) {
                        centerOnMyLocation();
                        needRelocate = false;
                        needCenter = false;
                    }
                    // While navigating, each fix recomputes and shows the remaining distance.
                    if (mapController.isNavigating()) {
                        double distance = mapController.computeDistanceToTarget();
                        showDistanceToTarget(distance);
                    }
                }
            }
        };
        app.setLocationCallback(locationCallback);
        // In GPS mode an immediate fix is requested so the info texts fill without waiting for the
        // next periodic one.
        if (app.isGpsMode())
            app.locationClient.requestLocation();
    }

    /**
     * Jumps without animation to the current fix when one exists, then zooms with animation;
     * createView calls it with 15 when a fix exists and 5 when none does.
     */
    public void setMapZoom(float zoom) {
        if (MyApplication.instance.hasLocation()) {
            mapController.moveTo(MyApplication.instance.locationData, false);
        }
        mapController.setZoom(zoom, true);
    }

    private void moveToPoint(double lat, double lng) {
        // GeoPoint takes longitude first, while this method takes latitude first, so the arguments
        // are swapped here.
        GeoPoint geoPoint = new GeoPoint(lng, lat);
        mapController.moveTo(geoPoint, true);
    }

    /**
     * The first centering zooms to 15 through setMapZoom; later ones only animate to the position
     * and keep the user's zoom.
     */
    private void centerOnMyLocation() {
        if (needCenter)
            setMapZoom(15);
        else
            mapController.moveTo(MyApplication.instance.locationData, true);
    }

    /**
     * After 500 ms, if the service counted unseen received locations, cancels their notification,
     * loads that many type 2 rows, draws them, resets the counter and moves to the last entry of
     * the returned list.
     */
    private void loadRecentLocations() {
        //显示最近位置
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CtcService.locationCount > 0) {
                    CtcService.cancelLocationNotification();
                    ArrayList<MessageStore.Location> locations =
                            new MessageStore(activity).getLocationsByType(2, CtcService.locationCount);
                    showLocations(locations);
                    // The counter is reset here so the same rows are not drawn again when the
                    // fragment is next created.
                    CtcService.locationCount = 0;
                    MessageStore.Location last = locations.get(locations.size() - 1);
                    moveToPoint(last.lat, last.lng);
                }
            }
        }, 500);
    }

    /**
     * The listener only logs: three event types write a line each and any other type is ignored.
     */
    public void initOfflineMap() {
        offlineMap = new MKOfflineMap();
        offlineMap.init(new MKOfflineMapListener() {

            @Override
            public void onGetOfflineMapState(int type, int state) {
                switch (type) {
                    case 0:
                        Log.d("OfflineDemo", offlineMap.getUpdateInfo(state).cityName);
                        break;
                    case 4:
                        Log.d("OfflineDemo", String.format("new offlinemap ver"));
                        break;
                    case 6:
                        Log.d("OfflineDemo",
                                String.format("add offlinemap num:%d", state));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The "yes" button opens the offline map manager; dismissal by any button stores the checkbox
     * state under no_more_show_offline_tip, which onPermissionGranted reads before showing this
     * tip again.
     */
    private void showOfflineTip() {
        View content = View.inflate(getContext(), R.layout.alertdialog_offline_map, null);
        final CheckBox checkBox = (CheckBox) content.findViewById(R.id.checkbox_not_show);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(resources.getString(R.string.attention)).setView(content);
        alertDialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                openOfflineManager();
            }
        }).setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean checked = checkBox.isChecked();
                configStore.putBoolean("no_more_show_offline_tip", checked);
            }
        });
        alertDialog.show();
    }

    Activity activity;
    MyApplication app;
	/**
	 * Track passed in the arguments; drawn once by onMapReady and then cleared.
	 */
	private Track pendingTrack;

    /**
     * Location passed in the arguments; onMapReady shows it again each time it runs.
     */
    private MessageStore.Location receivedLocation;

	/**
	 * Inflates the layout, looks up every view, and sets up the map with the current fix, the
	 * TrackMapView controller and this fragment as map-ready and distance callback.
	 */
	private View createView() {
		View view = View.inflate(activity, R.layout.location, null);
		satelliteToggle = (CheckBox) view.findViewById(R.id.toggle_satellite);
		callOthersButton = (Button) view.findViewById(R.id.btn_call_others_location);
		myLocationButton = (ImageButton) view.findViewById(R.id.btn_my_locatoin);
		markButton = (Button) view.findViewById(R.id.btn_marking);
		reportButton = (Button) view.findViewById(R.id.btn_report_location);
		shareButton = (Button) view.findViewById(R.id.btn_share_location);
		moreButton = (Button) view.findViewById(R.id.btn_more);

		// The label follows the static isCallingOthers, so a recreated fragment shows the stop
		// label while a repeated request is still running.
		callOthersButton.setText(getCallButtonText());

		naviLayout = (LinearLayout) view.findViewById(R.id.layout_navi);
        clearNaviButton = (Button) view.findViewById(R.id.btn_clearNaviRoute);
        distanceToDestView = (TextView) view.findViewById(R.id.tv_distance_to_dest);

		lngLatView = (TextView) view.findViewById(R.id.lngAndLat);
		speedView = (TextView) view.findViewById(R.id.speed);
		altitudeView = (TextView) view.findViewById(R.id.altitude);
		directionView = (TextView) view.findViewById(R.id.direction);
		locateModeView = (TextView) view.findViewById(R.id.locate_mode);
		locateTimeView = (TextView) view.findViewById(R.id.locate_time);

        normalLayout = (LinearLayout) view.findViewById(R.id.layout_normal);
        distanceLayout = (LinearLayout) view.findViewById(R.id.layout_distance);
        backButton = (Button) view.findViewById(R.id.btn_back);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        clearButton = (Button) view.findViewById(R.id.btn_clear);
        distanceView = (TextView) view.findViewById(R.id.tv_distance);

		mapView = (MapView) view.findViewById(R.id.bmapsView);
		// Hidden here and shown by the delayed task in onActivityCreated.
		mapView.setVisibility(View.INVISIBLE);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationData(app.buildMyLocationData());
		mapController = new TrackMapView(mapView);
		mapController.setMapReadyListener(this);
        mapController.setDistanceCallback(this);
        setMapZoom(app.hasLocation() ? 15 : 5);
		return view;
	}

	/**
	 * Centers on the fix only when no track is drawn, so a shown track keeps the view; the info
	 * texts are refreshed whether or not a fix exists.
	 */
	private void initMapState() {
		locationData = app.buildMyLocationData();
		if(app.hasLocation()) {
            baiduMap.setMyLocationData(locationData);
            if(mapController.getTrackCount() == 0)
                centerOnMyLocation();
        }
        refreshInfo();
	}

	private void bindListeners() {
		satelliteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The checkbox state alone picks satellite or normal tiles.
				mapController.setMapType(isChecked ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			}
		});

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationModeDialog();
            }
        });

		callOthersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts as a toggle: while a repeated request runs it stops it and restores the
				// label, otherwise it opens the dialog to start one.
				if (isCallingOthers) {
					stopCallOthers(targetNumber);
					isCallingOthers = false;
                    callOthersButton.setText("调位");
                } else {
					showCallOthersDialog();
				}
				lastClickedId = callOthersButton.getId();
			}
		});

		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                showReportDialog();
                lastClickedId = reportButton.getId();
			}
		});
        shareButton.setOnClickListener(v -> showShareDialog());

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking stores app.locationData, so it is refused until a fix exists.
                if(!app.hasLocation()) {
                    Toast.makeText(activity, "先定位", Toast.LENGTH_SHORT).show();
                    return;
                }
                showMarkDialog();
            }
        });

		clearNaviButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearNaviRoute();
			}
		});

        // The button's tag records whether the menu is open; the dismiss listener resets it so the
        // next click opens the menu again.
        final PopupMenu moreMenu = new PopupMenu(activity, moreButton);
        moreMenu.inflate(R.menu.locate_more);
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_offline:
                        openOfflineManager();
                        break;
                    case R.id.action_history_call:
                        openHistoryCall();
                        break;
                    case R.id.action_mark:
                        openMarkRecords();
                        break;
                    case R.id.action_report_location:
                        openReceivedRecords(2);
                        break;
                    case R.id.action_sos_records:
                        openReceivedRecords(4);
                        break;
                    // Enters distance mode: swaps the bottom layouts and turns on recording so map
                    // taps add points; handleBackKey leaves this mode.
                    case R.id.action_distance:
                        distanceLayout.setVisibility(View.VISIBLE);
                        normalLayout.setVisibility(View.GONE);
                        mapController.setRecording(true);
                        Toast.makeText(activity, "在地图上选择地点", Toast.LENGTH_LONG).show();
                        break;
                    case R.id.action_track_records:
                        openTrackRecords();
                        break;
                }
                return false;
            }
        });
        moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                moreButton.setTag(false);
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = moreButton.getTag();
                // A null tag on the first click counts as closed.
                boolean visible = tag != null ? (boolean) tag : false;
                if (visible)
                    moreMenu.dismiss();
                else {
                    moreMenu.show();
                    moreButton.setTag(true);
                }
            }
        });

        // Each time the controller clears its track the total length text is recomputed, showing
        // zero metres after a full clear.
        mapController.setClearListener(new TrackNavigator.ClearListener() {
            @Override
            public void onCleared() {
                updateDistanceText();
            }
        });
        // The on-screen back button goes through the same path as the hardware back key.
        backButton.setOnClickListener(view -> handleBackKey(KeyEvent.KEYCODE_BACK, null));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.removeLastPoint();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.clearTrack();
            }
        });
        // Renders the other format first, then flips and stores the flag, so the choice persists
        // across launches.
        View.OnClickListener lngLatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLngLatText(!useDms);
                useDms = !useDms;
                configStore.putBoolean(useDmsKey, useDms);
            }
        };
        lngLatView.setOnClickListener(lngLatClickListener);
        // Copies the text as displayed, in whichever format is active; returning true consumes the
        // long press so the format toggle does not also run.
        lngLatView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clipData = ClipData.newPlainText(null, lngLatView.getText());
                    clipboard.setPrimaryClip(clipData);
                    ToastUtil.showToast(getContext(), "经纬度复制成功");
                }
                return true;
            }
        });
	}

    private void updateDistanceText() {
        double distance = mapController.computeTotalLength();
        distanceView.setText(formatDistance(distance));
    }

    /**
     * Over 1000 metres the value is shown in kilometres with two decimals, otherwise in metres;
     * for example 1534.2 becomes 1.53 km and exactly 1000 stays 1000.00 m.
     */
    private String formatDistance(double distance) {
        boolean hasKilometers = (distance > 1000);
        return String.format(hasKilometers ? "%.2f 公里" : "%.2f 米",
                hasKilometers ? distance / 1000 : distance);
    }

	/**
	 * Saves the current position as a type 3 row with the device's address, the entered name and
	 * remark, and the current time in both date fields.
	 */
	public void showMarkDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("输入位置名称");
		View view = View.inflate(activity, R.layout.layout_mark_location, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.et_mark_name);
        final EditText remarkEdit = (EditText) view.findViewById(R.id.et_mark_remark);
		nameEdit.clearFocus();
		// Focusing the name field clears it, so any prefilled text does not need to be deleted by
		// hand.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					nameEdit.setText("");
				}
			}
		});
		nameEdit.setSelection(nameEdit.getText().length());
		dialog.setView(view);
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
                String locName = nameEdit.getText().toString();
				// An empty name falls back to the field's hint text.
				if (TextUtils.isEmpty(locName))
					locName = nameEdit.getHint().toString();
                String remark = remarkEdit.getText().toString();
				MessageStore.Location mark = new MessageStore.Location(String.valueOf(CtcService.deviceStatus.icAddress), locName,
						3, DateUtil.now(),
						app.locationData.longitude, app.locationData.latitude, remark, DateUtil.now());
				new MessageStore(activity).insertLocation(mark);
				Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}

	protected void openOfflineManager() {
		Intent intent = new Intent(activity, OfflineMapManagerActivity.class);
		startActivity(intent);
	}

	protected void openHistoryCall() {
		Intent intent = new Intent(activity, HistoryCallLocationRecordActivity.class);
		startActivityForResult(intent, 0);
	}

    protected void openMarkRecords() {
		Intent intent = new Intent(activity, MarkRecordActivity.class);
		startActivityForResult(intent, 1);
	}

	protected void openReceivedRecords(int locationType) {
		Intent intent = new Intent(activity, ReceivedLocationRecordActivity.class);
		intent.putExtra("locationType", locationType);
		startActivityForResult(intent, 3);
	}

    private void openTrackRecords() {
		Intent intent = new Intent(activity, TrackRecordActivity.class);
		startActivityForResult(intent, 4);
	}

    private void clearNaviRoute() {
        mapController.stopNavigation();
        naviLayout.setVisibility(View.GONE);
    }

    /**
     * A mobile number is parsed as a long and sent by id; any other target is parsed as an int and
     * sent by type; both carry type 2 and the application's current position, speed, altitude and
     * direction.
     */
    protected void sendLocationReport(String reportTarget) {
        GeoPoint currentLocation = app.locationData;
		if (ContactsHelper.isMobileNumber(reportTarget)) {
			long mobile = Long.parseLong(reportTarget);
			CtcService.sendLocationById(2, mobile, currentLocation.longitude, currentLocation.latitude,
					currentLocation.speed, currentLocation.altitude, currentLocation.direction);
		} else {
			int bd = Integer.parseInt(reportTarget);
			CtcService.sendLocationByType(2, bd, currentLocation.longitude, currentLocation.latitude,
					currentLocation.speed, currentLocation.altitude, currentLocation.direction);
            System.out.println("发送位置报到" + bd + ":" + currentLocation.latitude + "," + currentLocation.longitude);
		}
		Toast.makeText(activity, "发送位置报告", Toast.LENGTH_SHORT).show();
	}
    /**
     * Shared by the report, share and call dialogs; the most recently opened one owns it, and
     * onActivityResult writes a picked contact's address into it.
     */
    EditText addressEdit;

    /**
     * The contacts button starts a single-pick with request code 2 and contacts type 0; the input
     * accepts digits only, at most 11.
     */
    @SuppressLint("RestrictedApi")
    private void showReportDialog() {
        DialogBuilder dialog = new DialogBuilder(activity, true);
        dialog.setTitle("报位");
        dialog.setMessage("输入目标北斗号或手机号");
        View view = View.inflate(activity, R.layout.layout_edittext_image, null);
        addressEdit = (EditText) view.findViewById(R.id.contact_address);
        addressEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        addressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        addressEdit.setSelection(addressEdit.getText().length());
        ImageButton contactsButton = (ImageButton) view.findViewById(R.id.btn_select_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
                intent.putExtra("contacts_type", 0);
                startActivityForResult(intent, 2);
            }
        });
        dialog.setView(view, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks in order: signal, own fix, then target; an empty target, or one that is
                // neither a BD number nor a mobile number, keeps the dialog open.
                if (!CtcService.checkSignalReady(true))
                    return;
                String reportTarget = addressEdit.getText().toString();
                if (!app.hasLocation()) {
                    Toast.makeText(activity, "位置无效，请先定位", Toast.LENGTH_SHORT).show();
                    return;
                }
                // && binds tighter than ||, so the target is rejected when it is empty, or when it
                // is neither a valid BD number nor a mobile number.
                if (TextUtils.isEmpty(reportTarget)
                        || !ContactsHelper.isValidNumber(reportTarget) && !ContactsHelper.isMobileNumber(reportTarget)) {
                    Toast.makeText(activity, "请填写正确的号码", Toast.LENGTH_LONG).show();
                } else {
                    sendLocationReport(reportTarget);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Unlike the report dialog, only emptiness is checked before the text is parsed as a long; the
     * checked radio button sets how many hours the sharing runs, and the track-report flag is then
     * stored.
     */
    @SuppressLint("RestrictedApi")
    private void showShareDialog() {
        DialogBuilder dialog = new DialogBuilder(activity, true);
        dialog.setTitle(R.string.share_location);
        dialog.setMessage(R.string.share_location_tip);
        final View view = View.inflate(activity, R.layout.layout_share_location, null);
        addressEdit = (EditText) view.findViewById(R.id.contact_address);
        addressEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        addressEdit.setHint(R.string.hint_input_mobile);
        addressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        addressEdit.setSelection(addressEdit.getText().length());
        ImageButton contactsButton = (ImageButton) view.findViewById(R.id.btn_select_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
                intent.putExtra("contacts_type", 2);
                startActivityForResult(intent, 2);
            }
        });
        dialog.setView(view, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
        dialog.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.cancel());
        dialog.setPositiveButton(R.string.confirm, (dialogInterface, which) -> {
            if (!CtcService.checkSignalReady(true))
                return;
            String reportTarget = addressEdit.getText().toString();
            if (TextUtils.isEmpty(reportTarget)) {
                Toast.makeText(activity, R.string.input_right_mobile_please, Toast.LENGTH_LONG).show();
            } else {
                RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_time);
                int hours = timeOptionToHours(radioGroup.getCheckedRadioButtonId());
                CtcService.instance.bluetoothLink.enqueueCall(Long.parseLong(reportTarget), hours);
                configStore.setTrackReport(true);
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * No checked button (an id of -1) or any unlisted id falls to the default of 1 hour.
     */
    private int timeOptionToHours(int checkedId) {
        int hours;
        switch (checkedId) {
            case R.id.radio_one_day:
                hours = 24;
                break;
            case R.id.radio_ten_hours:
                hours = 10;
                break;
            case R.id.radio_five_hours:
                hours = 5;
                break;
            default:
                hours = 1;
        }
        return hours;
    }

    /**
     * Ignores results without data, then dispatches on the result code: 0 draws one location and
     * moves to it, 1 draws a list, 2 fills addressEdit, 4 draws a track. The map work is posted
     * 100 ms later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        switch (resultCode) {
            case 0:
                final MessageStore.Location location = (MessageStore.Location) data.getSerializableExtra("location");
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLocation(location);
                        moveToPoint(location.lat, location.lng);
                    }
                }, 100);
                break;
            case 1:
                @SuppressWarnings("unchecked")
                final ArrayList<MessageStore.Location> markedLocations = (ArrayList<MessageStore.Location>) data.getSerializableExtra("locations");
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLocations(markedLocations);
                    }
                }, 100);
                break;
            case 2:
                @SuppressWarnings("unchecked")
                ArrayList<Contact> pickedContacts = (ArrayList<Contact>) data.getSerializableExtra("picked_contacts");
                // Only the first picked contact is used; an empty address leaves the field
                // unchanged.
                String currentNumber = pickedContacts.get(0).address;
                if (!TextUtils.isEmpty(currentNumber)) {
                    addressEdit.setText(currentNumber);
                    addressEdit.setSelection(addressEdit.length());
                }
                break;
            case 4:
                Track track = (Track) data.getSerializableExtra("track");
                mapController.drawTrack(track);
                break;
        }
    }

    /**
     * Draws each location in list order through showLocation.
     */
    private void showLocations(ArrayList<MessageStore.Location> locations) {
        for (int i = 0; i < locations.size(); i++)
            showLocation(locations.get(i));
    }

    /**
     * Type 4 gets the SOS icon; every other type gets the generic marker icon.
     */
    private void showLocation(MessageStore.Location location) {
        if (location.type == 4)
            mapController.addMarker(location, R.drawable.icon_sos, true, false);
        else
            mapController.addMarker(location, R.drawable.icon_gcoding, true, false);
    }

    /**
     * The dialog cannot be dismissed by tapping outside or back; its contacts pick passes no
     * contacts type, unlike the report and share dialogs.
     */
    protected void showCallOthersDialog() {
		DialogBuilder builder = new DialogBuilder(activity, true);
		builder.setTitle(R.string.call_others_location);
		builder.setMessage("输入北斗号或与北斗绑定的手机号");
		View view = View.inflate(activity, R.layout.call_location, null);
		addressEdit = (EditText) view.findViewById(R.id.contact_address);
        addressEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        final EditText frequencyEdit = (EditText) view.findViewById(R.id.frequence);
        ImageButton contactsButton = (ImageButton) view.findViewById(R.id.btn_select_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
                startActivityForResult(intent, 2);
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				if (!CtcService.checkSignalReady(true))
					return;
                targetNumber = addressEdit.getText().toString();
				// Grouping reads blank OR (not BD, not mobile and not matching the pattern), so an
				// 11-digit number such as 88888123456 passes even when the other two checks fail.
				if (SendMsgActivity.isBlank(targetNumber)
						|| (!ContactsHelper.isValidNumber(targetNumber) && !ContactsHelper.isMobileNumber(targetNumber))
						&& !targetNumber.matches("88888[1-9]\\d{5}")) {
					Toast.makeText(activity, "请填写正确的北斗号或手机号", Toast.LENGTH_SHORT).show();
					return;
				}
                String frequence = frequencyEdit.getText().toString();
                // An empty frequency means 0; a non-zero value marks a repeated request and
                // switches the label to stop, while 0 sends once and leaves isCallingOthers false.
                int second = TextUtils.isEmpty(frequence) ? 0 : Integer.parseInt(frequence);
                isCallingOthers = second != 0;
                startCallOthers(targetNumber, second);
				if (isCallingOthers) {
                    callOthersButton.setText("停止调位");
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Kept after the dialog closes so the stop click can name the same target.
     */
    private String targetNumber;

    protected void startCallOthers(String targetNumber, int second) {
        CtcService.instance.bluetoothLink.enqueueTagged(targetNumber, second);
    }

    protected void stopCallOthers(String targetNumber) {
        CtcService.instance.bluetoothLink.sendPosition(targetNumber);
    }

    /**
     * Requires a ready signal and marks the next fix for recentering; GPS mode sends mode 3 and
     * centers at once, while any other mode sends a request only when the location button carries
     * no tag.
     */
    public void requestLocate() {
        if (!CtcService.checkSignalReady(true))
            return;
        needRelocate = true;
        if (locationMode.equals(getString(R.string.location_mode_gps))) {
            CtcService.instance.bluetoothLink.sendMode(3);
            Toast.makeText(activity, "正在定位…", Toast.LENGTH_SHORT).show();
            centerOnMyLocation();
        } else {
            // handleReceive tags the button during a countdown and clears the tag at zero, so a
            // null tag means no countdown is running.
            boolean requestable = myLocationButton.getTag() == null;
            if (requestable) {
                app.locationSource.requestLocation();
                Toast.makeText(activity, "正在定位…", Toast.LENGTH_SHORT).show();
                bdLocatePending = true;
            } else {
                Toast.makeText(activity, "请等待下个频度", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * In BD mode locating is blocked for 60000 ms and then re-enabled by a task posted on the
     * location button; any other mode re-enables it immediately.
     */
    private void startLocateLockout() {
        if (locationMode.equals(getString(R.string.location_mode_bd))) {
            locateAllowed = false;
            //延迟60秒恢复定位状态
            myLocationButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locateAllowed = true;
                }
            }, 60000);
        } else {
            locateAllowed = true;
        }
    }

    /**
     * needCenter is cleared so the next own fix does not move the view away from the SOS marker
     * just focused.
     */
    private void showSosLocation(MessageStore.Location location) {
        needCenter = false;
        mapController.addMarker(location, R.drawable.icon_sos, true, true);
        mapController.focusLocation(location);
    }

	private void showOthersLocation(MessageStore.Location location) {
		needCenter = false;
		// The marker is a copy as type 2 with empty name and remark that keeps the stored row's id,
		// while focus uses the original location.
		MessageStore.Location markerLocation = new MessageStore.Location(location.address, "",
				2, location.date,
				location.lng, location.lat, "", DateUtil.now());
		markerLocation.id = location.id;
		mapController.addMarker(markerLocation, R.drawable.icon_gcoding, true, true);
		mapController.focusLocation(location);
	}

	@Override
	public void onPause() {
		super.onPause();
        mapController.stopLocating();
	}

	@Override
	public void onResume() {
		super.onResume();
        mapController.startLocating();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Releases the controller and offline map, drops the map reference so a late callback skips
	 * map work, and unregisters the callback so the application no longer calls into this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		mapController.destroy();
		if (offlineMap != null) {
			offlineMap.destroy();
		}
		mapView = null;
		offlineMap = null;
		app.setLocationCallback(null);
		super.onDestroy();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the start or stop label from the static isCallingOthers.
     */
    private String getCallButtonText() {
        return getString(isCallingOthers ? R.string.stop_call_others_location : R.string.call_others_location);
    }

    @Override
	protected void handleReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("receive_others_location".equals(action)) {
			MessageStore.Location location = (MessageStore.Location) intent.getSerializableExtra("location_info");
			showOthersLocation(location);
        } else if ("receive_sos_location".equals(action)) {
            MessageStore.Location location = (MessageStore.Location) intent.getSerializableExtra("location_info_sos");
            showSosLocation(location);
        }else if("receive_navi_route".equals(action)){
            System.out.println("接收到导航路线广播！！！");
            ArrayList points = (ArrayList) intent.getExtras().getSerializable("NaviPoints");
        }else if("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(action)) {
            int time = intent.getIntExtra("time", 0);
            callOthersButton.setEnabled(false);
            reportButton.setEnabled(false);
            shareButton.setEnabled(false);
            // A non-null tag makes requestLocate refuse non-GPS requests until the countdown
            // reaches 0 and the tag is cleared.
            myLocationButton.setTag(false);
            if(time == 0){
                //更新按钮状态
                callOthersButton.setText(getCallButtonText());
                callOthersButton.setEnabled(true);
                reportButton.setText(getString(R.string.report_location));
                reportButton.setEnabled(true);
                shareButton.setEnabled(true);
                myLocationButton.setTag(null);
            }
        }else if("android.intent.vechicle.action.update_gps".equals(action)) {
            // Replayed as MyLocationData, so the callback skips the BD branch and cannot end a
            // pending BD request or start the lockout.
            if(app.hasLocation()) {
                locationData = app.buildMyLocationData();
                locationCallback.onLocation(locationData);
            }
        }
}

	/**
	 * Every action handled in handleReceive must be listed here, or its broadcast never reaches
	 * the fragment.
	 */
	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("receive_others_location");
        intentFilter.addAction("receive_sos_location");
        intentFilter.addAction("receive_navi_route");
        intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
        intentFilter.addAction("android.intent.vechicle.action.update_gps");
        return intentFilter;
	}

    /**
     * Consumes back only while measuring distance: stops recording, clears the points, restores
     * the normal layout and returns true; in every other case it returns false so the caller
     * handles the key.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mapController.getRecording()) {
                mapController.setRecording(false);
                mapController.clearTrack();
                distanceLayout.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    /**
     * Preselects the current mode, falling back to index 0 when none matches; a tap stores the
     * choice into the static field at once, even if the dialog is then dismissed without
     * confirming, and confirm starts a locate request.
     */
    private void showLocationModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("定位方式");
        final String[] modes = getResources().getStringArray(R.array.entry_values_location_mode);
        int checkedItem = 0;
        for (int i = 0; i < modes.length; i++) {
            if (locationMode.equals(modes[i])) {
                checkedItem = i;
                break;
            }
        }
        builder.setSingleChoiceItems(modes, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationMode = modes[which];
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestLocate();
            }
        });
        builder.show();
    }

	/**
	 * receivedLocation is drawn on every map-ready call, while pendingTrack is cleared after its
	 * first draw.
	 */
	@Override
	public void onMapReady() {
		updateMapState();
        if (receivedLocation != null) {
            // Type 2 is shown as another terminal's position and type 4 as an SOS position; other
            // types are not drawn.
            switch (receivedLocation.type) {
                case 2:
                    showOthersLocation(receivedLocation);
                    break;
                case 4:
                    showSosLocation(receivedLocation);
                    break;
            }
        }
        // All open tracks from the store are redrawn each time the map becomes ready.
        for(Track track : new MessageStore(activity).getOpenTracks())
            mapController.drawTrack(track);
        if(pendingTrack != null) {
            showTrack(pendingTrack);
            pendingTrack = null;
        }
	}

	/**
	 * Checks the controller because it is created only in createView.
	 */
	public void showTrack(Track track) {
	    if(mapController != null)
	        mapController.drawTrack(track);
	}

	/**
	 * Imports offline map data from storage and logs the result, then shows the tip only when no
	 * offline city data exists and the user has not opted out.
	 */
	@Override
	public void onPermissionGranted(int id) {
		//导入本地SD卡中的离线地图数据
		Log.d("OfflineDemo", String.valueOf(offlineMap.importOfflineData()));
		boolean noMoreShow = configStore.getBoolean("no_more_show_offline_tip", false);
		if (offlineMap.getAllUpdateInfo() == null && !noMoreShow)
			showOfflineTip();
	}

    /**
     * PermissionUtil matches the result and calls back onPermissionGranted or onPermissionDenied
     * on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.dispatchResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * Called by the controller when navigation starts: zooms to 17 around the current fix, shows
     * the navigation bar and the first distance.
     */
    @Override
    public void onDistance(double distance) {
        setMapZoom(17);
        naviLayout.setVisibility(View.VISIBLE);
        showDistanceToTarget(distance);
    }

    /**
     * Reuses formatDistance, so the target distance switches to kilometres above 1000 m.
     */
    private void showDistanceToTarget(double distance) {
        distanceToDestView.setText(String.format("距离目的地：%s", formatDistance(distance)));
    }

    private void updateMapState() {
    }

}
