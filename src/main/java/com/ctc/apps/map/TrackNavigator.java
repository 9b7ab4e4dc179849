/*
 * Holds the map-independent logic for location markers, recorded tracks and straight-line
 * navigation, while concrete subclasses do the actual drawing, marker and overlay work. Tapping a
 * location leads to showTrackMenu, whose dialog starts or ends track recording through the
 * MessageStore, starts navigation from the device position held by MyApplication, hands the point
 * to an external map app, or removes the location. The navigating flag is shared state:
 * startNavigation refuses to start while it is true, removal is refused while it is true, and
 * stopNavigation clears it. The orientation sensor built in the constructor is started by
 * startLocating and stopped by stopLocating.
 */
package com.ctc.apps.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog.Builder;
import android.text.InputFilter;
import android.util.SparseArray;
import android.widget.EditText;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.MessageStore.Location;
import com.ctc.apps.data.Track;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.util.OrientationSensor;
import com.ctc.apps.util.ToastUtil;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.BytesEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class TrackNavigator implements MapControl, OrientationSensor.OrientationListener {

    /**
     * Color and width used for every navigation line, both in startNavigation and in
     * computeDistanceToTarget.
     */
    private int lineColor = Color.RED;
    private int lineWidth = 3;
    boolean navigating = false;
    private boolean recording = false;
    Context context;
    protected abstract void showTitle(String title);
    protected abstract void removeLocation(Location location);
    public abstract void removeLastPoint();
    ArrayList<GeoPoint> savedTracks = new ArrayList<>();
    /**
     * Keyed by the device address parsed as an int; promptSaveTrack looks up a TrackOverlay here
     * by that key.
     */
    SparseArray<OverlayView> overlays = new SparseArray<>();
    public int getTrackCount(){
        return savedTracks.size();
    }
    public abstract void drawTrack(Track track);

    /**
     * Array positions match the switch cases in showTrackMenu (0 record or rename, 1 navigate, 2
     * external map, 3 remove). Item 0 is overwritten on each showTrackMenu call, because the array
     * is shared by all menus.
     */
    private String[] menuItems = new String[]{"记录轨迹", "直线导航", "奥维导航", "移除位置"};
    private MessageStore trackStore;
    ClearListener clearListener;

    /**
     * Navigation target, set by startNavigation and read by computeDistanceToTarget.
     */
    GeoPoint selectedPoint;

    public TrackNavigator(Context context){
        this.context = context;
        orientationSensor = new OrientationSensor(context);
        orientationSensor.setListener(this);
        trackStore = new MessageStore(context);

    }

    /**
     * Replaces the old line with a fresh one from the current device position to selectedPoint,
     * then returns their distance. Expects startNavigation to have set selectedPoint first, since
     * it is null before that.
     */
    public double computeDistanceToTarget(){
        removeNavigationLine();

        List<GeoPoint> points = Arrays.asList(MyApplication.instance.locationData, selectedPoint);
        drawPolyline(points, lineColor, lineWidth);

        return computeDistance(MyApplication.instance.locationData, selectedPoint);
    }
    /**
     * The address must parse as an int device id. A non-numeric or empty address prints the
     * exception and counts as not recording.
     */
    public boolean isTrackRecording(String address){
        try {
            int id = Integer.parseInt(address);
            return trackStore.hasOpenTrack(id);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Creates a track stamped with the current time and stores it. The returned row id is written
     * back into the track and into location.trackId, and the location is saved before beginTrack
     * draws the track. A non-numeric address stops here without creating anything.
     */
    private void recordTrack(Location location){
        int id;
        try {
            id = Integer.parseInt(location.address);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Track track = new Track(id, System.currentTimeMillis());
        long trackId = trackStore.insertTrack(track);
        track.setId((int) trackId);
        location.trackId = trackId;
        trackStore.updateLocation(location);
        beginTrack(track);
    }
    public void setClearListener(ClearListener listener){
        clearListener = listener;
    }
    public void focusLocation(Location marker) {
        moveTo(new GeoPoint(marker.lng, marker.lat), false);
    }

    ArrayList<GeoPoint> trackPoints = new ArrayList<>();
    public abstract void addMarker(Location location, int icon, boolean select, boolean move);
    abstract void beginTrack(Track track);

    /**
     * Sums the distances of consecutive pairs. For points p0, p1, p2 the result is d(p0,p1) +
     * d(p1,p2). With zero or one point the loop never runs and the result is 0.
     */
    public double computeTotalLength() {
        double total = 0;
        for(int i = 0; i < trackPoints.size() - 1; i++){
            GeoPoint p1 = trackPoints.get(i);
            GeoPoint p2 = trackPoints.get(i + 1);
            total += computeDistance(p1, p2);
        }
        return total;
    }
    public abstract double computeDistance(GeoPoint p1, GeoPoint p2);

	/**
	 * Empties the point list and the subclass overlays first, so the listener sees a cleared
	 * state.
	 */
	public void clearTrack(){
		trackPoints.clear();
		clearOverlays();
		if(clearListener != null)
			clearListener.onCleared();
	}

    void showTrackMenu(Location location) {
        final GeoPoint geoPoint = new GeoPoint(location.lng, location.lat);
        Builder builder = new Builder(context);
        // Read once when the menu opens. Both the item-0 label and its action use this snapshot.
        final boolean isTrackRecording = isTrackRecording(location.address);

        //类型为3的位置，菜单首项为重命名
        if(location.type == 3)
            menuItems[0] = "重命名";
        else
            menuItems[0] = isTrackRecording ? "停止记录轨迹" : "记录轨迹";
        // which is the index of the tapped entry in menuItems.
        builder.setItems(menuItems, (dialog, which) -> {
            switch (which) {
                case 0:
                    if(location.type == 3)
                        showRenameDialog(location);
                    else {
                        if(isTrackRecording)
                            promptSaveTrack(location);
                        else
                            recordTrack(location);
                    }
                    break;
                case 1:
                    startNavigation(geoPoint);
                    break;
                case 2:
                    openMapApp(context, geoPoint, location.name, "从北斗星讯导入");
                    break;
                case 3:
                    // Queries the store again rather than using the snapshot, because recording
                    // may have changed since the menu opened.
                    if(isTrackRecording(location.address)){
                        ToastUtil.showToast(context, "正在记录轨迹, 不能移除");
                        return;
                    }
                    if(navigating){
                        ToastUtil.showToast(context, "导航中不能移除");
                        return;
                    }
                    removeLocation(location);
            }
        });
        builder.show();
    }
    /**
     * Yes ends the device's open track and keeps it; No ends it with false. The dialog can't be
     * cancelled, so one of the two must be chosen. Once the dialog closes, the dismiss listener
     * marks the overlay's track as ended, if an overlay exists for that address.
     */
    private void promptSaveTrack(Location location) {
        new Builder(context)
            .setTitle(R.string.attention)
            .setMessage("是否保存轨迹？")
            .setCancelable(false)
            .setPositiveButton(R.string.yes, (dialog, which) -> trackStore.endTrack(Integer.parseInt(location.address), true))
            .setNegativeButton(R.string.no, (dialog, which) -> trackStore.endTrack(Integer.parseInt(location.address), false))
            .setOnDismissListener(dialog -> {
                int address = Integer.parseInt(location.address);
                TrackOverlay overlay = (TrackOverlay) overlays.get(address);
                if(overlay != null)
                    overlay.track.setEnds(true);
            })
            .show();
    }

    /**
     * Input is limited to 10 characters, with the cursor placed after the current name. Confirm
     * writes the name to the location, saves it to the store and shows it as the title. Cancel
     * changes nothing.
     */
    private void showRenameDialog(Location location) {
        Builder builder = new Builder(this.context);
        builder.setTitle("重命名");

        EditText input = new EditText(context);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        input.setText(location.name);
        input.setSelection(input.getText().length());
        builder.setView(input);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String newName = input.getText().toString();
            location.name = newName;
            trackStore.updateLocation(location);
            showTitle(newName);
        });
        builder.show();
    }

    public void stopNavigation(){
        navigating = false;
        removeNavigationLine();
    }

    abstract void clearOverlays();
    public abstract boolean isCenteredOnLocation();

    public void destroy(){}

    protected abstract void removeNavigationLine();
    public interface ClearListener {
        void onCleared();
    }

	MapReadyListener mapReadyListener;
	public boolean getRecording()  {
		return recording;
	}
    public void setRecording(boolean value)  {
        this.recording = value;
	}
    public boolean isNavigating()  {
		return navigating;
	}
	public void setMapReadyListener(MapReadyListener listener){
		mapReadyListener = listener;
	}

    /**
     * Refuses while a navigation is active or when the device has no fix. Otherwise it stores the
     * target, draws the line, reports the starting distance to the callback if one is set, and
     * only then sets navigating.
     */
    void startNavigation(GeoPoint point) {
        if(navigating){
            ToastUtil.showToast(context, "请先取消当前导航");
            return;
        }
        if(!MyApplication.instance.hasLocation()){
            ToastUtil.showToast(context, "当前设备没有定位信息，请先定位");
            return;
        }
        selectedPoint = point;
        GeoPoint src = MyApplication.instance.locationData;
        drawPolyline(Arrays.asList(MyApplication.instance.locationData, point), lineColor, lineWidth);
        if(distanceCallback != null)
            distanceCallback.onDistance(computeDistance(src, point));
        navigating = true;
    }
    DistanceCallback distanceCallback;
    public interface DistanceCallback{
        void onDistance(double distance);
    }
    public void setDistanceCallback(DistanceCallback callback){
        this.distanceCallback = callback;
    }

    /**
     * Locale.US keeps a dot as the decimal separator in %f, which prints six decimals, so a
     * latitude of 39.9 becomes 39.900000. Name and comment are turned into bytes with the platform
     * default charset and passed through BytesEncoder before going into the query.
     */
    public static void openMapApp(Context context, GeoPoint point, String name, String comment) {
        Uri uri = Uri.parse(String.format(Locale.US, "gpsov://gpsov.com/mapsign?lat=%f&lng=%f&r=1&level=18&img=1&name=%s&comment=%s",
                point.latitude, point.longitude, BytesEncoder.encode(name.getBytes()), BytesEncoder.encode(comment.getBytes())));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking for a handling activity first avoids an ActivityNotFoundException when no app
        // handles the URI; a dialog is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
        else {
            showMessage(context, "请确保已安装奥维互动地图app！");
        }
    }
    private static void showMessage(Context context, String msg) {
        Builder builder = new Builder(context);
        builder.setMessage(msg);
        builder.setTitle("提示");
        builder.setPositiveButton("确定", null);
        builder.create().show();
    }
    OrientationSensor orientationSensor;
    public abstract void drawPolyline(List<GeoPoint> points, int color, int width);

    public void startLocating(){
        orientationSensor.start();
    }
    public void stopLocating(){
        orientationSensor.stop();
    }
}
