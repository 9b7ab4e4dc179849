/*
 * Exercises MessageStore with a fresh instance for each test. The tests cover grouping messages
 * into conversations, unread counting, drafts, location queries by type and date, and tracks that
 * collect location fixes. Each test inserts rows and reads them back through the store's own
 * queries, so it checks observable results rather than table layout.
 */
package com.ctc.apps.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ctc.testing.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageStoreTest {
	private MessageStore store;

	@Before
	public void setUp() {
		Singletons.reset();
		store = new MessageStore(RuntimeEnvironment.getApplication());
	}

	@Test
	public void conversationsGroupByAddressAndTypeNewestFirst() {
		// Rows group by address together with the last argument, giving three conversations
		// ordered by their newest date: 13800138000 at 3000, 212887 type 1 at 2000 (not its older
		// 1000 row), and 212887 type 2 at 500.
		store.insertMessage("212887", "a", 1000, 0, 1, 0, 1, 1);
		store.insertMessage("13800138000", "b", 3000, 0, 1, 0, 1, 2);
		store.insertMessage("212887", "c", 2000, 0, 0, 0, 1, 1);
		store.insertMessage("212887", "d", 500, 0, 1, 0, 1, 2);

		List<Message2> conversations = store.getConversations();
		assertEquals(3, conversations.size());
		assertEquals("13800138000", conversations.get(0).getAddress());
		assertEquals("212887", conversations.get(1).getAddress());
		assertEquals(1, conversations.get(1).getAddressType());
		assertEquals(2, conversations.get(2).getAddressType());
	}

	@Test
	public void unreadCountsOnlyReceivedUnreadRows() {
		int first = store.insertMessage("212887", "in", 1000, 0, 0, 0, 1, 1);
		store.insertMessage("212887", "in2", 2000, 0, 0, 0, 1, 1);
		store.insertMessage("212887", "out", 3000, 0, 0, 1, 2, 1);
		store.insertMessage("300001", "in", 4000, 0, 0, 0, 1, 1);

		// Three unread rows: both "in" rows of 212887 and the one of 300001; the "out" row is not
		// counted.
		assertEquals(3, store.countUnread().intValue());
		assertEquals(3, store.countUnreadByAddress("212887", 1));
		// The same number with the other address type is a separate thread with nothing unread.
		assertEquals(0, store.countUnreadByAddress("212887", 2));

		store.markRead(first);
		assertEquals(2, store.countUnread().intValue());
		// Deleting a thread also removes its unread row from the total, taking it from 2 to 1.
		store.deleteMessagesByAddress("300001", 1);
		assertEquals(1, store.countUnread().intValue());
	}

	@Test
	public void draftIsInsertedUpdatedAndDeletedWhenEmpty() {
		int id = store.updateDraft("212887", "草稿一", 1);
		assertTrue(id > 0);
		// A second draft for the same address and type replaces the first in the same row and
		// keeps its id; the thread reads it back with type 3.
		assertEquals(id, store.updateDraft("212887", "草稿二", 1));
		List<Message2> thread = store.getMessagesByAddress("212887", 1);
		assertEquals(1, thread.size());
		assertEquals("草稿二", thread.get(0).getBody());
		assertEquals(3, thread.get(0).getType());

		// An empty body deletes the draft, and an empty address stores nothing and returns -1.
		store.updateDraft("212887", "", 1);
		assertTrue(store.getMessagesByAddress("212887", 1).isEmpty());
		assertEquals(-1, store.updateDraft("", "x", 1));

		store.updateDraft("212887", "a", 1);
		store.updateDraft("300001", "b", 2);
		// Clears the drafts of both numbers and both address types, leaving no messages at all
		// here.
		store.deleteDrafts();
		assertTrue(store.getAllMessages().isEmpty());
	}

	@Test
	public void locationsByTypeAndByDates() {
		store.insertLocation("212887", "甲", 2, "2024-05-01 10:00:00", 116.3, 39.9, "", "2024-05-01 10:00:05");
		store.insertLocation("212887", "甲", 2, "2024-05-02 10:00:00", 116.4, 39.8, "", "2024-05-02 10:00:05");
		store.insertLocation("300001", "乙", 4, "2024-05-02 11:00:00", 117.0, 40.0, "救命", "2024-05-02 11:00:05");

		// Rows come back newest receive date first, and the fifth and sixth insertLocation
		// arguments return as lng and lat. The second argument caps the count, so a limit of 1
		// returns one row.
		ArrayList<MessageStore.Location> received = store.getLocationsByType(2, 10);
		assertEquals(2, received.size());
		assertEquals("2024-05-02 10:00:05", received.get(0).receiveDate);
		assertEquals(116.4, received.get(0).lng, 1e-9);
		assertEquals(39.8, received.get(0).lat, 1e-9);
		assertEquals(1, store.getLocationsByType(2, 1).size());

		Calendar day = Calendar.getInstance();
		// The date keeps the current clock time, so these counts hold only when the store matches
		// whole calendar days.
		day.set(2024, Calendar.MAY, 2);
		ArrayList<Date> dates = new ArrayList<>(Arrays.asList(day.getTime()));
		// On May 2 both the type 2 and the type 4 fix match, type 4 alone gives one, and null
		// dates drop the date filter, returning both type 2 fixes.
		assertEquals(2, store.getLocationsByDates(dates, 2, 4).size());
		assertEquals(1, store.getLocationsByDates(dates, 4).size());
		assertEquals(1, store.getLocationsByTypeAndDates(2, dates).size());
		assertEquals(2, store.getLocationsByTypeAndDates(2, null).size());
	}

	@Test
	public void fixesJoinTheOpenTrackUntilItEnds() {
		Track track = new Track(212887, 1000L);
		int trackId = (int) store.insertTrack(track);
		assertTrue(store.hasOpenTrack(212887));
		assertFalse(store.hasOpenTrack(300001));

		// A fix for the tracked number, inserted while its track is open, is attached to that
		// track.
		store.insertLocation(new MessageStore.Location("212887", "", 1, "2024-05-01 10:00:00", 116.3, 39.9, "",
				"2024-05-01 10:00:00"));
		assertEquals(1, store.getTrackLocations(trackId).size());
		assertEquals(1, store.getOpenTracks().size());

		// Ending with true closes the track but keeps it and its fix.
		store.endTrack(212887, true);
		assertFalse(store.hasOpenTrack(212887));
		assertTrue(store.getOpenTracks().isEmpty());
		List<Track> all = store.getAllTracks();
		assertEquals(1, all.size());
		assertTrue(all.get(0).isEnds());
		assertEquals(1, all.get(0).getLocations().size());
	}

	@Test
	public void discardedTrackIsDeletedAndItsFixesUntagged() {
		int trackId = (int) store.insertTrack(new Track(212887, 1000L));
		store.insertLocation(new MessageStore.Location("212887", "", 1, "2024-05-01 10:00:00", 116.3, 39.9, "",
				"2024-05-01 10:00:00"));

		// Ending with false deletes the track, and its fix survives with track id 0.
		store.endTrack(212887, false);
		assertTrue(store.getAllTracks().isEmpty());
		assertTrue(store.getTrackLocations(trackId).isEmpty());
		assertEquals(1, store.getTrackLocations(0).size());
	}
}
