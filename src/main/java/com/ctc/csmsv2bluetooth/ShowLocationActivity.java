/*
 * Shows one location from the starting intent as a pin on a Baidu map, with a checkbox that
 * switches between satellite and normal map types. The menu action passes the same point, name and
 * time to MapOverlayController.openMapSign.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.util.MapOverlayController;
import com.ctc.csmsv2bluetooth.dd.R;

public class ShowLocationActivity extends BaseActivity {

    /**
     * Wraps the MapView to add the pin and move the camera.
     */
    private MapOverlayController mapHelper;
    private LatLng latLng;
    private String locationName;
    private String locationTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("位置信息");
        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapHelper = new MapOverlayController(mapView);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to 0, which puts the pin at latitude 0, longitude 0.
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            locationName = intent.getStringExtra("name");
            locationTime = intent.getStringExtra("datetime");
            latLng = new LatLng(latitude, longitude);
            mapHelper.addPin(latitude, longitude, R.drawable.icon_gcoding);
            // Centres on the pin at zoom level 18.
            mapHelper.moveCamera(latLng, 18.0F);
        }
        CheckBox satelliteToggle = (CheckBox) findViewById(R.id.toggle_satellite);
        satelliteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows satellite imagery; unchecked shows the normal map.
                mapView.getMap().setMapType(isChecked ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_location_in_aw, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_in_aw:
                // Uses the values saved in onCreate; they stay null when the activity had no
                // intent.
                MapOverlayController.openMapSign(this, latLng, locationName, locationTime);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_show_location;
    }
}
