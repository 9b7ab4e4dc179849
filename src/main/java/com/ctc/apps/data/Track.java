/*
 * Holds one tracking session of a terminal. MessageStore.insertTrack writes its terminal, time,
 * end flag and remarks, and queryTracks rebuilds it from a row and attaches its locations through
 * setLocations. An id of 0 means the track is not yet stored, so insertTrack lets the database
 * assign the id.
 */
package com.ctc.apps.data;

import com.ctc.apps.data.MessageStore.Location;

import java.io.Serializable;
import java.util.ArrayList;

public class Track implements Serializable {

	private int id = 0;
	
	public Track() {}
	
	/**
	 * 
	 * @param id，轨迹id
	 * @param terminal，终端地址
	 * @param datetime，跟踪日期
	 * @param ends，是否结束跟踪
	 * @param remarks，备注
	 */
	public Track(int id, int terminal, long datetime,boolean ends, String remarks) {
		this.id = id;
		this.terminal = terminal;
		this.datetime = datetime;
		this.ends = ends;
		this.remarks = remarks;
	}
	
	/**
	 * 创建轨迹
	 * @param terminal，终端地址
	 * @param datetime，跟踪日期
	 */
	public Track(int terminal, long datetime) {
		// Leaves id at 0 and ends false, the state of a new open track before it is inserted.
		this.terminal = terminal;
		this.datetime = datetime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTerminal() {
		return terminal;
	}

	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public boolean isEnds() {
		return ends;
	}

	public void setEnds(boolean ends) {
		this.ends = ends;
	}

	public String getRemarks() {
		return remarks;
	}

	private int terminal;
	private long datetime;
	private boolean ends;
	private String remarks;
	/**
	 * Null until setLocations is called; queryTracks sets it for every track it builds.
	 */
	private ArrayList<Location> locations;

	public ArrayList<Location> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<Location> locations) {
		this.locations = locations;
	}
}
