// Stand-in for the Baidu map SDK's MKOfflineMap: a small city list; downloads run one at a time on the main looper and report progress.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MKOfflineMap {
    private static final LinkedHashMap<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();
    private static final ArrayList<MKOfflineMap> maps = new ArrayList<>();
    private static Handler handler;
    private static boolean ticking;
    private MKOfflineMapListener listener;

    public static void reset() {
        downloads.clear();
        maps.clear();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        ticking = false;
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        if (!maps.contains(this)) maps.add(this);
        return true;
    }

    public void destroy() {
        maps.remove(this);
        listener = null;
    }

    /**
     * A fixed list is rebuilt on every call, with sizes set here and each province's size summed
     * from its cities; the SDK lists the cities from its own offline data.
     */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<>();
        list.add(record(1, "全国基础包", 0, 4400000));
        list.add(record(100, "北京市", 2, 81300000));
        list.add(record(101, "上海市", 2, 67900000));
        list.add(record(200, "广东省", 1, 0, record(201, "广州市", 2, 52100000), record(202, "深圳市", 2, 48600000)));
        list.add(record(210, "四川省", 1, 0, record(211, "成都市", 2, 45200000), record(212, "绵阳市", 2, 17800000)));
        list.add(record(2911, "澳门特别行政区", 1, 0, record(2913, "澳门", 2, 1900000)));
        list.add(record(2912, "香港特别行政区", 1, 0, record(2914, "香港", 2, 9600000)));
        return list;
    }

    private static MKOLSearchRecord record(int id, String name, int type, int size, MKOLSearchRecord... children) {
        MKOLSearchRecord r = new MKOLSearchRecord();
        r.cityID = id;
        r.cityName = name;
        r.cityType = type;
        r.size = size;
        if (children.length > 0) {
            r.childCities = new ArrayList<>();
            for (MKOLSearchRecord c : children) {
                r.childCities.add(c);
                r.size += c.size;
            }
        }
        return r;
    }

    private MKOLSearchRecord findCity(int id) {
        for (MKOLSearchRecord r : getOfflineCityList()) {
            if (r.cityID == id) return r;
            if (r.childCities != null) for (MKOLSearchRecord c : r.childCities) if (c.cityID == id) return c;
        }
        return null;
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        if (downloads.isEmpty()) return null;
        ArrayList<MKOLUpdateElement> list = new ArrayList<>();
        for (MKOLUpdateElement e : downloads.values()) list.add(copy(e));
        return list;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement e = downloads.get(cityID);
        return e == null ? null : copy(e);
    }

    private static MKOLUpdateElement copy(MKOLUpdateElement e) {
        MKOLUpdateElement c = new MKOLUpdateElement();
        c.cityID = e.cityID;
        c.cityName = e.cityName;
        c.ratio = e.ratio;
        c.status = e.status;
        c.serversize = e.serversize;
        c.update = e.update;
        return c;
    }

    public boolean start(int cityID) {
        MKOLUpdateElement e = downloads.get(cityID);
        if (e == null) {
            MKOLSearchRecord r = findCity(cityID);
            if (r == null || r.childCities != null) return false;
            e = new MKOLUpdateElement();
            e.cityID = cityID;
            e.cityName = r.cityName;
            e.serversize = r.size;
            downloads.put(cityID, e);
        }
        if (e.status == 4 || e.status == 1) return false;
        e.status = 1;
        for (MKOLUpdateElement o : downloads.values()) if (o != e && o.status == 1) e.status = 2;
        schedule();
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement e = downloads.get(cityID);
        if (e == null || (e.status != 1 && e.status != 2)) return false;
        e.status = 3;
        return true;
    }

    public boolean remove(int cityID) {
        return downloads.remove(cityID) != null;
    }

    public boolean update(int cityID) {
        MKOLUpdateElement e = downloads.get(cityID);
        if (e == null || !e.update) return false;
        e.update = false;
        e.ratio = 0;
        e.status = 0;
        return start(cityID);
    }

    /**
     * Always 0 and nothing is imported, whereas the SDK returns the number of offline packages it
     * imported.
     */
    public int importOfflineData() {
        return 0;
    }

    // the server publishes a newer package of a downloaded city: it offers an update (type 4, new version)
    public static void publishUpdate(int cityID) {
        MKOLUpdateElement e = downloads.get(cityID);
        if (e == null || e.status != 4) return;
        e.update = true;
        for (MKOfflineMap m : new ArrayList<>(maps)) if (m.listener != null) m.listener.onGetOfflineMapState(4, cityID);
    }

    private static void schedule() {
        if (ticking) return;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        ticking = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ticking = false;
                tick();
            }
        }, 500);
    }

    // advances the running download by 10%, or starts the next waiting one
    private static void tick() {
        MKOLUpdateElement current = null;
        for (MKOLUpdateElement e : downloads.values()) if (e.status == 1) current = e;
        if (current == null) {
            for (MKOLUpdateElement e : downloads.values()) if (e.status == 2 && current == null) current = e;
            if (current == null) return;
            current.status = 1;
        } else {
            // Nothing is fetched: the ratio rises by 10 every 500 ms, so a running city reaches
            // 100 and status 4 after ten ticks, about five seconds. A tick that promotes a waiting
            // city adds no progress.
            current.ratio = Math.min(100, current.ratio + 10);
            if (current.ratio == 100) current.status = 4;
        }
        for (MKOfflineMap m : new ArrayList<>(maps)) if (m.listener != null) m.listener.onGetOfflineMapState(0, current.cityID);
        schedule();
    }
}
