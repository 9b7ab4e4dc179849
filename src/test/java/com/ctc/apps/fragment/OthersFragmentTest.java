/*
 * Exercises the backup and restore items of the Others screen. Export writes the stored messages,
 * phrases, locations and tracks to one backup file in the app folder as GB2312 text, then offers
 * to clear them. Restore reads the file back into the store and contacts. Each section is a name
 * line, a one-byte 0xFA line, one row per line with fields split by '|', and a one-byte 0xFF line.
 * Dialogs are confirmed and the background work is given run time before the toast is checked.
 */
package com.ctc.apps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.util.AppPaths;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.LogFileWriter;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OthersFragmentTest {
	private static final Charset GB2312 = Charset.forName("GB2312");
	/**
	 * Export writes this file and restore reads it.
	 */
	private final File backup = new File(AppPaths.appDir, "bd_backup.bak");
	private Application app;
	private MainActivity main;
	private MessageStore records;

	@Before
	public void setUp() {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		ConfigStore.getInstance(app).putBoolean("agree_clause", true);
		// The clause flag is set and the storage and contacts permissions are granted before
		// MainActivity is built.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		records = new MessageStore(main);
	}

	@Test
	public void backupExportsClearsAndRestores() throws Exception {
		records.insertMessage("212887", "你好\n北斗", 1000L, 900L, 1, 2, 1, 0);
		records.insertMessage("212887", "收到 谢谢", 2000L, 1900L, 1, 2, 2, 0);
		records.insertPhrase("平安");
		records.insertLocation("212887", "甲", 2, "2024-05-01 10:00:00", 116.4, 39.9, "位置", "2024-05-01 10:00:05", 3);
		records.insertTrack(new Track(3, 212887, 1714528800000L, true, "巡逻"));
		Host.tapOthersItem(main, R.id.tv_others_backup);
		confirm("导出完成");
		List<String> lines = lines(Files.readAllBytes(backup.toPath()));
		assertEquals(Arrays.asList("messages", "\u00fa", "212887|0|你好\r北斗|1000|900|1|2|1",
				"212887|0|收到 谢谢|2000|1900|1|2|2", "\u00ff", "phrases", "\u00fa", "平安", "\u00ff",
				"locations", "\u00fa", "212887|甲|2|2024-05-01 10:00:00|116.4|39.9|位置|2024-05-01 10:00:05|3", "\u00ff",
				"tracks", "\u00fa", "3|212887|1714528800000|true|巡逻", "\u00ff"), lines);

		// The export offers to clear the data; restoring puts it back and refreshes the lists.
		confirm("删除成功");
		assertTrue(records.getAllMessages().isEmpty());
		assertTrue(records.getAllLocations().isEmpty());
		Host.tapOthersItem(main, R.id.tv_others_restore);
		confirm("导入完成");
		assertEquals("你好\n北斗", records.getAllMessages().get(0).getBody());
		assertEquals("收到 谢谢", records.getAllMessages().get(1).getBody());
		assertEquals(Arrays.asList("平安"), records.getAllPhrases());
		assertEquals("甲", records.getAllLocations().get(0).name);
		assertEquals(1, records.getAllTracks().size());
		// A refresh_list broadcast has been sent by the time the restore ends.
		assertTrue(broadcast("android.intent.action.csms.refresh_list"));
	}

	@Test
	public void restoreReadsEverySectionItKnows() throws Exception {
		// The rows are written by hand in the file format, including contacts and command records
		// that the export test does not produce. The tracks section holds two rows.
		String[][] sections = {{"contacts", "张三|13800138000"}, {"phrases", "收到"}, {"command_records",
				"212887|2024-05-01 10:00:00|7"}, {"messages", "212999|0|平安|1000|900|0|0|1"}, {"locations",
				"212999|乙|4|2024-05-01 10:00:00|116.5|39.8|报警|2024-05-01 10:00:05|-1"}, {"tracks",
				"8|212999|1714528800000|false|搜救\n9|212999|1714528700000|true|"}};
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (String[] section : sections) {
			file.write((section[0] + "\n").getBytes(GB2312));
			// The marker lines are the single bytes 0xFA and 0xFF, each followed by a newline.
			file.write(new byte[] {(byte) 0xFA, '\n'});
			file.write((section[1] + "\n").getBytes(GB2312));
			file.write(new byte[] {(byte) 0xFF, '\n'});
		}
		// The app folder may not exist yet, so it is created before the file is written.
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), file.toByteArray());
		Host.tapOthersItem(main, R.id.tv_others_restore);
		confirm("导入完成");
		assertEquals("张三", ContactsHelper.getInstance(main).lookupName("13800138000"));
		assertEquals("212887", records.getCommands(null).get(0).dest);
		assertEquals("平安", records.getAllMessages().get(0).getBody());
		assertEquals(4, records.getAllLocations().get(0).type);
		assertEquals("搜救", records.getAllTracks().get(0).getRemarks());
		// A track with empty remarks is read too.
		assertEquals("", records.getAllTracks().get(1).getRemarks());
	}

	@Test
	public void aBackupFileThatCannotBeCreatedFailsWhenOpened() throws Exception {
		// A file where the folder should be; the export shows the failure it is told of.
		File notAFolder = File.createTempFile("backup", ".dir");
		// The constructor opens the file at once, so a path whose folder is a regular file fails
		// there with IOException.
		assertThrows(IOException.class, () -> new LogFileWriter(notAFolder.getPath(), "bd_backup.bak", false));
		notAFolder.delete();
	}

	/** Confirms the latest dialog and waits for the work it starts to end with the given toast. */
	private void confirm(String done) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// 600 ms of run time lets the export or restore work finish and post its toast.
		Host.runFor(600);
		assertEquals(done, ShadowToast.getTextOfLatestToast());
	}

	private boolean broadcast(String action) {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static List<String> lines(byte[] bytes) {
		List<String> lines = new ArrayList<>();
		// ISO-8859-1 maps each byte to one char, so splitting on \n and re-encoding gives back
		// each line's exact bytes, which are then decoded as GB2312.
		for (String line : new String(bytes, Charset.forName("ISO-8859-1")).split("\n")) {
			// A marker line is one byte, 0xFA before a section's rows and 0xFF after them.
			lines.add(line.length() == 1 ? line : new String(line.getBytes(Charset.forName("ISO-8859-1")), GB2312));
		}
		return lines;
	}
}
