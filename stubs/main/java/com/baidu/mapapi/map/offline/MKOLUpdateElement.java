// Stand-in for the Baidu map SDK's MKOLUpdateElement: state of one offline download (status 1 downloading, 2 waiting, 3 paused, 4 finished).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    public int ratio;
    public int status;
    public int serversize;
    public boolean update;
}
