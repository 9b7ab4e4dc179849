/*
 * Builds a tree of list items from a search record and its child records, copying the record
 * fields and adding per-item display flags.
 */
package com.ctc.apps.model;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;

import java.util.ArrayList;

/**
 * Wraps an offline-map search record with list UI state for download, expansion and child status.
 */
public class CityItem extends MKOLSearchRecord {
    public boolean downloading = false;
    public boolean isChild = false;
    public boolean expanded = false;
    public ArrayList<CityItem> children;

    /**
     * Children are wrapped first, recursively, so the whole subtree is copied; a null child list
     * leaves children null.
     */
    public CityItem(MKOLSearchRecord r) {
        children = wrapRecords(r.childCities);
        cityID = r.cityID;
        cityName = r.cityName;
        cityType = r.cityType;
        size = r.size;
    }

    /**
     * Each wrapped record is marked as a child, at every depth below the item being built.
     */
    public ArrayList<CityItem> wrapRecords(ArrayList<MKOLSearchRecord> records) {
        if (records == null)
            return null;
        ArrayList<CityItem> cityItems = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            CityItem child = new CityItem(records.get(i));
            child.isChild = true;
            cityItems.add(child);
        }
        return cityItems;
    }
}
