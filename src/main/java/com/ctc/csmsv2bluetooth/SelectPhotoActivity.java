package com.ctc.csmsv2bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Picks a contact picture among the bundled ones for the contact dialog, which reads the
 * "photoResId" extra. The dialog's default picture is no choice: any picked one is stored as a photo.
 */
public class SelectPhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final int[] PHOTOS = {R.drawable.contact_photo_1, R.drawable.contact_photo_2,
            R.drawable.contact_photo_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_photo);
        List<Map<String, Integer>> items = new ArrayList<>();
        for (int photo : PHOTOS) {
            items.add(Collections.singletonMap("photo", photo));
        }
        GridView grid = (GridView) findViewById(R.id.grid_photos);
        grid.setAdapter(new SimpleAdapter(this, items, R.layout.item_photo, new String[]{"photo"},
                new int[]{R.id.iv_photo}));
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("photoResId", PHOTOS[position]));
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_photo;
    }
}
